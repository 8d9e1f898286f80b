/*
 * Keeps the last login token and whether it came from Facebook in a private shared-preferences
 * file, loading both once in the constructor and writing both back on each save. The in-memory
 * fields and the stored values change together in saveToken, and logout reuses saveToken with a
 * null token and a false flag.
 */
package com.melnetor.inteliscope.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.melnetor.inteliscope.MainActivity;

public class LoginHelper {
    private static final String LOGIN_PREFS= "login_data";

    private static final String KEY_FB             = "is_facebook";
    private static final String KEY_TOKEN         = "mToken";
    private static final String PARM_FB_EMAIL    = "email";

    private Context mContext;
    private boolean mIsFacebook;
    private String  mToken;


    public LoginHelper(Context context) {
        mContext = context;
        SharedPreferences preferences = mContext.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE);

        // With nothing stored yet, the token is null and the flag false, the same state logout
        // leaves behind.
        mToken = preferences.getString(KEY_TOKEN, null);
        mIsFacebook = preferences.getBoolean(KEY_FB, false);
    }

    @Nullable
    public String getLastToken() {
        return mToken;
    }

    public boolean isFacebookLogin() {
        return mIsFacebook;
    }

    public void saveToken(String token, boolean isFacebookToken) {
        // The fields are set before the write so the getters return the new values at once, while
        // apply writes to disk asynchronously.
        mToken = token;
        mIsFacebook = isFacebookToken;
        mContext.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_TOKEN, token)
                .putBoolean(KEY_FB, isFacebookToken)
                .apply();
    }

    public void logout() {
        // After this, getLastToken returns null and isFacebookLogin returns false.
        saveToken(null, false);
    }

    public static void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    public interface OnEmail {
        void fail();

        void success(String email);

    }
}
