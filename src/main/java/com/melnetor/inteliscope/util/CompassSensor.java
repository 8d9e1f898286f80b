/*
 * Turns sensor events into a compass azimuth from 0 up to 360 degrees and hands each result to one
 * AzimuthListener. startListener registers this object for the first magnetic-field sensor and the
 * first accelerometer at game rate, and stopListener unregisters it from every sensor.
 * onSensorChanged caches the latest reading of each sensor and rebuilds the heading from the pair.
 * The axis remapping and the flip-screen preference then shift the heading before it is
 * normalised.
 */
package com.melnetor.inteliscope.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

public class CompassSensor implements SensorEventListener{

	
	private static final String TAG = CompassSensor.class.getSimpleName();
	private Context mContext;
	private SensorManager mSensorManager;
    /**
     * Scratch buffers reused on every event. mLastAccel and mLastMagFields hold the most recent
     * reading of each sensor and stay zeros until that sensor first reports.
     */
    private float[] mRotationMatrix = new float[9];
    private float[] mOrientationVals = new float[3];
    private float[] mLastMagFields = new float[3];
    private float[] mLastAccel = new float[3];
    private float[] mI = new float[9];
    private AzimuthListener mListener;
    
    public CompassSensor(Context pContext, AzimuthListener pListener) {
		mContext = pContext;
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mListener = pListener;
    }
	public void startListener(){

			Log.w("Sensor", "Device don't have ROTATION_VECTOR sensor");
			
			registerSensor(Sensor.TYPE_MAGNETIC_FIELD);

			registerSensor(Sensor.TYPE_ACCELEROMETER);
	}
	public void stopListener(){	
		mSensorManager.unregisterListener(this);
	}
    /**
     * Registers the first sensor of the given type, if one exists, and reports whether it found
     * one.
     */
    private boolean registerSensor(int pTypeSensor) {
		List<Sensor> sensors = mSensorManager.getSensorList(pTypeSensor);
		boolean result = false;
		if (sensors != null && sensors.size() >= 1) {
			mSensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
			result = true;
		}
		return result;
	}
	
	@Override
	public void onAccuracyChanged(Sensor pSensor, int pAccuracy) {
	
	}
	public interface AzimuthListener{
		/**
		 * <p> Фукнция должна принмать угол устройства относительно направления
		 * <p> на север в диапазоне 0 - 360
		 * @param pDegress от 0 до 360
		 */
		public void onChangeAzimuth(float pDegress);
		
	}

	@Override
	public void onSensorChanged(SensorEvent pEvent) {
		float[] values = Utils.extractMinMaxValueEvent(pEvent, 3, 4);
		float azimuth = 0;
		if (pEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(values, 0, mLastAccel, 0 , 3);
		}
		if (pEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(values, 0, mLastMagFields, 0 , 3);
		}	
		// Accelerometer and magnetic-field events reach the last branch. That branch combines the
		// two cached readings, so each heading pairs the newest value of one sensor with the last
		// value of the other.
		if (pEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			azimuth = values[0]; // Azimuth
		}else if(pEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR){
			SensorManager.getRotationMatrixFromVector(mRotationMatrix, values);
			SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRotationMatrix);
			SensorManager.getOrientation(mRotationMatrix, mOrientationVals);
			azimuth = (float) Math.toDegrees(mOrientationVals[0]);
		}else{
			SensorManager.getRotationMatrix(mRotationMatrix,
					mI, mLastAccel, mLastMagFields);
			SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRotationMatrix);

			SensorManager.getOrientation(mRotationMatrix, mOrientationVals);
			// getOrientation gives the azimuth in radians from -π to π. Adding π shifts this path
			// to 0..360 degrees, so -π/2 becomes 90.
			azimuth = (float) Math.toDegrees(mOrientationVals[0] + Math.PI);

		}
		
		// compensate for the offset left by the axis remapping; a flipped screen is turned by a further 180 degrees
		if(Preferences.getValue(Preferences.KEY_FLIP_SCREEN)){
			azimuth += 270;
		}else{
			azimuth += 90;
		}
		// The rotation-vector path can go negative here: -180 + 90 = -90 becomes 270. The modulo
		// below folds values of 360 or more, so 90 + 270 = 360 becomes 0, and the listener always
		// gets a value below 360.
		while(azimuth < 0){			
			azimuth += 360;
		}
		
		mListener.onChangeAzimuth(azimuth % 360);

	}
}
