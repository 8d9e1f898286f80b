/*
 * Takes a reset code and a new password and sends them through the user service's changePassword
 * call. On success the returned auth token is saved, the current activity is finished and the main
 * activity is started, so the user ends up logged in without going back through the login form. It
 * is normally reached from ResetFragment after a reset request succeeds, and back returns to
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
import com.melnetor.inteliscope.network.remote.data.AuthTokenResponse;
import com.melnetor.inteliscope.network.remote.data.NewPasswordRequest;
import com.melnetor.inteliscope.util.LoginHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UpdatePasswordFragment extends ContentFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_update_password, container, false);
        mCode = (EditText) view.findViewById(R.id.edit_code);
        mPassword = (EditText) view.findViewById(R.id.edit_password);
        view.findViewById(R.id.btn_change).setOnClickListener(mOnChangePassword);
        return view;
    }

    @Override
    public boolean onBack() {
        mContentActivity.startFragment(new LoginFragment());
        return true;
    }

    private EditText mCode, mPassword;

    private View.OnClickListener mOnChangePassword = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the progress display is guarded; the request below is sent even when the host
            // activity reference is null.
            if (mContentActivity != null) {
                mContentActivity.showProgress();
            }
            // No local validation is done, so empty code or password strings are sent as they are
            // and any rejection arrives through failure.
            NetworkProvider.getInstance().getUserService().changePassword(new NewPasswordRequest(mCode.getText().toString(), mPassword.getText().toString()), new Callback<AuthTokenResponse>() {
                @Override
                public void success(AuthTokenResponse authTokenResponse, Response response) {
                    // Skipping this block when detached means the token is not stored and no
                    // navigation happens.
                    if (getActivity() != null) {
                        LoginHelper helper = new LoginHelper(getActivity());
                        helper.saveToken(authTokenResponse.getAuthToken(), false);
                        // finish is called before startMainActivity, yet getActivity still returns
                        // the finishing activity, which is then used to launch the main screen.
                        getActivity().finish();
                        LoginHelper.startMainActivity(getActivity());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    safeHideProgress();
                    safeShowError(error);
                }
            });
        }
    };

}
