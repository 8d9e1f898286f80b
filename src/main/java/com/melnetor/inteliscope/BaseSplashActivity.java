/*
 * Shows the splash screen again when the app returns from the background. Leaving is recorded in
 * an app-wide wasInBackground flag. The flag is set when the user leaves this screen other than by
 * this activity starting another one, or when the task's root activity finishes. On the next
 * resume, when not locked, a set flag together with the KEY_SHOW_SPLASH preference starts
 * SplashActivity; while locked, the flag is cleared instead.
 */
package com.melnetor.inteliscope;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.melnetor.inteliscope.util.Preferences;

public class BaseSplashActivity extends BaseActivity {

    /**
     * Set after each start call and cleared on resume, so the leave hint that follows launching
     * another screen of this app is not taken as going to the background.
     */
    private boolean mIsLaunchingActivity = false;

    /**
     * While true, a return from the background clears the flag instead of showing the splash. Both
     * onCreate overloads reset it to false.
     */
    private boolean mLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocked = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        mLocked = false;
    }

    public void lockNoSplashing() {
        mLocked = true;
    }

    public void unlockSplashing() {
        mLocked = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsLaunchingActivity = false;

        if (mLocked) {
            InteliscopeApplication.getInstance().setWasInBackground(false);
        } else if (InteliscopeApplication.getInstance().wasInBackground()) {
            boolean showSplash = Preferences.getValue(Preferences.KEY_SHOW_SPLASH);
            if (showSplash) {
                SplashActivity.start(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a finishing root activity marks the app as backgrounded; an ordinary pause of one
        // screen among several does not.
        if (isFinishing() && isTaskRoot()) {
            InteliscopeApplication.getInstance().setWasInBackground(true);
        }
    }


    @Override
    protected void onUserLeaveHint() {
        if (!mIsLaunchingActivity) {
            InteliscopeApplication.getInstance().setWasInBackground(true);
        }
        super.onUserLeaveHint();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        mIsLaunchingActivity = true;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        mIsLaunchingActivity = true;
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        super.startActivityFromFragment(fragment, intent, requestCode);
        mIsLaunchingActivity = true;
    }
}
