// Stand-in for the Facebook SDK's LoginManager. Not the real Facebook SDK: a small sign-in
// stand-in with no network and no Facebook app. The "device's Facebook account" is an email a
// test or run sets with setDeviceAccount; a login signs that account in, or is cancelled when no
// account is set.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Logs in and out. A login ends as an activity result (request code {@link #LOGIN_REQUEST_CODE})
 * handed to the CallbackManager last given to {@link #registerCallback}, which passes it to the
 * registered FacebookCallback: onSuccess with a new token, or onCancel.
 */
public class LoginManager
{
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static final String PREFS_NAME = "com.facebook.stand_in";
    private static final String KEY_ACCOUNT = "device_account";

    private static final String EXTRA_TOKEN = "com.facebook.stand_in.token";
    private static final String EXTRA_ACCOUNT = "com.facebook.stand_in.account";
    private static final String EXTRA_PERMISSIONS = "com.facebook.stand_in.permissions";

    private static LoginManager sInstance;

    private CallbackManager mCallbackManager;

    private LoginManager()
    {
    }

    public static synchronized LoginManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * For tests and runs only (the app never calls it): sets the Facebook account of the device,
     * named by its email, or removes it when email is null. It is kept in the app's shared
     * preferences, so each Robolectric test starts without one.
     */
    public static void setDeviceAccount(Context context, String email)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (email == null)
        {
            editor.remove(KEY_ACCOUNT);
        } else
        {
            editor.putString(KEY_ACCOUNT, email);
        }
        editor.commit();
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
    {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback()
        {
            @Override
            public boolean onActivityResult(int resultCode, Intent data)
            {
                if (resultCode != Activity.RESULT_OK)
                {
                    callback.onCancel();
                } else if (data == null || data.getStringExtra(EXTRA_TOKEN) == null)
                {
                    callback.onError(new FacebookException("Login result carries no access token"));
                } else
                {
                    AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                                                        data.getStringExtra(EXTRA_ACCOUNT),
                                                        data.getStringArrayListExtra(EXTRA_PERMISSIONS));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
                return true;
            }
        });
        mCallbackManager = callbackManager;
    }

    /**
     * Signs in the device's account with the given read permissions. The stand-in has no login
     * screen: the result it would return is handed, on the main looper, to the CallbackManager of
     * the last registerCallback. Called by {@link com.facebook.login.widget.LoginButton}.
     */
    public void logInWithReadPermissions(Context context, Collection<String> permissions)
    {
        String account = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ACCOUNT, null);
        final Intent data = new Intent();
        final int resultCode;
        if (account == null)
        {
            resultCode = Activity.RESULT_CANCELED;
        } else
        {
            resultCode = Activity.RESULT_OK;
            data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString().replace("-", ""));
            data.putExtra(EXTRA_ACCOUNT, account);
            data.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mCallbackManager != null)
                {
                    mCallbackManager.onActivityResult(LOGIN_REQUEST_CODE, resultCode, data);
                }
            }
        });
    }

    /**
     * Forgets the current access token.
     */
    public void logOut()
    {
        AccessToken.setCurrentAccessToken(null);
    }
}
