// Stand-in for the Facebook SDK's FacebookCallback. Not the real Facebook SDK: a small sign-in
// stand-in written for this app.
package com.facebook;

/**
 * Outcome of a Facebook operation such as a login.
 */
public interface FacebookCallback<RESULT>
{
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
