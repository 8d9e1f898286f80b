/*
 * Completes sign-up for a Facebook user whose email the server does not yet know. create stores
 * the email and Facebook access token as arguments and onCreate copies them into fields, so the
 * fragment is meant to be built through create. The form takes a name, a shooter type and a
 * product chosen from the products array. Registering sends these with the email to the user
 * service; on success it saves the Facebook token and opens the main activity. Going back returns
 * to LoginFragment and logs out of Facebook.
 */
package com.melnetor.inteliscope.fragment.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.melnetor.inteliscope.ContentFragment;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.network.NetworkProvider;
import com.melnetor.inteliscope.network.remote.data.AuthTokenResponse;
import com.melnetor.inteliscope.network.remote.data.UserDataRequest;
import com.melnetor.inteliscope.util.DialogsHelper;
import com.melnetor.inteliscope.util.LoginHelper;
import com.melnetor.inteliscope.util.TextInputCheck;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FBRegisterFragment extends ContentFragment
{
    private EditText mName;
    private EditText mType;
    private TextView mProduct;

    /**
     * Index into the products array; starting at 0 means the first product is shown and sent if
     * the user never opens the picker.
     */
    private int mCurrentType = 0;

    /**
     * Copied from the arguments in onCreate; both are null if the fragment was made without
     * create.
     */
    private String mEmail;
    private String mToken;

    private static final String KEY_EMAIL = "email";
    private static final String KEY_TOKEN = "token";

    public static FBRegisterFragment create(final String email, final String token)
    {
        FBRegisterFragment fragment = new FBRegisterFragment();
        Bundle args = new Bundle();
        args.putString(KEY_EMAIL, email);
        args.putString(KEY_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mEmail = getArguments().getString(KEY_EMAIL, null);
        mToken = getArguments().getString(KEY_TOKEN, null);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_register_using_fb, container, false);

        view.findViewById(R.id.btn_buy_now).setOnClickListener(mOnBuyNow);
        mName = (EditText) view.findViewById(R.id.edit_name);
        mType = (EditText) view.findViewById(R.id.edit_type);
        mProduct = (TextView) view.findViewById(R.id.select_product);
        // Shows the default product, so the register request carries a product name without the
        // picker being opened.
        mProduct.setText(getResources().getStringArray(R.array.products)[mCurrentType]);
        view.findViewById(R.id.select_product).setOnClickListener(mOnSelectProduct);
        view.findViewById(R.id.btn_register).setOnClickListener(onRegister);

        return view;
    }

    /**
     * Builds an index-to-name map in array order; the chosen index becomes mCurrentType and its
     * name replaces the label, e.g. choosing the second product sets 1.
     */
    private View.OnClickListener mOnSelectProduct = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (getActivity() != null)
            {
                Map<Integer, String> values = new LinkedHashMap<>();
                for (int i = 0; i < getResources().getStringArray(R.array.products).length; i++)
                {
                    values.put(i, getResources().getStringArray(R.array.products)[i]);
                }
                DialogsHelper.showSelect(getActivity(), getString(R.string.dialog_select_product_title), values, mCurrentType, new DialogsHelper.OnSelect<Integer>()
                {
                    @Override
                    public void onSelect(Integer value)
                    {
                        mCurrentType = value;
                        mProduct.setText(getResources().getStringArray(R.array.products)[mCurrentType]);
                    }
                });
            }
        }
    };

    /**
     * Opens the shop page only if some app can handle it, since startActivity would otherwise
     * throw ActivityNotFoundException; a toast is shown instead.
     */
    private View.OnClickListener mOnBuyNow = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (getActivity() != null)
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example"));
                if (i.resolveActivity(getActivity().getPackageManager()) != null)
                {
                    startActivity(i);
                } else
                {
                    Toast.makeText(getActivity(), "No application can handle the link", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Ending the Facebook session means LoginFragment's button starts a new login rather than
     * reusing this account's token.
     */
    @Override
    public boolean onBack()
    {
        mContentActivity.startFragment(new LoginFragment());
        LoginManager.getInstance().logOut();
        return true;
    }

    private View.OnClickListener onRegister = new View.OnClickListener()
    {
        @Override
        public void onClick(View pV)
        {
            // Proceeds only when both checkNotEmpty calls return false; the second check is
            // skipped if the first returns true.
            if (!TextInputCheck.checkNotEmpty(getContext(), mName.getText().toString(), "Name") && !TextInputCheck.checkNotEmpty(getContext(), mType.getText().toString(), "Type of shooter"))
            {
                mContentActivity.showProgress();
                // The third field is a random six-character string: the UUID's dashes are removed
                // and the first six hex digits kept, e.g. 1b4e28ba-2fa1-... gives 1b4e28. The
                // product is sent as its displayed name, not its index.
                NetworkProvider.getInstance()
                               .getUserService()
                               .registerNewUser(new UserDataRequest(mEmail,
                                                                    mName.getText().toString(),
                                                                    UUID.randomUUID().toString().replace("-", "").substring(0, 6),
                                                                    mType.getText().toString(),
                                                                    mProduct.getText().toString()),
                                                new Callback<AuthTokenResponse>()
                                                {
                                                    @Override
                                                    public void success(final AuthTokenResponse pAuthTokenResponse, final Response pResponse)
                                                    {
                                                        // The response body is not read. The Facebook token
                                                        // from create is stored, flagged true as in
                                                        // LoginFragment's Facebook path, then the activity
                                                        // is finished and the main activity started.
                                                        // Progress is left showing since the activity
                                                        // closes.
                                                        if (getActivity() != null)
                                                        {
                                                            LoginHelper helper = new LoginHelper(getActivity());
                                                            helper.saveToken(mToken, true);
                                                            getActivity().finish();
                                                            LoginHelper.startMainActivity(getActivity());
                                                        }
                                                    }

                                                    @Override
                                                    public void failure(final RetrofitError pError)
                                                    {
                                                        // On failure the form stays open so the user can
                                                        // retry.
                                                        safeHideProgress();
                                                        safeShowError(pError);
                                                    }
                                                });
            }
        }
    };
}
