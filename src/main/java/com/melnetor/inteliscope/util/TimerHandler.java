/*
 * Drives an on-screen timer that counts in hundredths of a second, either up as a stopwatch or
 * down from one minute, depending on KEY_STOPWATCH. Each tick is copied into MetaDataController,
 * and on whole seconds the timer button image alternates. Each call to runTimer moves the state
 * from OFF to RUNNING (start ticking), then to ACTIVE (freeze), then back to OFF (reset). Ticks
 * are Runnables rescheduled on a Handler at absolute uptime offsets from mStartTime, so tick n
 * targets start plus 10 ms times n and lateness does not add up. The Handler is bound to the
 * looper of the thread that builds this object, and the ticks run there.
 */
package com.melnetor.inteliscope.util;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.controllers.MetaDataController;

public class TimerHandler {
    private static final String TAG = Utils.createTag( TimerHandler.class );
    private static final String DEFAULT = "00.00";
    private static final String DEFAULT_COUNTDOWN = "1:00.00";
    private TextView mTimer;

    private Handler timerHandler = new Handler();

    /**
     * mTime is the displayed count in hundredths; mTimeUp counts the countdown ticks already run
     * and is used only for scheduling them.
     */
    private int mTime;
    private long mStartTime;
    private int mTimeUp;
    private boolean startedCountdownTimer = false;

    enum TimerButtonStates{
        OFF, RUNNING, ACTIVE, DESTROY
    }
    private ImageButton mTimerButton;
    private TimerButtonStates mTimerButtonStates;
    public TimerHandler( TextView timer, ImageButton timerButton ) {
        mTimer = timer;
        mTimerButton = timerButton;
        mTimerButtonStates = TimerButtonStates.OFF;
    }
    /**
     * Shows "1:00.00" for countdown mode and "00.00" for stopwatch mode, both on the view and in
     * the metadata.
     */
    public void initTimer(){
        if( !Preferences.getValue( Preferences.KEY_STOPWATCH ) ) {
            mTimer.setText( DEFAULT_COUNTDOWN );
            MetaDataController.getInstance()
                              .updateMetaData( MetaDataController.MetaData.STOPWATCH_TIME, DEFAULT_COUNTDOWN );
        } else {
            mTimer.setText( DEFAULT );
            MetaDataController.getInstance()
                              .updateMetaData( MetaDataController.MetaData.STOPWATCH_TIME, DEFAULT );
        }
    }

    public void releaseResources(){
        removeCallbacks();
        mTimerButtonStates = TimerButtonStates.DESTROY;
        mTimer = null;
        mTimerButton = null;
    }
    public void runTimer(){
        if( mTimerButtonStates  == TimerButtonStates.OFF ) {
            // uptimeMillis is the time base that Handler.postAtTime uses, so the tick targets
            // below line up with it.
            mStartTime = SystemClock.uptimeMillis();
            // Removing any pending tick first keeps two chains of ticks from running at once.
            removeCallbacks();
            if( !Preferences.getValue( Preferences.KEY_STOPWATCH ) ) {
                // 6000 hundredths is 60 seconds, which timeFormat renders as "1:00.00".
                mTime = 6000;
                mTimeUp = 0;
                startedCountdownTimer = true;
                timerHandler.post( mCountdownTimeTask );
            } else {
                mTime = 0;
                timerHandler.post( mUpdateTimeTask );
            }
            mTimerButtonStates = TimerButtonStates.RUNNING;

        } else if( mTimerButtonStates  == TimerButtonStates.RUNNING ) {
            removeCallbacks();
            mTimerButtonStates = TimerButtonStates.ACTIVE;
            mTimerButton.setImageResource( R.drawable.timer_button_on );
            MetaDataController.getInstance()
                              .updateMetaDataResource( MetaDataController.MetaData.TIMER_BUTTON_FILENAME,
                              R.drawable.timer_button_on );
        } else {
            // This branch handles ACTIVE (and any other state). It resets to the countdown default
            // only if a countdown was started and the preference is still countdown. For example,
            // if the preference was switched to stopwatch while a countdown was frozen, the
            // display resets to "00.00".
            if(startedCountdownTimer && !Preferences.getValue( Preferences.KEY_STOPWATCH )) {
                mTimer.setText( DEFAULT_COUNTDOWN );
                MetaDataController.getInstance()
                                  .updateMetaData( MetaDataController.MetaData.STOPWATCH_TIME, DEFAULT_COUNTDOWN );
                mTime = 6000;
                mTimeUp = 0;
            } else {
                mTimer.setText( DEFAULT );
                MetaDataController.getInstance()
                                  .updateMetaData( MetaDataController.MetaData.STOPWATCH_TIME, DEFAULT );
                mTime = 0;
            }
            mTimerButtonStates = TimerButtonStates.OFF;
            mTimerButton.setImageResource( R.drawable.timer_button );
            MetaDataController.getInstance()
                              .updateMetaDataResource( MetaDataController.MetaData.TIMER_BUTTON_FILENAME,
                                                       R.drawable.timer_button );
            startedCountdownTimer = false;
        }
    }

    private void removeCallbacks(){
        timerHandler.removeCallbacks( mUpdateTimeTask );
        timerHandler.removeCallbacks( mCountdownTimeTask );
    }

    /**
     * The first run is posted right away with mTimeUp 0 and schedules the next run at start+10.
     * After that, mTimeUp is 1, so the next run schedules start+20, and so on.
     */
    private Runnable mCountdownTimeTask = new Runnable() {
        public void run() {
            int seconds = mTime / 100;
            String time = timeFormat( mTime );
            MetaDataController.getInstance()
                              .updateMetaData( MetaDataController.MetaData.STOPWATCH_TIME, time );
            mTimer.setText( time );
            // On whole seconds, an odd second shows the plain button and an even second shows the
            // lit one. For example, 5900 gives 59 and the plain button, and 5800 gives 58 and the
            // lit one. At 0, Java's (0-1)%2 is -1, so the lit image is shown.
            if((mTime % 100) == 0) {
                if( (seconds -1) % 2 == 0 ) {
                    mTimerButton.setImageResource(R.drawable.timer_button);
                    MetaDataController.getInstance()
                                      .updateMetaDataResource( MetaDataController.MetaData.TIMER_BUTTON_FILENAME,
                                                               R.drawable.timer_button );
                } else {
                    mTimerButton.setImageResource(R.drawable.timer_button_on);
                    MetaDataController.getInstance()
                                      .updateMetaDataResource( MetaDataController.MetaData.TIMER_BUTTON_FILENAME,
                                                               R.drawable.timer_button_on );
                }
            }
            // At zero no further tick is posted, and the state becomes ACTIVE, so the next
            // runTimer call resets the display.
            if ( mTime != 0 ) {
                timerHandler.postAtTime( mCountdownTimeTask, mStartTime + 10 + mTimeUp * 10 );
            } else {
                mTimerButtonStates = TimerButtonStates.ACTIVE;
            }
            mTime--;
            mTimeUp++;
        }
    };
    /**
     * Reschedules itself unconditionally; only removeCallbacks stops it. Unlike the countdown, it
     * changes only the view's button image, not the metadata resource.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            int seconds = mTime / 100;
            String time = timeFormat( mTime );
            MetaDataController.getInstance()
                              .updateMetaData( MetaDataController.MetaData.STOPWATCH_TIME, time );
            mTimer.setText( time );
            if((mTime % 100) == 0) {
                if ( (seconds - 1) % 2 == 0 ) {
                    mTimerButton.setImageResource(R.drawable.timer_button);
                } else {
                    mTimerButton.setImageResource(R.drawable.timer_button_on);
                }
            }
            // Uses mTime before the increment: the first run, with mTime 0, targets start+10.
            timerHandler.postAtTime(this, mStartTime + 10 + mTime * 10 );
            mTime++;
        }
    };

    // The argument counts hundredths of a second.
    private String timeFormat( int hundredths ) {
        // Example: 6000 gives seconds 60, hundredths "00", seconds part "00" and minutes "1", so
        // the result is "1:00.00". 123456 gives "20:34.56". Minutes get a leading zero only when
        // hours are shown: 366000 gives "1:01:00.00".
        long seconds = hundredths / 100;
        String hundredthsPart = Integer.toString(hundredths % 100);
        String timeString = "";
        String mySec = Integer.toString((int) (seconds% 60));
        String myMin = Integer.toString((int) (seconds % 3600 / 60));
        String myHor = Integer.toString((int) (seconds / 3600));

        if(hundredthsPart.length() < 2) {
            timeString = "0" + hundredthsPart;
        } else {
            timeString = hundredthsPart;
        }

        if(mySec.length() < 2) {
            timeString = "0" + mySec + "." + timeString;
        } else {
            timeString = mySec + "." + timeString;
        }

        if(!myMin.equals("0")) {
            if(myMin.length() < 2 && !myHor.equals("0")) {
                timeString = "0" + myMin + ":" + timeString;
            } else {
                timeString = myMin + ":" + timeString;
            }
        }

        if(!myHor.equals("0")) {
            timeString = myHor + ":" + timeString;
        }
        return timeString;
    }

}
