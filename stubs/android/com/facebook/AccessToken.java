// Stand-in for the Facebook SDK's AccessToken. Not the real Facebook SDK: a small sign-in
// stand-in written for this app.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A token issued by a sign-in of the stand-in: the token string, the account it was issued for
 * (the stand-in names accounts by their email) and the read permissions granted with it.
 */
public final class AccessToken
{
    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;

    public AccessToken(String token, String userId, Collection<String> permissions)
    {
        mToken = token;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public String getToken()
    {
        return mToken;
    }

    /**
     * The token of the last successful login, or null before one and after
     * {@link com.facebook.login.LoginManager#logOut()}.
     */
    public static synchronized AccessToken getCurrentAccessToken()
    {
        return sCurrentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken)
    {
        sCurrentAccessToken = accessToken;
    }

    String getUserId()
    {
        return mUserId;
    }

    boolean hasPermission(String permission)
    {
        return mPermissions.contains(permission);
    }
}
