// Stand-in for the Facebook SDK's LoginResult. Not the real Facebook SDK: a small sign-in
// stand-in written for this app.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * What a successful login hands to the app: the new access token.
 */
public class LoginResult
{
    private final AccessToken mAccessToken;

    LoginResult(AccessToken accessToken)
    {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken()
    {
        return mAccessToken;
    }
}
