/*
 * Holds the single process-wide Retrofit RestAdapter and hands out service objects built on it.
 * init must be called with the base URL before getInstance, which otherwise throws. Each adapter
 * uses an OkHttp client with a 15-second connect timeout and a logger that splits long messages.
 * createToken builds the authorization string from a raw token and its kind.
 */
package com.melnetor.inteliscope.network;

import android.support.annotation.NonNull;
import android.util.Log;

import com.melnetor.inteliscope.network.remote.FilePublicService;
import com.melnetor.inteliscope.network.remote.UserService;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class NetworkProvider {
    /**
     * Stays null until init runs; each init call replaces it with a new adapter for the given URL.
     */
    private static NetworkProvider sInstance = null;
    private RestAdapter mRestAdapter;

    private NetworkProvider(String urlBase) {
        mRestAdapter = generateAdapter(urlBase);
    }

    public synchronized static void init(String urlBase) {
        sInstance = new NetworkProvider(urlBase);
    }

    /**
     * Not synchronized, so it reads whatever instance the last init stored.
     */
    public static NetworkProvider getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("NetworkProvider should be initialized prior to usage");
        }
        return sInstance;
    }

    private static RestAdapter generateAdapter(String endpoint) {
        // With LogLevel.NONE, Retrofit emits no log lines, so the chunking logger below only runs
        // if the level is raised.
        RestAdapter.Builder adapterBuilder = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        // Split long messages into chunks that fit the logcat line limit
                        if (message.length() > 4000) {
                            Log.i("REST", message.substring(0, 4000));
                            // Recursion on the remainder handles any length: a 9000-character
                            // message is logged as 4000, 4000 and 1000 characters.
                            log(message.substring(4000));
                        } else {
                            Log.i("REST", message);
                        }
                    }
                })
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(new OkClient(getClient()));

        return adapterBuilder.build();
    }

    @NonNull
    private static OkHttpClient getClient() {
        OkHttpClient client = new OkHttpClient();
        // Only the connect timeout is set here; read and write timeouts keep OkHttp's defaults.
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        return client;
    }

    /**
     * A new service proxy is created on every call, so callers need not keep one.
     */
    public UserService getUserService() {
        return mRestAdapter.create(UserService.class);
    }

    public FilePublicService getFilePublicService() {
        return new FilePublicService(mRestAdapter);
    }

    /**
     * The prefix names the token kind: token "abc" with false gives "Plain abc", and with true
     * gives "Facebook abc".
     */
    public static String createToken(String token, boolean isFacebookToken) {
        return (isFacebookToken ? "Facebook" : "Plain") + " " + token;
    }

}
