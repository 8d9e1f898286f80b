/*
 * Contract for host activities: expose a Facebook CallbackManager, start content fragments, and
 * show or hide progress.
 */
package com.melnetor.inteliscope;

import com.facebook.CallbackManager;

public interface ContentActivity {

    CallbackManager getCallbackManager();

    void startFragment(ContentFragment fragment);

    void hideProgress();

    void showProgress();
}
