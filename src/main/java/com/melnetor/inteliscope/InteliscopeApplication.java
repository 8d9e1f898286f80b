/*
 * Application subclass that stores itself as a static singleton at startup and sets Calligraphy's
 * default font. It also initializes NetworkProvider with the build's endpoint. It keeps a
 * was-in-background flag that starts true and is set true again by each screen-off broadcast;
 * other code resets it through setWasInBackground.
 */
package com.melnetor.inteliscope;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.melnetor.inteliscope.network.NetworkProvider;
import com.melnetor.inteliscope.util.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class InteliscopeApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null before the application is created.
     */
    private static InteliscopeApplication sInstance;
    private boolean mWasInBackground = true;

    private BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-on is also in the filter but is ignored here; only screen-off marks the app
            // as backgrounded.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                setWasInBackground(true);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Log.v("Inteliscope", "version: " + Utils.getVersion(this) + ", debug: " + BuildConfig.DEBUG);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Exo500.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context, so it stays registered for the whole process.
        registerReceiver(mScreenStateReceiver, filter);
        // The endpoint comes from the build configuration, so each build type can point at its own
        // server.
        NetworkProvider.init(BuildConfig.END_POINT);
    }

    public static InteliscopeApplication getInstance() {
        return sInstance;
    }

    public void setWasInBackground(boolean wasInBackground) {
        this.mWasInBackground = wasInBackground;
    }

    public boolean wasInBackground() {
        return mWasInBackground;
    }

}
