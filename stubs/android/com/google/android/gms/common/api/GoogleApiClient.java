// Stand-in for Play services' GoogleApiClient. Not the real Play services library: a location
// stand-in written for this app. Connecting always succeeds; location requests made through the
// client go to the platform LocationManager (see LocationServices).
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();

        public Builder(Context context)
        {
            mContext = context;
        }

        /**
         * The stand-in has only the location API, so there is nothing to choose.
         */
        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The stand-in's connections never fail, so the listener is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(mContext, mConnectionCallbacks);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<android.location.LocationListener> mPlatformListeners = new ArrayList<>();
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks)
    {
        mContext = context;
        mConnectionCallbacks = new ArrayList<>(connectionCallbacks);
    }

    private final Runnable mReportConnected = new Runnable()
    {
        @Override
        public void run()
        {
            mConnecting = false;
            mConnected = true;
            for (ConnectionCallbacks callbacks : mConnectionCallbacks)
            {
                callbacks.onConnected(null);
            }
        }
    };

    /**
     * Reports onConnected on the main looper. Does nothing while connecting or connected.
     */
    public void connect()
    {
        if (mConnecting || mConnected)
        {
            return;
        }
        mConnecting = true;
        mMainHandler.post(mReportConnected);
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    public boolean isConnecting()
    {
        return mConnecting;
    }

    /**
     * Drops a pending connect and stops every location request made through this client.
     */
    public void disconnect()
    {
        mMainHandler.removeCallbacks(mReportConnected);
        mConnecting = false;
        mConnected = false;
        LocationManager locationManager = getLocationManager();
        for (android.location.LocationListener listener : mPlatformListeners)
        {
            locationManager.removeUpdates(listener);
        }
        mPlatformListeners.clear();
    }

    /**
     * Used by the stand-in's FusedLocationApi.
     */
    public LocationManager getLocationManager()
    {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Used by the stand-in's FusedLocationApi: the request is stopped on disconnect.
     */
    public void addPlatformListener(android.location.LocationListener listener)
    {
        mPlatformListeners.add(listener);
    }
}
