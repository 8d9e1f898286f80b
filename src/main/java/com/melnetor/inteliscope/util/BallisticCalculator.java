package com.melnetor.inteliscope.util;

/**
 * Point-mass trajectory in feet and seconds. Drag comes from a piecewise power-law table divided
 * by the ballistic coefficient.
 */
public class BallisticCalculator {
	/**
	 * Serves both as the number of intervals and as their spacing in feet.
	 */
	private static final int MAX_BALLS = 30;
	private static final double GRAVITY = -32.174;

	private static double degreesToRadians(double degrees) {
		return degrees * Math.PI / 180;
	}

	private static double radiansToDegrees(double radians) {
		return radians * 180 / Math.PI;

	}

	private static double moaToRadians(double moa) {

		return ((moa / 60) * Math.PI / 180);
	}

	private static double radiansToMoa(double radians) {

		return (radians * 60 * 180 / Math.PI);
	}

	/**
	 * Returns MAX_BALLS + 1 = 31 scope settings in MOA, one per 30 feet of X starting at X = 0, so
	 * they run out to about 900 ft. Slots the loop never reaches stay 0. zeroRange is in yards and
	 * shootingAngle is in degrees.
	 */
	public static double[] calculate(double ballCoefficient, double exitVelocity, double sightHeight, double shootingAngle, double zeroRange) {
		// inputs:
		double BC = ballCoefficient; // Ballistic Coefficient
		double V0 = exitVelocity; // feet/second muzzle velocity
		double Hs = sightHeight; // inches sight height above barrel
		double ZR = zeroRange; // Zero Range desired
		double Sr = shootingAngle; // Shooting angle (degrees)

		double GravitationalAcceleration = GRAVITY; // feet/second/second

		double[] scopeSettingsMoa = new double[MAX_BALLS + 1]; // array for scope
																// settings
		double sight_angle = CalculateSightAngle(BC, V0, Hs, ZR); // barrel angle
																	// (degrees)
																	// zeroed at ZR

		// initialize:
		double T = 0; // Time of flight counter
		// This value is replaced inside the loop. Each step is sized to move about half a foot: at
		// 2800 ft/s the step is about 0.000179 s.
		double time_increment = 0.5 / V0;
		// Gravity is split using the shot angle plus the barrel angle. At 0° all of it falls on Y
		// and none on X.
		double Ax = GravitationalAcceleration * Math.sin(degreesToRadians(Sr + sight_angle)); // Acceleration due to Gravity - X direction
		double Ay = GravitationalAcceleration * Math.cos(degreesToRadians(Sr + sight_angle)); // Acceleration due to Gravity - Y direction
		double Vx = V0 * Math.cos(degreesToRadians(sight_angle)); // Velocity in
																	// X
																	// direction
		double Vy = V0 * Math.sin(degreesToRadians(sight_angle)); // Velocity in
																	// Y
																	// direction
		double X = 0; // Length of X
		// The bullet starts below the origin by the sight height converted to feet, so 1.5 in
		// gives -0.125 ft.
		double Y = -Hs / 12; // Length of Y-adjusted by sight height

		int scopeSettingsCount = 0;
		boolean isContinue = true;

		while (isContinue) {

			// store velocity into LV's for calc of average for position
			// computation
			double LVx = Vx;
			double LVy = Vy;

			double V = Math.pow((Math.pow(Vx, 2) + Math.pow(Vy, 2)), 0.5);
			// Recomputed every step, so the step size follows the slowing bullet.
			time_increment = 0.5 / V;

			double drag = CalculateDrag(BC, V);
			// Drag acts against the velocity and is split by the direction ratios Vx/V and Vy/V.
			double Ax1 = (-Vx / V) * drag;
			double Ay1 = (-Vy / V) * drag;

			Vx = Vx + ((time_increment * Ax1) + (time_increment * Ax)); // DragX
																		// +
																		// GravityX
			Vy = Vy + ((time_increment * Ay1) + (time_increment * Ay)); // DragY
																		// +
																		// GravityY

			// one scope setting for every MAX_BALLS feet travelled
			if ((X / MAX_BALLS) >= scopeSettingsCount) {
				// Taken before X and Y advance, so it uses the position at the start of this step.
				// A bullet 1 ft low at 300 ft gives atan(-1/300) ≈ -11.46 MOA, stored as +11.46.
				scopeSettingsMoa[scopeSettingsCount] = -1 * radiansToMoa(Math.atan(Y / X));
				scopeSettingsCount = scopeSettingsCount + 1;
			}
			// Position advances by the average of the old and new velocity.
			X = X + ((Vx + LVx) * time_increment / 2);
			Y = Y + ((Vy + LVy) * time_increment / 2);

			// stop after the last setting or once the trajectory gets too steep
			if (scopeSettingsCount > MAX_BALLS || Math.abs(Vy) > Math.abs(3 * Vx)) {
				isContinue = false;
			}

			T = T + time_increment; // Amount of time elapsed (sec)
		}

		return scopeSettingsMoa;
	}

	// Finds the barrel angle (degrees) that zeroes at ZR by repeatedly halving
	// and reversing the angle step around the target.
	private static double CalculateSightAngle(double BC, double HV, double Hs, double ZR) {
		// Starts at 14° and halves and reverses the step each time the end point crosses the sight
		// line. 14° is 840 MOA, so about 17 halvings bring it under the 0.01 MOA stop.
		double sight_angle_step_radians = degreesToRadians(14); // Angle increment
																// for
																// successive
																// iterations
		double current_sight_angle_radians = 0; // first pass zero should be done
												// at
												// pointblank
		double time_increment;
		double tof;
		double g = GRAVITY; // feet per second squared
		double Hx;
		double Vx;
		double Vy;
		double Ax;
		double Ay;
		double D;
		double V;
		double Y;
		double LVx;
		double LVy;
		double Ax1;
		double Ay1;

		boolean isContinue = true;

		while (isContinue) {

			// This value is replaced inside the loop, where each step covers about one foot (1/V).
			time_increment = 1 / HV;

			Hx = -Hs / 12; // -Hs/12 puts y at sight height above barrel
			Vx = HV * Math.cos(current_sight_angle_radians);
			Vy = HV * Math.sin(current_sight_angle_radians);
			// Only the barrel angle is used here, with no shot angle, so the zero is found for a
			// level shot.
			Ax = g * Math.sin(current_sight_angle_radians);
			Ay = g * Math.cos(current_sight_angle_radians);

			D = 0; // distance on slant
			tof = 0; // time of flight
			Y = Hx;

			// The flight is traced out to the zero range along the slant, in feet (3 to the yard),
			// unless the break below ends it first.
			while (D <= (3 * ZR)) {

				LVx = Vx;
				LVy = Vy;
				V = Math.pow(Math.pow(Vx, 2) + Math.pow(Vy, 2), 0.5);
				time_increment = 1 / V;

				double drag = CalculateDrag(BC, V);
				// Unlike calculate(), these terms already include time_increment, so the velocity
				// update adds them without another factor.
				Ax1 = -drag * Vx / V * time_increment;
				Ay1 = -drag * Vy / V * time_increment;

				// apply drag and gravity:
				Vx = Vx + ((Ax * time_increment) + Ax1);
				Vy = Vy + ((Ay * time_increment) + Ay1);

				// position the bullet:
				D = D + (((Vx + LVx) * time_increment) / 2);
				Y = Y + (((Vy + LVy) * time_increment) / 2);

				// stop once the bullet falls below the line of sight or climbs too steeply
				if ((Vy < 0 && Y < 0) || Vy > 3 * Vx) {
					break;
				}
				tof = tof + time_increment;
			}

			// Ending above the line while stepping up means the angle is too high, so reverse and
			// halve: +14° becomes -7°.
			if (Y > 0 && sight_angle_step_radians > 0) {
				sight_angle_step_radians = -sight_angle_step_radians / 2;
			}
			// Ending below the line while stepping down means the angle is too low, so reverse and
			// halve again. If Y is exactly 0, neither branch runs and the step keeps its size.
			if (Y < 0 && sight_angle_step_radians < 0) {
				sight_angle_step_radians = -sight_angle_step_radians / 2;
			}
			if (Math.abs(sight_angle_step_radians) < moaToRadians(0.01)) {
				isContinue = false;
			}
			// Ends a search that would otherwise keep climbing past 45°.
			if (current_sight_angle_radians > degreesToRadians(45)) {
				isContinue = false;
			}
			// The angle moves only while the search continues, so the returned value is the last
			// one simulated.
			if (isContinue) {
				current_sight_angle_radians = current_sight_angle_radians + sight_angle_step_radians;
			}

		}
		return radiansToDegrees(current_sight_angle_radians);
	}

	/**
	 * Returns drag deceleration A·V^m/BC in ft/s². A lower bound is exclusive, so exactly 2680
	 * falls in the next slower band. At 2800 ft/s, A = 0.002163 and m = 1.625 give about 864/BC,
	 * which is about 1728 at BC 0.5. BC must be non-zero.
	 */
	private static double CalculateDrag(double BC, double Velocity) {

		// Drag for the given velocity from piecewise A * V^m coefficients,
		// scaled by the ballistic coefficient. Returns -1 when out of range.

		double Drag = -1;
		double A = -1;
		double m = -1;

		// Bands are checked from fastest to slowest.
		if (Velocity > 4230) {
			A = 1.477404177730177E-04;
			m = 1.9565;
		} else if (Velocity > 3680) {
			A = 1.920339268755614E-04;
			m = 1.925;
		} else if (Velocity > 3450) {
			A = 2.894751026819746E-04;
			m = 1.875;
		} else if (Velocity > 3295) {
			A = 4.349905111115636E-04;
			m = 1.825;
		} else if (Velocity > 3130) {
			A = 6.520421871892662E-04;
			m = 1.775;
		} else if (Velocity > 2960) {
			A = 9.748073694078696E-04;
			m = 1.725;
		} else if (Velocity > 2830) {
			A = 0.001453721560187286;
			m = 1.675;
		} else if (Velocity > 2680) {
			A = 0.002162887202930376;
			m = 1.625;
		} else if (Velocity > 2460) {
			A = 0.003209559783129881;
			m = 1.575;
		} else if (Velocity > 2225) {
			A = 0.003904368218691249;
			m = 1.55;
		} else if (Velocity > 2015) {
			A = 0.003222942271262336;
			m = 1.575;
		} else if (Velocity > 1890) {
			A = 0.002203329542297809;
			m = 1.625;
		} else if (Velocity > 1810) {
			A = 0.001511001028891904;
			m = 1.675;
		} else if (Velocity > 1730) {
			A = 0.0008609957592468259;
			m = 1.75;
		} else if (Velocity > 1595) {
			A = 0.0004086146797305117;
			m = 1.85;
		} else if (Velocity > 1520) {
			A = 0.0001954473210037398;
			m = 1.95;
		} else if (Velocity > 1420) {
			A = 5.431896266462351E-05;
			m = 2.125;
		} else if (Velocity > 1360) {
			A = 8.847742581674416E-06;
			m = 2.375;
		} else if (Velocity > 1315) {
			A = 1.456922328720298E-06;
			m = 2.625;
		} else if (Velocity > 1280) {
			A = 2.419485191895565E-07;
			m = 2.875;
		} else if (Velocity > 1220) {
			A = 1.657956321067612E-08;
			m = 3.25;
		} else if (Velocity > 1185) {
			A = 4.745469537157371E-10;
			m = 3.75;
		} else if (Velocity > 1150) {
			A = 1.379746590025088E-11;
			m = 4.25;
		} else if (Velocity > 1100) {
			A = 4.070157961147882E-13;
			m = 4.75;
		} else if (Velocity > 1060) {
			A = 2.938236954847331E-14;
			m = 5.125;
		} else if (Velocity > 1025) {
			A = 1.228597370774746E-14;
			m = 5.25;
		} else if (Velocity > 980) {
			A = 2.9169382641004951E-14;
			m = 5.125;
		} else if (Velocity > 945) {
			A = 3.8550994248074512E-13;
			m = 4.75;
		} else if (Velocity > 905) {
			A = 1.185097045689854E-11;
			m = 4.25;
		} else if (Velocity > 860) {
			A = 3.5661294709749513E-10;
			m = 3.75;
		} else if (Velocity > 810) {
			A = 1.045513263966272E-08;
			m = 3.25;
		} else if (Velocity > 780) {
			A = 1.291159200846216E-07;
			m = 2.875;
		} else if (Velocity > 750) {
			A = 6.8244293291053828E-07;
			m = 2.625;
		} else if (Velocity > 700) {
			A = 3.569169672385163E-06;
			m = 2.375;
		} else if (Velocity > 640) {
			A = 1.8390150958995794E-05;
			m = 2.125;
		} else if (Velocity > 600) {
			A = 5.7111746887342407E-05;
			m = 1.95;
		} else if (Velocity > 550) {
			A = 9.2265570919734273E-05;
			m = 1.875;
		} else if (Velocity > 250) {
			A = 9.3379919571313887E-05;
			m = 1.875;
		} else if (Velocity > 100) {
			A = 7.2252473275904130E-05;
			m = 1.925;
		} else if (Velocity > 65) {
			A = 5.7926849570745458E-05;
			m = 1.975;
		} else if (Velocity > 0) {
			A = 5.2062141073205880E-05;
			m = 2;
		}

		// Apply the power-law drag formula if A and m are found
		if (A != -1 && m != -1 && Velocity > 0 && Velocity < 10000) {
			Drag = (A * Math.pow(Velocity, m)) / BC;
		}

		return Drag;

	}

}
