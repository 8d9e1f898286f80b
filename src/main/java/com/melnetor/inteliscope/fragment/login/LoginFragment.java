/*
 * Entry screen offering email-and-password login, Facebook login, password reset, registration and
 * a shop link. Email login stores the returned auth token with the flag false.
 * requestAllPermissions then either opens the main activity or asks for the missing runtime
 * permissions. Facebook login fetches the user's email through a Graph request and asks the user
 * service whether that email is registered. A registered email stores the Facebook token with the
 * flag true and opens the main activity; otherwise the user moves to FBRegisterFragment. The reset
 * and register buttons swap in their own fragments on the host.
 */
package com.melnetor.inteliscope.fragment.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.melnetor.inteliscope.ContentFragment;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.network.NetworkProvider;
import com.melnetor.inteliscope.network.remote.data.AuthTokenResponse;
import com.melnetor.inteliscope.network.remote.data.CheckRequest;
import com.melnetor.inteliscope.network.remote.data.CheckResponse;
import com.melnetor.inteliscope.network.remote.data.LoginRequest;
import com.melnetor.inteliscope.util.DialogsHelper;
import com.melnetor.inteliscope.util.LoginHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginFragment extends ContentFragment
{
    /**
     * Read only when the login button is pressed.
     */
    private EditText mLogin;
    private EditText mPassword;

    /**
     * Request code handed to requestPermissions; the permission result callback receives it back
     * so the request can be matched.
     */
    static final int PERMISSION_ALL = 1037;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_login, container, false);

        LoginButton loginButton = (LoginButton) view.findViewById(R.id.login_button);
        // Asking for the email permission is what lets the Graph response below include an email
        // field.
        loginButton.setReadPermissions(Arrays.asList("email"));
        // The callback goes to the host's CallbackManager, so it fires only if the host forwards
        // its activity results to that manager. This registration runs each time the view is
        // created.
        LoginManager.getInstance().registerCallback(mContentActivity.getCallbackManager(), new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(final LoginResult pLoginResult)
            {
                // A result without an access token string ends here with the progress hidden and
                // no request made.
                if (pLoginResult != null && pLoginResult.getAccessToken() != null && pLoginResult.getAccessToken().getToken() != null)
                {
                    // The me request answers asynchronously. Its callback either starts the email
                    // check and returns, leaving progress to that check, or hides the progress
                    // itself.
                    GraphRequest request = GraphRequest.newMeRequest(
                            pLoginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback()
                            {
                                @Override
                                public void onCompleted(final JSONObject pJsonObject, final GraphResponse pGraphResponse)
                                {
                                    if (pJsonObject != null)
                                    {
                                        try
                                        {
                                            // An absent field, e.g. when the user declined the
                                            // email permission, gives null and the message below.
                                            final String email = pJsonObject.has("email") ? pJsonObject.getString("email") : null;
                                            // Both branches return, so the final safeHideProgress
                                            // runs only when the JSON is null or reading it
                                            // throws.
                                            if (email != null)
                                            {
                                                NetworkProvider.getInstance()
                                                               .getUserService()
                                                               .checkEmail(new CheckRequest(email),
                                                                           new Callback<CheckResponse>()
                                                                           {
                                                                               @Override
                                                                               public void success(final CheckResponse pCheckResponse, final Response pResponse)
                                                                               {
                                                                                   // The response is handled on the UI thread, and the
                                                                                   // activity is checked again inside the runnable
                                                                                   // because the fragment can detach between posting
                                                                                   // and running.
                                                                                   if (getActivity() != null)
                                                                                   {
                                                                                       getActivity().runOnUiThread(new Runnable()
                                                                                       {
                                                                                           @Override
                                                                                           public void run()
                                                                                           {
                                                                                               if (getActivity() != null)
                                                                                               {
                                                                                                   safeHideProgress();
                                                                                                   // A registered email logs straight in with the
                                                                                                   // Facebook token, flagged true; an unknown one goes
                                                                                                   // on to FBRegisterFragment, which receives the email
                                                                                                   // and token for sign-up.
                                                                                                   if (pCheckResponse.isRegistered())
                                                                                                   {
                                                                                                       LoginHelper helper = new LoginHelper(getActivity());
                                                                                                       helper.saveToken(pLoginResult.getAccessToken().getToken(), true);
                                                                                                       getActivity().finish();
                                                                                                       LoginHelper.startMainActivity(getActivity());
                                                                                                   } else
                                                                                                   {
                                                                                                       if (mContentActivity != null)
                                                                                                       {
                                                                                                           mContentActivity.startFragment(FBRegisterFragment.create(email, pLoginResult.getAccessToken().getToken()));
                                                                                                       }
                                                                                                   }
                                                                                               }
                                                                                           }
                                                                                       });
                                                                                   }
                                                                               }

                                                                               // A failed check shows the error with a no-op
                                                                               // dismiss action, then still sends the user to
                                                                               // FBRegisterFragment, the same as an unregistered
                                                                               // email.
                                                                               @Override
                                                                               public void failure(final RetrofitError pError)
                                                                               {
                                                                                   DialogsHelper.showError(getActivity(), pError, new Runnable()
                                                                                   {
                                                                                       @Override
                                                                                       public void run()
                                                                                       {

                                                                                       }
                                                                                   });
                                                                                   safeHideProgress();
                                                                                   if (mContentActivity != null)
                                                                                   {
                                                                                       mContentActivity.startFragment(FBRegisterFragment.create(email, pLoginResult.getAccessToken().getToken()));
                                                                                   }
                                                                               }
                                                                           });
                                                return;
                                            } else
                                            {
                                                // Without an email the flow stops here: the dialog's
                                                // action does nothing and no server request is made.
                                                DialogsHelper.showError(getActivity(), "No email", "Email is null from FB", "OK", new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                    }
                                                });
                                                safeHideProgress();
                                                return;
                                            }
                                        } catch (JSONException e)
                                        {
                                            // After the trace, control falls through to hide the
                                            // progress.
                                            e.printStackTrace();
                                        }
                                    }
                                    safeHideProgress();
                                }
                            });
                    Bundle parameters = new Bundle();
                    // The fields parameter limits the me response to these keys; only email is
                    // read above, and it is present only if the permission was granted.
                    parameters.putString("fields", "id,name,link,email");
                    request.setParameters(parameters);
                    request.executeAsync();
                } else
                {
                    safeHideProgress();
                }
            }

            // Cancelling or a Facebook error leaves the screen unchanged.
            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(final FacebookException pE)
            {
            }
        });

        view.findViewById(R.id.btn_buy_now).setOnClickListener(mOnBuyNow);
        view.findViewById(R.id.btn_login).setOnClickListener(mOnLogin);

        view.findViewById(R.id.btn_reset).setOnClickListener(mOnReset);
        view.findViewById(R.id.btn_register).setOnClickListener(mOnRegister);
        mLogin = (EditText) view.findViewById(R.id.edit_email);
        mPassword = (EditText) view.findViewById(R.id.edit_password);

        // Retaining the instance keeps this fragment and its listener fields across host
        // recreation, while onCreateView rebuilds the views.
        setRetainInstance(true);
        return view;
    }

    /**
     * Same behaviour as in FBRegisterFragment: a toast replaces startActivity when no app resolves
     * the link, avoiding ActivityNotFoundException.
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
     * Sends the raw field text with no local checks; empty fields reach the server as empty
     * strings.
     */
    private View.OnClickListener mOnLogin = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Progress is shown before the call; in this listener only the failure path hides it.
            mContentActivity.showProgress();
            NetworkProvider.getInstance()
                           .getUserService()
                           .login(new LoginRequest(mLogin.getText().toString(), mPassword.getText().toString()),
                                  new Callback<AuthTokenResponse>()
                                  {
                                      @Override
                                      public void success(final AuthTokenResponse pAuthTokenResponse, final Response pResponse)
                                      {
                                          // The token is stored before permissions are asked, so
                                          // it stays saved even if the user later denies them.
                                          // requestAllPermissions is reached only while attached,
                                          // which its getContext and getActivity calls need.
                                          if (getActivity() != null)
                                          {
                                              LoginHelper helper = new LoginHelper(getActivity());
                                              helper.saveToken(pAuthTokenResponse.getAuthToken(), false);
                                              requestAllPermissions();
                                          }
                                      }

                                      @Override
                                      public void failure(final RetrofitError pError)
                                      {
                                          // Failure hides progress and shows the error, leaving
                                          // the fields filled for another try.
                                          safeHideProgress();
                                          safeShowError(pError);
                                      }
                                  });
        }
    };

    /**
     * Reset and register only replace the current fragment on the host.
     */
    private View.OnClickListener mOnReset = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mContentActivity.startFragment(new ResetFragment());
        }
    };

    private View.OnClickListener mOnRegister = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mContentActivity.startFragment(new RegisterFragment());
        }
    };

    /**
     * Checks camera, storage write, coarse and fine location, and audio in that order, collecting
     * each one not yet granted. If none is missing the main activity starts at once; otherwise
     * only the request is made. For example, with camera and audio granted the array holds
     * storage, coarse and fine location, and the main activity is not started from here.
     */
    public void requestAllPermissions()
    {
        List<String> requestedPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            requestedPermissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            requestedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            requestedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            requestedPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (requestedPermissions.isEmpty())
        {
            LoginHelper.startMainActivity(getActivity());
        } else
        {
            ActivityCompat.requestPermissions(getActivity(), requestedPermissions.toArray(new String[0]), PERMISSION_ALL);
        }
    }
}
