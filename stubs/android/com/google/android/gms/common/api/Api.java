// Stand-in for Play services' Api. Not the real Play services library: a location stand-in
// written for this app.
package com.google.android.gms.common.api;

/**
 * Names an API a GoogleApiClient is built for. The stand-in has one: LocationServices.API.
 */
public final class Api
{
    public Api()
    {
    }
}
