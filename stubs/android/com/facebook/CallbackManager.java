// Stand-in for the Facebook SDK's CallbackManager. Not the real Facebook SDK: a small sign-in
// stand-in written for this app (see the other classes of com.facebook in stubs/android).
package com.facebook;

import android.content.Intent;

/**
 * Routes activity results to the callbacks registered for their request codes. The activity that
 * hosts a login hands its onActivityResult on to {@link #onActivityResult}.
 */
public interface CallbackManager
{
    /**
     * @return true if a callback was registered for requestCode and handled the result
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManagerImpl();
        }
    }
}
