/*
 * Base class for fragments hosted in a ContentActivity that turns Retrofit failures into
 * user-facing error dialogs. It caches the host activity on attach and clears it on detach.
 * getError sorts a RetrofitError into an ErrorType by its kind and HTTP status. The static
 * safeShowErrorMessage maps that type to a string resource and shows the dialog on the UI thread,
 * so Retrofit callbacks on background threads can call it. On access denied, the dialog's action
 * logs out locally and from Facebook and restarts at LoginActivity.
 */
package com.melnetor.inteliscope;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.login.LoginManager;
import com.melnetor.inteliscope.util.DialogsHelper;
import com.melnetor.inteliscope.util.LoginHelper;

import retrofit.RetrofitError;

public abstract class ContentFragment extends Fragment {

    /**
     * Set by onAttach and null after onDetach, so any use must check for null, as safeHideProgress
     * does.
     */
    protected ContentActivity mContentActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a ContentActivity.
        mContentActivity = (ContentActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContentActivity = null;
    }

    public boolean onBack() {
        // Default of false; subclasses can override this to report that they handled a back press.
        return false;
    }

    public void safeShowError(RetrofitError error) {
        ErrorType errorType = getError(error);
        safeShowErrorMessage(errorType, error);
    }

    /**
     * Status codes are checked only for HTTP errors, and unlisted statuses stay UNKNOWN: a 500
     * gives UNKNOWN, a 401 gives ACCEESS_DENIED. A NETWORK error gives NO_CONNECTION, and every
     * other kind stays UNKNOWN.
     */
    public static ErrorType getError(RetrofitError error) {
        ErrorType errorType = ErrorType.UNKNOWN;
        if (error.getKind().equals(RetrofitError.Kind.HTTP)) {
            if (error.getResponse().getStatus() == 401) {
                errorType = ErrorType.ACCEESS_DENIED;
            } else if (error.getResponse().getStatus() == 400) {
                errorType = ErrorType.INVALID_FIELDS;
            } else if (error.getResponse().getStatus() == 403) {
                errorType = ErrorType.NOT_CONFIRMED_EMAIL;
            } else if (error.getResponse().getStatus() == 404) {
                errorType = ErrorType.USER_NOT_FOUND;
            }
        }
        if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
            errorType = ErrorType.NO_CONNECTION;
        }
        return errorType;
    }

    /**
     * For UNKNOWN no case matches, so the message stays null and the dialog is built from the
     * throwable instead.
     */
    public static void safeShowErrorMessage(final Activity activity, final ErrorType error, final Throwable throwable) {

        String errorMessage = null;
        switch (error) {
            case NO_CONNECTION:
                errorMessage = activity.getString(R.string.error_no_connection);
                break;
            case ACCEESS_DENIED:
                errorMessage = activity.getString(R.string.error_access_denied);
                break;
            case NOT_CONFIRMED_EMAIL:
                errorMessage = activity.getString(R.string.error_not_confirmed);
                break;
            case INVALID_FIELDS:
                errorMessage = activity.getString(R.string.error_bad_request);
                break;
            case USER_NOT_FOUND:
                errorMessage = activity.getString(R.string.error_not_found);
                break;
        }
        // Copied into a final local so the anonymous Runnable below can capture it.
        final String message = errorMessage;

        // Posted with runOnUiThread because callers may be on a network callback thread, and
        // dialogs must be shown on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (error.equals(ErrorType.UNKNOWN)) {
                    DialogsHelper.showError(activity, throwable, null);
                } else {
                    DialogsHelper.showError(activity, activity.getString(R.string.dialog_error_title), message,
                            activity.getString(android.R.string.ok),
                            ErrorType.ACCEESS_DENIED.equals(error) ? new Runnable() {
                                @Override
                                public void run() {
                                    // Access denied: drop the session and return to a fresh login screen
                                    new LoginHelper(activity).logout();
                                    LoginManager.getInstance().logOut();
                                    Intent intent = new Intent(activity, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // CLEAR_TASK together with NEW_TASK empties the back stack, so
                                    // pressing back cannot return to the content screens.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            } : null);
                }
            }
        });

    }

    /**
     * Does nothing once detached, because the static overload needs a non-null activity.
     */
    public void safeShowErrorMessage(final ErrorType error, final Throwable throwable) {
        if (getActivity() != null) {
            safeShowErrorMessage(getActivity(), error, throwable);
        }
    }

    public void safeHideProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the Runnable because the fragment may detach between
                    // posting and running.
                    if (mContentActivity != null) {
                        mContentActivity.hideProgress();
                    }
                }
            });
        }
    }

}
