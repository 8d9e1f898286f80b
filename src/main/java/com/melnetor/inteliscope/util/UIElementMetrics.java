package com.melnetor.inteliscope.util;

/*
 * This class helps us have usable proportional distances between our UI elements. 
 */
public class UIElementMetrics {

	
	// Percentages of the screen dimensions that specify where buttons are placed
	public static final double cameraButtonPositionXRatio=.14;
	/**
	 * These are fractions, not percent: on a screen 1080 px high, 0.36 places the camera button at
	 * 388.8 px.
	 */
	public static final double cameraButtonPositionYRatio=.36;
	
	public static final double timerButtonPositionXRatio=.18;
	public static final double timerButtonPositionYRatio=.73;
	
	public static final double lightButtonPositionYRatio=.56;
	public static final double lightButtonPositionXRatio=.14;
	
	public static final double settingsButtonPositionXRatio=.39;
	public static final double settingsButtonPositionYRatio=.05;

	public static final double windCirclePositionXRatio = 0.15;
	public static final double windCirclePositionYRatio = 0.11;
	
	// Percentages of the screen dimensions used to scale buttons
	public static final double smallButtonScaleXRatio = .150;
	/**
	 * On a 1920 by 1080 screen a small button is 0.15 * 1920 = 288 px by 0.12 * 1080 = 129.6 px.
	 */
	public static final double smallButtonScaleYRatio = .120;
	
	public static final double mediumButtonScaleXRatio = .160;
	public static final double mediumButtonScaleYRatio = .130;
	
	public static final double bigButtonScaleXRatio = .230;
	public static final double bigButtonScaleYRatio = .190;

	/**
	 * On the same 1920 by 1080 screen the wind circle is 710.4 px by 324 px.
	 */
	public static final double windCircleScaleXRatio = 0.37;
	public static final double windCircleScaleYRatio = 0.30;

	// Percentages of the screen dimensions used to place and scale the sight-in screen elements
	public static final double sightInConfirmButtonXRatio = .12;
	public static final double sightInConfirmButtonYRatio = .55;
	public static final double sightInCancelButtonYRatio = .73;
	public static final double sightInCancelButtonXRatio = .15;

}
