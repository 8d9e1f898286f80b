/*
 * Sets up a number picker inside the given layout for choosing distances from 10 to 300 yards in
 * steps of 10.
 */
package com.melnetor.inteliscope.util;

import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.melnetor.inteliscope.R;

public class DistanceEditController {
	private RelativeLayout mDistanceEditRelativeLayout;
	private NumberPicker mNumberPicker;

	public DistanceEditController(RelativeLayout distanceEditRelativeLayout) {
		this.mDistanceEditRelativeLayout = distanceEditRelativeLayout;
	}

	public void initDistanceEditControl() {
		this.mNumberPicker = (NumberPicker) mDistanceEditRelativeLayout
				.findViewById(R.id.numberPicker);

		String[] valueSet = generateValueSet();
		this.mNumberPicker.setDisplayedValues(valueSet);
		this.mNumberPicker.setMinValue(0);
		this.mNumberPicker.setMaxValue(valueSet.length - 1);

		this.mNumberPicker.setFocusable(true);
		this.mNumberPicker.setFocusableInTouchMode(true);
		// Keeps focus off the picker's inner text field, so values are chosen by scrolling rather
		// than typing. Wrapping is off, so the list stops at both ends.
		this.mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);	
		
		this.mNumberPicker.setWrapSelectorWheel(false);
		setDistanceChangeListener();
	}

	private String[] generateValueSet() {
		int min = 10;
		int max = 300;
		int delta = 10;

		// (300 - 10) / 10 + 1 = 30 labels, so picker index k shows (k + 1) * 10 yards.
		String[] valueSet = new String[(max - min) / delta + 1];

		for (int i = min; i <= max; i += delta) {
			// i / delta - 1 maps 10 to index 0 and 300 to index 29. The mapping holds only while
			// min equals delta.
			valueSet[i / delta - 1] = String.valueOf(i) + " yrds";
		}

		return valueSet;
	}

	private void setDistanceChangeListener() {
		this.mNumberPicker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker, int oldVal,
							int newVal) {

					}
				});
	}
}
