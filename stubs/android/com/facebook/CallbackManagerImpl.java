// Stand-in for the Facebook SDK's callback manager implementation. Not the real Facebook SDK: a
// small sign-in stand-in written for this app.
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

/**
 * The {@link CallbackManager} made by {@link CallbackManager.Factory#create()}: one callback per
 * request code. {@link com.facebook.login.LoginManager} registers its login callback here.
 */
public class CallbackManagerImpl implements CallbackManager
{
    public interface Callback
    {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final SparseArray<Callback> mCallbacks = new SparseArray<>();

    /**
     * Replaces the callback registered for requestCode, if any.
     */
    public void registerCallback(int requestCode, Callback callback)
    {
        mCallbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Callback callback = mCallbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
