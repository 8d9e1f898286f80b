/*
 * Shows a live date and time in two text views and publishes it as current-time metadata. When the
 * timestamp preference is on, start shows the views and runs a timer that posts the update
 * runnable to a handler every 100 ms. stop cancels that timer, drops pending posts and hides the
 * views.
 */
package com.melnetor.inteliscope.util;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.melnetor.inteliscope.controllers.MetaDataController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DateTimePrinter {

	private TextView date;
	private TextView time;
	
	private Timer mTimer;

	private Handler mHandler;

	private TimeDatePrinterRunnable mTimeDatePrinter;

	public DateTimePrinter(TextView date, TextView time) {
		
		this.date = date;
		this.time = time;
		this.date.setVisibility(View.INVISIBLE);
		this.time.setVisibility(View.INVISIBLE);
		// A Handler made here is bound to this thread's looper, so the runnable runs on the
		// constructing thread, not on the timer thread. Build this object on the UI thread, since
		// the runnable sets view text.
		mHandler = new Handler();
		mTimeDatePrinter = new TimeDatePrinterRunnable();
	}

	

	public void start() {

		if (Preferences.getValue(Preferences.KEY_TIMESTAMP)) {
			this.date.setVisibility(View.VISIBLE);
			this.time.setVisibility(View.VISIBLE);

			mTimer = new Timer();

			// The first update fires at once, then every 100 ms.
			mTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					mHandler.post(mTimeDatePrinter);
				}
			}, 0, 100);
		}

	}

	/**
	 * Mirrors start(): the timer exists only if start() ran with the timestamp preference on,
	 * whatever the preference says now. removeCallbacks drops updates already posted but not yet
	 * run.
	 */
	public void stop() {

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
			mHandler.removeCallbacks(mTimeDatePrinter);
			this.date.setVisibility(View.INVISIBLE);
			this.time.setVisibility(View.INVISIBLE);
		}
	}

	private class TimeDatePrinterRunnable implements Runnable {
		@Override
		public void run() {

			Date now = new Date();

			SimpleDateFormat fmtDate = new SimpleDateFormat("dd MMM yyyy");
			String dateStr = fmtDate.format(now);
			date.setText(dateStr);

			SimpleDateFormat fmtMili = new SimpleDateFormat("SSS");
			String miliStr = fmtMili.format(now);

			// The first millisecond digit is the tenths of a second: 345 ms gives 3.
			char miliResult = miliStr.charAt(0);

			// The digit is not a pattern letter, so it is copied as is. At 345 ms the text reads
			// like "Mon 3:07:09.3", with a 12-hour hour and no AM/PM marker.
			SimpleDateFormat fmtTime = new SimpleDateFormat("E h:mm:ss."
					+ miliResult);
			String timeStr = fmtTime.format(now);
			time.setText(timeStr);
			
			MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.CURRENT_TIME, String.format("%s\n%s", dateStr, timeStr));
		}
	}

}
