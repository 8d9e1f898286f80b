/*
 * Connects the compass sensor to two text views and the metadata controller. Start and stop
 * requests are gated by the GPS preference and switch sensor listening and view visibility
 * together. Each azimuth the sensor reports is shown as whole degrees plus a 16-point direction
 * label, and is stored as course-direction metadata.
 */
package com.melnetor.inteliscope.util;

import android.content.Context;
import android.hardware.Sensor;
import android.view.View;
import android.widget.TextView;

import com.melnetor.inteliscope.controllers.MetaDataController;

public class CompassFacade implements CompassSensor.AzimuthListener{
	
	private Context mContetx;
	private CompassSensor mCompassSensor;
	private Sensor mSensorOrientation;
	private TextView mCompassDegreesTextView;
	private TextView mCompassDirectionTextView;

	public CompassFacade(Context pContext, TextView pCompassDegreesTextView, TextView pCompassDirectionTextView){
		mCompassDegreesTextView = pCompassDegreesTextView;
		mCompassDirectionTextView = pCompassDirectionTextView;
		mContetx = pContext;
		mCompassSensor = new CompassSensor(pContext, this);
	}
	/**
	 * Does nothing while the GPS preference is off, so the views keep whatever visibility they
	 * had.
	 */
	public void registerOrientationListener(){
		if(Preferences.getValue(Preferences.KEY_GPS)){
			mCompassSensor.startListener();
			mCompassDegreesTextView.setVisibility(View.VISIBLE);
			mCompassDirectionTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Stops only when the preference is on at the time of this call. The preference is read anew
	 * here, not remembered from registerOrientationListener.
	 */
	public void unregisterOrientationListener(){
		if(Preferences.getValue(Preferences.KEY_GPS)){
			mCompassSensor.stopListener();
			mCompassDegreesTextView.setVisibility(View.INVISIBLE);
			mCompassDirectionTextView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Splits the circle into 16 sectors of 22.5 degrees, each centred on its point, with an
	 * exclusive lower bound and an inclusive upper bound: 30 gives NNE, 11.25 gives N and 11.26
	 * gives NNE. Anything outside the ranges falls through to N, including negatives and values
	 * above 348.75.
	 */
	public static String getDirectionString(float pNumericDirection){
		return pNumericDirection > 11.25 && pNumericDirection <= 33.75 ? "NNE" : 
			  pNumericDirection > 33.75 && pNumericDirection <= 56.25 ? "NE" :
			  pNumericDirection > 56.25 && pNumericDirection <= 78.75 ? "ENE" :
			  pNumericDirection > 78.75 && pNumericDirection <= 101.25 ? "E" :
			  pNumericDirection > 101.25 && pNumericDirection <= 123.75 ? "ESE" :
			  pNumericDirection > 123.75 && pNumericDirection <= 146.25 ? "SE" :
			  pNumericDirection > 146.25 && pNumericDirection <= 168.75 ? "SSE" :
			  pNumericDirection > 168.75 && pNumericDirection <= 191.25 ? "S" :
			  pNumericDirection > 191.25 && pNumericDirection <= 213.75 ? "SSW" :
			  pNumericDirection > 213.75 && pNumericDirection <= 236.25 ? "SW" :
			  pNumericDirection > 236.25 && pNumericDirection <= 258.75 ? "WSW" :
			  pNumericDirection > 258.75 && pNumericDirection <= 281.25 ? "W" :
			  pNumericDirection > 281.25 && pNumericDirection <= 303.75 ? "WNW" :
			  pNumericDirection > 303.75 && pNumericDirection <= 326.25 ? "NW" :
			  pNumericDirection > 326.25 && pNumericDirection <= 348.75 ? "NNW" :
			  "N";
	}
	@Override
	public void onChangeAzimuth(float pDegress) {
		String direction = getDirectionString(pDegress);
		mCompassDirectionTextView.setText(direction);
		// The cast truncates rather than rounds: 359.9 is shown as 359, with label N because 359.9
		// lies above 348.75.
		String degress = String.valueOf((int)pDegress);
		mCompassDegreesTextView.setText(degress);
		// Stores text such as "359 N" as the course direction.
		MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.COURSE_DIRECTION, String.format("%s %s", degress, direction));

	}

	

	

}
