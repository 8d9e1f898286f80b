// Stand-in for Play services' ConnectionResult. Not the real Play services library: a location
// stand-in written for this app that hands on to the platform LocationManager.
package com.google.android.gms.common;

/**
 * Reason of a failed connection. The stand-in's connections do not fail, so none is ever made.
 */
public final class ConnectionResult
{
    private ConnectionResult()
    {
    }
}
