/*
 * Turns accelerometer and magnetometer readings into a device heading, fetches wind speed and
 * direction for the last reported location every 10 seconds from a weather web service, and shows
 * the wind on a compass view relative to that heading. Sensor callbacks and the timer's background
 * thread share fields such as windRotate, windSpeed, windDirection and currentAzimuth. The timer
 * task posts a message to a main-looper handler, which calls setValues to update the text views,
 * metadata and compass; sensor events call setValues directly. No weather request is made until
 * onLocationChanged supplies a location, and stopWindDirectionListener must come after
 * startWindDirectionListener.
 */
package com.melnetor.inteliscope.controllers;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.melnetor.inteliscope.InteliscopeApplication;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.util.CompassFacade;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Utils;
import com.melnetor.inteliscope.widgets.CompassView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class CompassViewController implements SensorEventListener, LocationListener {

    private static final String TAG = CompassViewController.class.getSimpleName();
    private CompassView mCompassView;
    private Handler mHandler;
    private TextView windSpeedTextView;
    private TextView windDirectionTextView;
    private Context mContext;
    private SensorManager mSensorManager;
    /**
     * Reused 3x3 rotation matrix, written in place on every sensor event.
     */
    private float[] mRotationMatrix = new float[9];
    private float[] mOrientationVals = new float[3];
    /**
     * Latest magnetometer and accelerometer samples; both are needed together to build a rotation
     * matrix.
     */
    private float[] mLastMagFields = new float[3];
    private float[] mLastAccel = new float[3];
    private float[] mWindVecrorResults = new float[3];
    private float[] mWindVector = new float[3];
    private Timer mTimer;
    private String windDirection;
    private String windSpeed;
    private float previousAzimuth;
    /**
     * Wind bearing relative to the current heading, in degrees, as passed to the compass view.
     */
    private float relativeWindDirection;
    /**
     * Wind bearing in degrees from the weather response's deg field.
     */
    private float windRotate;
    private float[] mI = new float[9];
    /**
     * Smoothing factor for lowPass: each call moves the output a quarter of the way toward the
     * input.
     */
    private static final float ALPHA = 0.25f;
    private Location mLocation;
    private float currentAzimuth = 0f;
    /**
     * Filled from a string resource in the constructor and appended to each weather request.
     */
    private String API_KEY = "";

    public CompassViewController(CompassView compassView, TextView windSpeed, TextView windDirection) {
        mCompassView = compassView;
        windSpeedTextView = windSpeed;
        windDirectionTextView = windDirection;

        // A main-looper handler lets the timer thread trigger setValues on the UI thread, where
        // the views may be touched.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                setValues();
            }
        };
        // Uses the application context to reach the sensor service, so the controller holds no
        // reference to an activity.
        mContext = InteliscopeApplication.getInstance();
        mSensorManager = (SensorManager) mContext
                .getSystemService(Context.SENSOR_SERVICE);
        API_KEY = mContext.getString(R.string.weather_api);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }

    /**
     * Shows the placeholder text first; the timer then fires immediately and every 10000 ms, and
     * registerSensor's result is ignored, so a missing sensor just leaves its sample array
     * unchanged.
     */
    public void startWindDirectionListener() {
        setValues();
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new WeatherRequest(), 0, 10000);
        registerSensor(Sensor.TYPE_MAGNETIC_FIELD);
        registerSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Registers for the first sensor of the given type at game rate and returns false when the
     * device has none.
     */
    private boolean registerSensor(int sensorType) {

        List<Sensor> sensors = mSensorManager.getSensorList(sensorType);
        if (sensors != null && sensors.size() >= 1) {
            mSensorManager.registerListener(this, sensors.get(0),
                    SensorManager.SENSOR_DELAY_GAME);
            return true;
        }

        return false;
    }

    /**
     * Must follow startWindDirectionListener, since mTimer is null until then. The timer stops and
     * the sensor listeners are unregistered; startWindDirectionListener registers them again.
     */
    public void stopWindDirectionListener() {
        mTimer.cancel();
        mSensorManager.unregisterListener(this);
    }

    /**
     * Both texts are hidden, replaced, repositioned by initViews (which measures the new text) and
     * shown again, so they never appear at a stale position. A calm response leaves windDirection
     * null, so the placeholders show even when a speed is known.
     */
    private void setValues() {
        if (windDirection != null && windSpeed != null) {
            windDirectionTextView.setVisibility(View.INVISIBLE);
            windSpeedTextView.setVisibility(View.INVISIBLE);
            windDirectionTextView.setText(windDirection);
            windSpeedTextView.setText(windSpeed);
            MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.WIND_DIRECTION, windDirection);
            MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.WIND_SPEED, windSpeed);
            initViews();
            windDirectionTextView.setVisibility(View.VISIBLE);
            windSpeedTextView.setVisibility(View.VISIBLE);
            // Rotates the compass to the wind bearing relative to the heading.
            mCompassView.invalidateCompassView(relativeWindDirection, 0f);
        } else {
            windDirectionTextView.setVisibility(View.INVISIBLE);
            windSpeedTextView.setVisibility(View.INVISIBLE);
            windDirectionTextView.setText("info");
            windSpeedTextView.setText("loading");
            MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.WIND_DIRECTION, "info");
            MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.WIND_SPEED, "loading");
            initViews();
            windDirectionTextView.setVisibility(View.VISIBLE);
            windSpeedTextView.setVisibility(View.VISIBLE);
            mCompassView.invalidate();
        }
    }

    /**
     * Builds an HTTP 1.1 client for http on port 80 and https on port 443, with a 10-second
     * connection timeout when setTimeOut is true.
     */
    private HttpClient createHttpClient(boolean setTimeOut) {
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
        HttpProtocolParams.setUseExpectContinue(params, true);

        if (setTimeOut) {
            HttpConnectionParams.setConnectionTimeout(params, 10000);
        }

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

        return new DefaultHttpClient(conMgr, params);
    }


    /**
     * Centres each text horizontally on the compass from its measured pixel bounds. The direction
     * sits 1.8 text heights above the centre and the speed 0.4 heights above it; for example, a
     * compass at x 0 and width 200 with text 34 px wide gives 100 - 20 = 80. The same Rect is
     * reused for both measurements.
     */
    private void initViews() {
        Rect bounds = new Rect();
        Paint textPaint = windDirectionTextView.getPaint();
        textPaint.getTextBounds(windDirectionTextView.getText().toString(), 0, windDirectionTextView.getText().length(), bounds);
        int wind_degrees_height = bounds.height();
        int wind_degrees_width = bounds.width();
        textPaint = windSpeedTextView.getPaint();
        textPaint.getTextBounds(windSpeedTextView.getText().toString(), 0, windSpeedTextView.getText().length(), bounds);
        int wind_speed_height = bounds.height();
        int wind_speed_width = bounds.width();

        windDirectionTextView.setX((float) (mCompassView.getX() + mCompassView.getWidth() / 2 - (wind_degrees_width / 1.7)));
        windDirectionTextView.setY((float) (mCompassView.getY() + mCompassView.getHeight() / 2 - (wind_degrees_height * 1.8)));
        windSpeedTextView.setX((float) (mCompassView.getX() + mCompassView.getWidth() / 2 - (wind_speed_width / 1.8)));
        windSpeedTextView.setY((float) (mCompassView.getY() + mCompassView.getHeight() / 2 - (wind_speed_height * 0.4)));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The filtered first values are copied into the sample arrays for whichever sensor sent
        // the event.
        final float[] values = Utils.extractMinMaxValueEvent(event, 3, 4);

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(values, 0, mLastAccel, 0, 3);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(values, 0, mLastMagFields, 0, 3);
        }

        // Reset on each event so every branch below computes a fresh heading.
        currentAzimuth = 0f;

        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            currentAzimuth = values[0];
        } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(
                    mRotationMatrix, values);
            SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRotationMatrix);
            SensorManager.getOrientation(mRotationMatrix,
                    mOrientationVals);

            // Convert the result from radians to degrees
            currentAzimuth = (float) Math.toDegrees(mOrientationVals[0]);
        } else {
            // The branch taken for the registered accelerometer and magnetometer events: it
            // combines the last stored sample of each sensor, so one sensor's event reuses the
            // other's previous reading.
            SensorManager.getRotationMatrix(mRotationMatrix, mI, mLastAccel, mLastMagFields);
            SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y,
                    SensorManager.AXIS_MINUS_X, mRotationMatrix);
            SensorManager.getOrientation(mRotationMatrix, mOrientationVals);
            // getOrientation yields an azimuth in radians from -pi to pi; adding pi shifts it to 0
            // to 360 degrees, e.g. 0 rad becomes 180.
            currentAzimuth = (float) Math.toDegrees(Math.PI + mOrientationVals[0]);
        }

        // A flipped screen adds 270 instead of 90, e.g. 180 becomes 450 or 270 before wrapping.
        if (Preferences.getValue(Preferences.KEY_FLIP_SCREEN)) {
            currentAzimuth = currentAzimuth + 270;
        } else {
            currentAzimuth = currentAzimuth + 90;
        }
        // The loop lifts negative headings, such as the rotation-vector branch's -180 plus 90, and
        // the modulo then wraps 450 to 90, keeping the heading within [0, 360).
        while (currentAzimuth < 0) {
            currentAzimuth += 360;
        }
        currentAzimuth = currentAzimuth % 360;

        windCorrection();
        setValues();
    }

    /**
     * relativeWindDirection is the wind bearing relative to the current heading, within [0, 360).
     * For example, wind 90 with heading 30 gives 60, and wind 30 with heading 90 gives 300.
     */
    private void windCorrection() {
        // When windRotate equals currentAzimuth neither branch runs, so relativeWindDirection
        // keeps its previous value rather than becoming 0.
        if (windRotate > currentAzimuth) {
            relativeWindDirection = windRotate - currentAzimuth;
        } else if (windRotate < currentAzimuth) {
            relativeWindDirection = windRotate + (360.0f - currentAzimuth);
        }
    }

    /**
     * Exponential smoothing: output 100 and input 200 give 100 + 0.25 * 100 = 125. An output of
     * exactly 0 is taken as having no history, so the input is returned unchanged.
     */
    private float lowPass(float input, float output) {

        if (output == 0)
            return input;

        output = output + ALPHA * (input - output);
        return output;
    }

    /**
     * Runs on the Timer's background thread. Each tick requests the weather for mLocation, parses
     * the wind block and writes the shared wind fields before signalling the handler.
     */
    private class WeatherRequest extends TimerTask {

        private static final String WINDSPEED = "windspeed";
        private static final String WINDDIR = "winddir";
        /**
         * Imperial units make the service report wind speed in miles per hour, matching the " mph"
         * suffix added below.
         */
        private static final String WIND_API = "https://api.openweathermap.org/data/2.5/weather?units=imperial";


        @Override
        public void run() {
            try {
                // Without a location the tick does nothing and the next one tries again.
                if (mLocation != null) {
                    HttpClient httpclient = createHttpClient(true);

                    HttpGet httpGet = new HttpGet(WIND_API + "&lat=" + mLocation.getLatitude() + "&lon=" + mLocation.getLongitude() + "&appid=" + API_KEY);

                    // Turns off expect-continue for this request, overriding the true value set in
                    // the client parameters.
                    httpGet.getParams().setBooleanParameter("http.protocol.expect-continue", false);

                    HttpResponse response = httpclient.execute(httpGet);

                    HttpEntity entity = response.getEntity();

                    if (entity == null) {
                        Log.e(TAG, "Could not get a response entity from Weather API.");
                    } else {
                        String result = null;

                        result = inputStreamToString(entity.getContent());
                        // A new client is built on every tick, so its connection manager is shut
                        // down once the body has been read.
                        httpclient.getConnectionManager().shutdown();

                        JSONObject json = new JSONObject(result);
                        // getJSONObject and getString throw if the fields are absent; the catch
                        // below logs this.
                        JSONObject currentObservation = json.getJSONObject("wind");

                        String speed = currentObservation.getString("speed");
                        // Calm wind comes without a direction.
                        String windDirectionText = currentObservation.optString("deg", null);
                        Log.d(TAG, "Wind direction: " + windDirectionText);
                        Log.d(TAG, "Wind speed: " + speed);
                        // Keeps only the whole-number part, e.g. "5.82" becomes "5 mph" and "12"
                        // becomes "12 mph".
                        windSpeed = speed.split("\\.")[0] + " mph";

                        if (windDirectionText != null) {
                            // windRotate changes only when a bearing is present, so a calm reading
                            // keeps the previous bearing for windCorrection.
                            windRotate = Float.parseFloat(windDirectionText);
                            mWindVector[0] = (float) Math.cos(Math.toRadians(windRotate));
                            mWindVector[1] = 0;
                            mWindVector[2] = (float) Math.sin(Math.toRadians(windRotate));

                            windDirection = CompassFacade.getDirectionString(windRotate);
                        } else {
                            windDirection = null;
                        }

                        // The message carries no data; the handler just calls setValues, which
                        // reads the fields set above.
                        Message message = mHandler.obtainMessage();
                        message.sendToTarget();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while parsing result json");
                e.printStackTrace();
            }
        }

        /**
         * This copy is the one run() calls, since it shadows the outer class's method of the same
         * name.
         */
        private HttpClient createHttpClient(boolean setTimeOut) {
            HttpParams params = new BasicHttpParams();

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
            HttpProtocolParams.setUseExpectContinue(params, true);

            if (setTimeOut) {
                HttpConnectionParams.setConnectionTimeout(params, 10000);
            }

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

            return new DefaultHttpClient(conMgr, params);
        }

        /**
         * Reads the body line by line, adding a newline after each line, and closes the reader
         * even when a read fails.
         */
        private String inputStreamToString(InputStream stream) throws IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            String line = "";
            StringBuilder sb = new StringBuilder();
            try {
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } finally {
                br.close();
            }
            return sb.toString();
        }
    }


}
