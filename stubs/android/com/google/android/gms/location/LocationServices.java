// Stand-in for Play services' LocationServices. Not the real Play services library: a location
// stand-in written for this app. Its fused provider hands each request on to the platform
// LocationManager, so a location the platform reports (in a test: a simulated location of the GPS
// provider) reaches the app's LocationListener on the main looper.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices
{
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi()
    {
        /**
         * Updates come from the GPS provider for high accuracy, else from the network provider,
         * no more often than the request's fastest interval (else its interval). They stop when
         * the client disconnects.
         */
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener)
        {
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            android.location.LocationListener platformListener = new android.location.LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    listener.onLocationChanged(location);
                }
            };
            client.getLocationManager().requestLocationUpdates(provider, request.getMinUpdateInterval(), 0f,
                                                                platformListener, Looper.getMainLooper());
            client.addPlatformListener(platformListener);
        }
    };

    private LocationServices()
    {
    }
}
