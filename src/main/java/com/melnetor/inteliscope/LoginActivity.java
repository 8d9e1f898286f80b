package com.melnetor.inteliscope;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import com.facebook.CallbackManager;
import com.melnetor.inteliscope.fragment.login.LoginFragment;
import com.melnetor.inteliscope.util.LoginHelper;

/**
 * Launcher. Hosts the login fragments one at a time in a single container, starting with
 * LoginFragment. The fragments navigate themselves: each startFragment replaces the shown one, and
 * their onBack goes back to LoginFragment, so no back stack is kept.
 */
public class LoginActivity extends BaseActivity implements ContentActivity {

    /**
     * Request code LoginFragment and RegisterFragment ask the permissions with once a token is
     * saved.
     */
    private static final int PERMISSION_ALL = 1037;

    private CallbackManager mCallbackManager;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mProgress = findViewById(R.id.login_progress);
        mCallbackManager = CallbackManager.Factory.create();

        // After a recreation the fragment manager has restored the shown fragment.
        if (savedInstanceState == null) {
            startFragment(new LoginFragment());
        }
    }

    @Override
    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    @Override
    public void startFragment(ContentFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.login_container, fragment)
                .commit();
        // A fragment that moves on after a request (ResetFragment) leaves the progress shown.
        hideProgress();
    }

    @Override
    public void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login answers here; its callback is registered by LoginFragment.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.login_container);
        if (fragment instanceof ContentFragment && ((ContentFragment) fragment).onBack()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The permissions are asked once the user is signed in. Whatever was granted, the main screen
     * opens next; it asks again for what it still lacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_ALL) {
            hideProgress();
            LoginHelper.startMainActivity(this);
            finish();
        }
    }
}
