package com.melnetor.inteliscope.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.melnetor.inteliscope.controllers.MetaDataController;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the fused location provider and passes current location updates to the UI, the meta data
 * and the registered {@link LocationListener}s.
 */
public class LocationObserver
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private static final String TAG = Utils.createTag(LocationObserver.class);

    /**
     * UPDATE_INTERVAL works out to 1000 * 5 = 5000 ms and FASTEST_INTERVAL to 1000 * 1 = 1000 ms.
     */
    private static final int MILLISECONDS_PER_SECOND = 1000;

    /**
     * Regular location update interval
     */
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    private Context mContext;

    // Current location data
    private TextView mLat, mLon;

    // Define an object that holds accuracy and frequency parameters
    private LocationRequest mLocationRequest;

    // Handle to Google Location Services
    private GoogleApiClient mLocationClient;

    private List<LocationListener> listeners;

    /**
     * Static, so it is shared by every instance and outlives them; it stays null until the first
     * update arrives.
     */
    private static Location currentLocation;

    public LocationObserver(Context context) {
        mContext = context;
        // Create a new location client, using the enclosing class to handle callbacks.
        mLocationClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        listeners = new ArrayList<>();
    }

    /**
     * If GPS is enabled in the preferences, attempt to connect to the service.<br>
     * Calls
     * {@link com.google.android.gms.common.api.GoogleApiClient#connect()
     * GoogleApiClient#connect()} on the location client.<br>
     */
    public void connectToLocationProvider() {
        // setLocationTextView must be called first, because the text views are used here and in
        // every callback. The request is built before connect() because onConnected reads it.
        if ( Preferences.getValue( Preferences.KEY_GPS ) ) {
            configLocationRequest();
            mLocationClient.connect();
            mLat.setVisibility( View.VISIBLE );
            mLon.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Disconnect the client to stop receiving updates and release resources
     */
    public void disconnect() {
        // This follows the client, which connect started only with the preference on, whatever
        // the preference says now. The views are hidden only when this branch runs.
        if ( mLocationClient.isConnected() || mLocationClient.isConnecting() ) {
            mLocationClient.disconnect();
            mLat.setVisibility( View.INVISIBLE );
            mLon.setVisibility( View.INVISIBLE );
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mLat.setText( "(no location data)" );
        mLon.setText( "(no location data)" );
        MetaDataController.getInstance()
                          .updateMetaData( MetaDataController.MetaData.COORDINATES,
                                           "(no location data) LAT\n(no location data) LON" );
    }

    private void configLocationRequest() {
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );

        // Set the update interval to 5 seconds
        mLocationRequest.setInterval( UPDATE_INTERVAL );

        // Set the fastest update interval to 1 second
        mLocationRequest.setFastestInterval( FASTEST_INTERVAL );
    }

    @Override
    public void onConnected( Bundle dataBundle ) {
        Log.d( TAG, "connected" );
        // This instance and each registered listener get separate requests with the same settings.
        // Listeners registered after this point get no updates until the next connection.
        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);

        for (LocationListener listener : listeners) {
            LocationServices.FusedLocationApi.requestLocationUpdates( mLocationClient, mLocationRequest, listener );
        }
    }

    @Override
    public void onConnectionSuspended( int cause ) {
        Log.d( TAG, "suspended" );
    }

    /**
     * The longitude view comes first, the opposite of the field order. Until a fix arrives, both
     * views and the meta data show the placeholder text, and the views stay hidden until connect.
     */
    public void setLocationTextView( TextView lon, TextView lat ) {
        mLat = lat;
        mLon = lon;
        mLat.setText("(no location data)");
        mLon.setText("(no location data)");
        MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.COORDINATES, "(no location data) LAT\n(no location data) LON");

        mLat.setVisibility( View.INVISIBLE );
        mLon.setVisibility( View.INVISIBLE );
    }

    public static Location getCurrentLocation() {
        return currentLocation;
    }

    public void registerListener( LocationListener locationListener ) {
        listeners.add(locationListener);
    }

    /**
     * This only empties the list, so it affects the requests made on the next onConnected.
     */
    public void release() {
        listeners.clear();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location changedlon: " + location.getLongitude() + "lat: " + location.getLatitude());
        // The location is stored before the UI is updated, so getCurrentLocation already returns
        // the new value while the views refresh.
        currentLocation = location;
        MetaDataController.getInstance()
                          .updateMetaData( MetaDataController.MetaData.COORDINATES,
                                           String.format( "%s LAT\n%s LON", location.getLatitude(),
                                                          location.getLongitude() ) );
        mLat.setText(String.valueOf(currentLocation.getLatitude()));
        mLon.setText(String.valueOf(currentLocation.getLongitude()));
    }
}
