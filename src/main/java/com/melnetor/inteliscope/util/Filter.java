/*
 * Moving average over a ten-slot ring buffer: append overwrites the oldest slot and returns the
 * mean.
 */
package com.melnetor.inteliscope.util;

public class Filter {

	private static final int AVERAGE_BUFFER = 10;

	private float[] mArr = new float[AVERAGE_BUFFER];
	private int mIdx = 0;

	public Filter(){
	}

	public float append(float val){
		mArr[mIdx] = val;
		mIdx++;
		if(mIdx == AVERAGE_BUFFER)
			mIdx = 0;
		return avg();
	}
	private float avg(){
		float sum = 0;
		for (float x : mArr) {
			sum+=x;
		}
		// Unfilled slots count as zero, so a first append of 5 returns 0.5.
		return sum/AVERAGE_BUFFER;
	} 
}
