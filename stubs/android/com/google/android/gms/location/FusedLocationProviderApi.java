// Stand-in for Play services' FusedLocationProviderApi. Not the real Play services library: a
// location stand-in written for this app.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi
{
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
