// Stand-in for the Facebook SDK's GraphRequest. Not the real Facebook SDK and no network: the
// stand-in answers "me" from the account the access token was issued for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "me" request. The answer holds the account's email when the token was granted the "email"
 * read permission and the "fields" parameter, if set, asks for email.
 */
public class GraphRequest
{
    public interface GraphJSONObjectCallback
    {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final String PARAM_FIELDS = "fields";
    private static final String FIELD_EMAIL = "email";

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
    {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
    {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters)
    {
        mParameters = parameters;
    }

    /**
     * Answers later on the main thread, as the SDK does once its request has come back.
     */
    public void executeAsync()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                mCallback.onCompleted(answerMe(), new GraphResponse());
            }
        });
    }

    private JSONObject answerMe()
    {
        JSONObject me = new JSONObject();
        if (mAccessToken.hasPermission(FIELD_EMAIL) && isAsked(FIELD_EMAIL))
        {
            try
            {
                me.put(FIELD_EMAIL, mAccessToken.getUserId());
            } catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return me;
    }

    /**
     * Without a "fields" parameter every field the stand-in knows is answered.
     */
    private boolean isAsked(String field)
    {
        String fields = mParameters.getString(PARAM_FIELDS);
        if (fields == null)
        {
            return true;
        }
        for (String asked : fields.split(","))
        {
            if (asked.trim().equals(field))
            {
                return true;
            }
        }
        return false;
    }
}
