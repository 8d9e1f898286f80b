// Stand-in for Play services' location LocationListener. Not the real Play services library: a
// location stand-in written for this app.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener
{
    void onLocationChanged(Location location);
}
