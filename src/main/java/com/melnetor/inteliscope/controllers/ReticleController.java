/*
 * Turns accelerometer and magnetic field readings into the reticle's roll-based shooting angle and
 * a smoothed tilt angle. registerSensorEventListener subscribes to the first sensor of each type.
 * Accelerometer events only cache their values. Magnetic events, once accelerometer data exists,
 * build a rotation matrix and run computeOrintation. Every event asks the reticle view to redraw,
 * and the view reads the results through the getters.
 */
package com.melnetor.inteliscope.controllers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.melnetor.inteliscope.InteliscopeApplication;
import com.melnetor.inteliscope.util.Filter;
import com.melnetor.inteliscope.widgets.CrosshairImageView;

import java.util.List;

public class ReticleController implements SensorEventListener {
    private static final int AVERAGE_BUFFER = 30;
    private static final int TYPE_SENSOR = Sensor.TYPE_MAGNETIC_FIELD;
    
    /**
     * Default of 10 on the second axis, about one g.
     */
    private static final float[] DEFAULT_GRAVITY_VECTOR = new float[] {0, 10f, 0, 0 };
    
    private CrosshairImageView reticle;
    
    private Context mContext;
    private SensorManager mSensorManager;
    
    private float[] mLastAccels;
    private float[] mLastMagFields;
    
    private float[] mLastVector = new float[3];
    /**
     * Sixteen entries, which getRotationMatrix and getOrientation accept as a 4x4 matrix.
     */
    private float[] mRotationMatrix = new float[16];
    private float[] mRemappedR = new float[16];
    
    /**
     * getOrientation fills only the first three entries: azimuth, pitch and roll in radians.
     */
    private float[] mOrientation = new float[4];
    
    private int gunAngle = 0;
    private float mPitch = 0;   
    
    private float pitchLowPassed = 0;
    
    private float ALPHA = 0.75f;
    
    private float[] mPrevPitch = new float[AVERAGE_BUFFER];
    private float mLastPitch = 0;
    private float previousPitch = 0;
    private float mLastYaw = 0;
    private int mPitchIndex = 0;
    
    // The roll that gives the starting gunAngle of 0, so a first roll near 0 updates the angle.
    private double lastAcceptedRoll = 90;
    
    private Filter[] mFilters = new Filter[] { new Filter(), new Filter(), new Filter() };
    private Filter[] mFilterGravity = new Filter[] { new Filter(), new Filter() };
    
    float[] mPrevRoll = new float[AVERAGE_BUFFER];
    float mLastRoll = 0;
    int mRollIndex = 0;
    
    private float mTiltCentreX   = 0;
    private float mTiltCentreY   = 0;
    private float m_tiltCentreZ = 0;
    
    private float[] mLastGravityVector = new float[4];
    
    public ReticleController(CrosshairImageView pReticle) {
        reticle = pReticle;
        mContext = InteliscopeApplication.getInstance();
    }

    public void registerSensorEventListener() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        
        registerSensor(TYPE_SENSOR);
        registerSensor(Sensor.TYPE_ACCELEROMETER);
    }
    
    private boolean registerSensor(int typeSensor) {
    	boolean isRegistered = false;
    	List<Sensor> sensors;
    	sensors = mSensorManager.getSensorList(typeSensor);
    	
    	if (sensors != null && sensors.size() >= 1) {
    		mSensorManager.registerListener(this, 
                    sensors.get(0), 
                    SensorManager.SENSOR_DELAY_GAME);
    		
    		isRegistered = true;
    	}
    	
    	return isRegistered;
    }

    /**
     * Needs registerSensorEventListener to have run first, since that sets mSensorManager.
     */
    public void release() {
    	mSensorManager.unregisterListener(this);
    }
        
    private void accel(SensorEvent event) {
    	// Holds four floats, but only the first three accelerometer values are copied in.
    	if (mLastAccels == null) {
			mLastAccels = new float[4];
    	}

		System.arraycopy(event.values, 0, mLastAccels, 0, 3);
	}
	
	private void mag(SensorEvent event) {
		if (mLastMagFields == null) {
			mLastMagFields = new float[3];
		}

		System.arraycopy(event.values, 0, mLastMagFields, 0, 3);
		
		// Orientation needs both readings, so magnetic events are dropped until the first
		// accelerometer event arrives.
		if(mLastAccels != null) {
			computeOrientationAccel();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accel(event);
		}

		if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mag(event);
		}

		// Not registered here, so this branch runs only if rotation vector events reach this
		// listener.
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			computeOrientationVector(event.values);
		}
		
		reticle.invalidateReticle();
	}

	@Override
	public void onAccuracyChanged(Sensor pSensor, int pAccuracy) {
		
	}
	
	private void computeOrientationAccel() {
		// getRotationMatrix returns false when the readings are unusable, for example in free
		// fall; the last orientation is then kept.
		if (SensorManager.getRotationMatrix(mRotationMatrix, null, mLastAccels, mLastMagFields)) {
		    computeOrintation();
		}
	}
    
	private void computeOrientationVector(float[] pValues) {
	    System.arraycopy(pValues, 0, mLastVector, 0, Math.min(mLastVector.length, pValues.length));
	    SensorManager.getRotationMatrixFromVector(mRotationMatrix, mLastVector);
	    
	    computeOrintation();
	}
	
	private void computeOrintation() {
	    SensorManager.getOrientation(mRotationMatrix, mOrientation); 
        
        float yaw        = (float) Math.toDegrees(mOrientation[0]);
        float pitch      = (float) Math.toDegrees(mOrientation[1]);
        float roll       = (float) Math.toDegrees(mOrientation[2]);
        
        mLastYaw = mFilters[0].append(yaw);
        mLastPitch = mFilters[1].append(pitch);
        mLastRoll = mFilters[2].append(roll);
        
        // Changes under 5 degrees are ignored so the angle does not jitter. For example, roll 30
        // gives 90 - 30 = 60, and a later roll of 33 leaves it at 60.
        if (Math.abs(lastAcceptedRoll - mLastRoll) > 5) {
            gunAngle = (int) (-1 * mLastRoll + 90);
            lastAcceptedRoll = mLastRoll;
        }
        
        float x =  mFilterGravity[0].append(mLastAccels[0]);
        float y = mFilterGravity[1].append(mLastAccels[1]);

        // Tilt in the device's x/y plane, taken from the filtered accelerometer values rather than
        // from the rotation matrix.
        final double tempPitchRadians = Math.atan2(y, x);
        final float tempPitchDegrees = (float) Math.toDegrees(tempPitchRadians);

        pitchLowPassed = lowPass(tempPitchDegrees, pitchLowPassed);
        
        
        float differencePitch = Math.abs(mLastPitch - previousPitch);
            
        if (differencePitch > 0.2) { // adjusts the pitch when the device is rolled to a negative angle
            if (mLastRoll < 0) {
                if (mLastPitch < 0) {
                    mPitch = (-90 - (80 - Math.abs(mLastPitch)));
                } else {
                    mPitch = (80 - Math.abs(mLastPitch) + 90);
                }
            }
        }   
        
        // With negative roll, the stored pitch works out to -90 for negative pitch and +90
        // otherwise. For example, -30 - (90 - 30) = -90.
        if (mLastRoll < 0) {
            if (mLastPitch < 0) {
                previousPitch = mLastPitch - (90 - Math.abs(mLastPitch));
            } else {
                previousPitch = mLastPitch + (90 - Math.abs(mLastPitch));
            }
        } else {
            previousPitch = mLastPitch;
        }
	}

    public float getPitchLowPassed() {
        return pitchLowPassed;
    }
    
    public int getShootingAngle () {
        return gunAngle;
    }
    
    /**
     * A previous value of exactly 0 counts as no history, so the input passes through unchanged.
     * Otherwise the step is wrapped into -180..180 and 75% of it is applied. For example, 170 to
     * -170 gives a raw step of -340, wrapped to 20, so the output is 170 + 15 = 185, which is left
     * outside the range.
     */
    private float lowPass(float pValue, float pPreviousValue) {
        float output;
        
        if(pPreviousValue == 0) {
            output = pValue;
        } else {
            output = (pValue - pPreviousValue) % 360;
            
            if(output < -180) {
                output = output + 360;
            }
            if(output > 180) {
                output = output - 360;
            }
            
            output = pPreviousValue + ALPHA * output;
        }
        
        return output;
    }
}
