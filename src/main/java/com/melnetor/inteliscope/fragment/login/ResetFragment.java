/*
 * Lets the user request a password reset for an email address through the user service's
 * resetPassword call. A successful reply moves to UpdatePasswordFragment, where the received code
 * is entered. A failure hides the progress and shows the error, and the back action returns to
 * LoginFragment.
 */
package com.melnetor.inteliscope.fragment.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melnetor.inteliscope.ContentFragment;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.network.NetworkProvider;
import com.melnetor.inteliscope.network.remote.data.ResetPasswordRequest;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResetFragment extends ContentFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_reset, container, false);
        mEmail = (EditText) view.findViewById(R.id.edit_email);
        view.findViewById(R.id.btn_reset).setOnClickListener(mOnReset);
        return view;
    }

    @Override
    public boolean onBack() {
        // Returning true tells the caller that back was handled here by swapping in the login
        // screen.
        mContentActivity.startFragment(new LoginFragment());
        return true;
    }

    private EditText mEmail;

    private View.OnClickListener mOnReset = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the register form, the email is sent without any local format check; the
            // server's reply decides success.
            if (getActivity() != null) {
                mContentActivity.showProgress();
                // The reply carries no body, so only the success-or-failure outcome drives
                // navigation.
                NetworkProvider.getInstance().getUserService().resetPassword(new ResetPasswordRequest(mEmail.getText().toString()), new Callback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                        // The callback may run after the fragment is detached, so navigation is
                        // skipped when the host activity reference is gone.
                        if (mContentActivity != null) {
                            mContentActivity.startFragment(new UpdatePasswordFragment());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        safeHideProgress();
                        safeShowError(error);
                    }
                });
            }
        }
    };

}
