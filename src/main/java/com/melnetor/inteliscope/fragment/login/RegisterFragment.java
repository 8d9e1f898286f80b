/*
 * Shows the sign-up form and sends the entered details plus the chosen product to the user
 * service's registerNewUser call. On success it stores the returned auth token through
 * LoginHelper, then requestAllPermissions either opens the main activity or asks for whatever
 * runtime permissions are still missing. onCreateView must run before any click listener fires,
 * because it fills the EditText and TextView fields those listeners read. mCurrentType is shared
 * state: it indexes the products string array both for the label and for the selection dialog. On
 * failure, the base-class helpers hide the progress and show the error.
 */
package com.melnetor.inteliscope.fragment.login;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.inteliscope.ContentFragment;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.network.NetworkProvider;
import com.melnetor.inteliscope.network.remote.data.AuthTokenResponse;
import com.melnetor.inteliscope.network.remote.data.UserDataRequest;
import com.melnetor.inteliscope.util.DialogsHelper;
import com.melnetor.inteliscope.util.LoginHelper;
import com.melnetor.inteliscope.util.TextInputCheck;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class RegisterFragment extends ContentFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every click target is wired here, so the listeners below can assume the view fields are
        // already set.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_register, container, false);
        view.findViewById(R.id.btn_buy_now).setOnClickListener(mOnBuyNow);
        mEmail = (EditText) view.findViewById(R.id.edit_email);
        mPassword = (EditText) view.findViewById(R.id.edit_password);
        mName = (EditText) view.findViewById(R.id.edit_name);
        mType = (EditText) view.findViewById(R.id.edit_type);
        mProduct = (TextView) view.findViewById(R.id.select_product);
        // mCurrentType starts at 0, so a fresh form shows the first entry of the products array
        // until the user picks another.
        mProduct.setText(getResources().getStringArray(R.array.products)[mCurrentType]);
        view.findViewById(R.id.select_product).setOnClickListener(mOnSelectProduct);
        view.findViewById(R.id.btn_register).setOnClickListener(onRegister);
        return view;
    }

    @Override
    public boolean onBack() {
        mContentActivity.startFragment(new LoginFragment());
        return true;
    }

    private EditText mEmail, mPassword, mName, mType;
    private TextView mProduct;
    /**
     * Index into R.array.products; it stays in range only because the selection dialog offers
     * exactly that array's indices as keys.
     */
    private int mCurrentType = 0;

    private View.OnClickListener mOnSelectProduct = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener can fire after the fragment is detached, and the resource and dialog
            // calls below need an attached activity.
            if (getActivity() != null) {
                // A LinkedHashMap keeps insertion order, so the dialog lists products in array
                // order; a three-item array yields keys 0, 1 and 2 mapped to their names.
                Map<Integer, String> values = new LinkedHashMap<>();
                for (int i = 0; i < getResources().getStringArray(R.array.products).length; i++) {
                    values.put(i, getResources().getStringArray(R.array.products)[i]);
                }
                DialogsHelper.showSelect(getActivity(), getString(R.string.dialog_select_product_title), values, mCurrentType, new DialogsHelper.OnSelect<Integer>() {
                    @Override
                    public void onSelect(Integer value) {
                        // The chosen key becomes the new index, and the label is refreshed from
                        // the same array so the two stay in step.
                        mCurrentType = value;
                        mProduct.setText(getResources().getStringArray(R.array.products)[mCurrentType]);
                    }
                });
            }
        }
    };

    private View.OnClickListener mOnBuyNow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://scopes-shop.example"));
                // resolveActivity returns null when no installed app handles ACTION_VIEW for this
                // URI, and startActivity would throw in that case, so the toast is shown instead.
                if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(i);
                } else {
                    Toast.makeText(getActivity(), "No application can handle the link", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private View.OnClickListener onRegister = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each check is negated and joined with &&, so the request is sent only when all four
            // calls return false; short-circuiting means checks after the first one that returns
            // true are not run.
            if (!TextInputCheck.checkEmail(getContext(), mEmail.getText().toString(), "Email") &&
                !TextInputCheck.checkNotEmpty(getContext(), mName.getText().toString(), "Name") &&
                !TextInputCheck.checkNotEmpty(getContext(), mPassword.getText().toString(), "Password") &&
                !TextInputCheck.checkNotEmpty(getContext(), mType.getText().toString(), "Type of shooter")) {
                // The product sent is the label text shown in mProduct, not the mCurrentType
                // index.
                mContentActivity.showProgress();
                NetworkProvider.getInstance().getUserService().registerNewUser(new UserDataRequest(mEmail.getText().toString(), mName.getText().toString(), mPassword.getText().toString(), mType.getText().toString(), mProduct.getText().toString()), new Callback<AuthTokenResponse>() {
                    @Override
                    public void success(AuthTokenResponse authTokenResponse, Response response) {
                        // The callback can arrive after the fragment has left its activity; with
                        // no activity, the token is neither saved nor are permissions requested.
                        if (getActivity() != null) {
                            LoginHelper helper = new LoginHelper(getActivity());
                            helper.saveToken(authTokenResponse.getAuthToken(), false);
                            // Progress is not hidden on this path; the flow continues either into
                            // the main activity or into the permission prompt.
                            requestAllPermissions();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Both calls go through the base class so that they can run even if the
                        // fragment was detached while the request was in flight.
                        safeHideProgress();
                        safeShowError(error);
                    }
                });
            }
        }
    };

    /**
     * Request code passed to requestPermissions; the result comes back to the activity's
     * onRequestPermissionsResult carrying this value.
     */
    static final int PERMISSION_ALL = 1037;

    /**
     * Checks five permissions one by one and collects only those not yet granted, so
     * already-granted ones are never asked for again.
     */
    public void requestAllPermissions() {
        List<String> requestedPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        // With nothing missing, there is no permission callback to wait for, so the main activity
        // is started directly.
        if (requestedPermissions.isEmpty()) {
            LoginHelper.startMainActivity(getActivity());
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    requestedPermissions.toArray(new String[0]),
                    PERMISSION_ALL);
        }
    }
}
