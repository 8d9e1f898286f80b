// Stand-in for Play services' LocationRequest. Not the real Play services library: a location
// stand-in written for this app.
package com.google.android.gms.location;

/**
 * Accuracy and rate of a location request. High accuracy is served by the platform's GPS
 * provider, any other priority by its network provider.
 */
public final class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int mPriority = PRIORITY_HIGH_ACCURACY;
    private long mInterval;
    private long mFastestInterval;

    private LocationRequest()
    {
    }

    public static LocationRequest create()
    {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority)
    {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis)
    {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        mFastestInterval = millis;
        return this;
    }

    int getPriority()
    {
        return mPriority;
    }

    /**
     * The shortest time between two updates: the fastest interval if one was set, else the
     * interval.
     */
    long getMinUpdateInterval()
    {
        return mFastestInterval > 0 ? mFastestInterval : mInterval;
    }
}
