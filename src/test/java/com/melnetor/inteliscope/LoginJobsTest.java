/*
 * Drives LoginActivity through its login, register, reset, Facebook and shop-link flows against
 * BackendStub, whose accounts each test seeds through backend. Each flow starts from launch(),
 * which builds a new activity into mActivity, and click drains the main looper after each tap.
 * Results are read in three places: the token stored by LoginHelper, the intents the activity
 * started (taken one at a time through nextStarted()), and the fragment in the login container.
 * Flows that log in stop at a permission request, which must be answered before MainActivity
 * opens.
 */
package com.melnetor.inteliscope;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.melnetor.inteliscope.fragment.login.FBRegisterFragment;
import com.melnetor.inteliscope.fragment.login.LoginFragment;
import com.melnetor.inteliscope.fragment.login.RegisterFragment;
import com.melnetor.inteliscope.fragment.login.ResetFragment;
import com.melnetor.inteliscope.fragment.login.UpdatePasswordFragment;
import com.melnetor.inteliscope.util.LoginHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.server.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screens from the launcher to the main screen, against the backend stand-in. */
public class LoginJobsTest extends AppTestBase {

    private static final String EMAIL = "ann@example.com";
    /**
     * The toast text expected when no installed activity can open a shop link.
     */
    private static final String NO_APP = "No application can handle the link";

    private LoginActivity mActivity;

    @Test
    public void passwordLoginSavesTokenAsksPermissionsThenOpensMain() {
        backend.addAccount(EMAIL, "Ann", "secret", "Hunter", "Other");
        logIn(EMAIL, "secret");
        assertFalse(new LoginHelper(app()).isFacebookLogin());
        answerPermissionsAndExpectMain();
    }

    @Test
    public void loginErrorsShowTheirDialogs() {
        backend.addAccount(EMAIL, "Ann", "secret", "Hunter", "Other");
        launch();
        type(R.id.edit_email, EMAIL);
        type(R.id.edit_password, "wrong");
        click(R.id.btn_login);
        // A wrong password leads to the access-denied dialog; no token is stored and the progress
        // view is hidden again.
        waitForDialog(R.string.error_access_denied);
        assertNull(new LoginHelper(app()).getLastToken());
        assertEquals(View.GONE, mActivity.findViewById(R.id.login_progress).getVisibility());
        // Its OK drops the session and opens a fresh login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());

        // With BackendStub stopped, correct credentials end in the no-connection dialog and still
        // store no token.
        BackendStub.stop();
        launch();
        type(R.id.edit_email, EMAIL);
        type(R.id.edit_password, "secret");
        click(R.id.btn_login);
        waitForDialog(R.string.error_no_connection);
        assertNull(new LoginHelper(app()).getLastToken());
    }

    @Test
    public void registerCreatesTheAccountWithThePickedProduct() {
        launch();
        click(R.id.btn_register);
        fillRegister(EMAIL, "Ann", "secret", "Hunter");
        click(R.id.select_product);
        // The product picker is a dialog; item 2 is picked, and the field then shows the third
        // entry of the products array, which must reach the stored account.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        String product = app().getResources().getStringArray(R.array.products)[2];
        assertEquals(product, ((TextView) mActivity.findViewById(R.id.select_product)).getText().toString());
        click(R.id.btn_register);
        // Registering also logs in: the account holds the form's values, a token is stored, and
        // the flow stops at the permission request just as a password login does.
        waitForPermissionRequest();
        BackendStub.Account account = backend.account(EMAIL);
        assertEquals(Arrays.asList("Ann", "secret", "Hunter", product),
                Arrays.asList(account.name, account.password, account.type, account.product));
        assertNotNull(new LoginHelper(app()).getLastToken());
        assertFalse(new LoginHelper(app()).isFacebookLogin());
        answerPermissionsAndExpectMain();
    }

    @Test
    public void registerFormChecksStopTheRequest() {
        launch();
        click(R.id.btn_register);
        // Each submit breaks exactly one rule, and a name of a single space counts as empty; none
        // of the submits leaves progress showing or creates the account.
        assertEquals("Wrong email value: Please enter correct email value", submitRegister("ann@example", "Ann", "pw", "Hunter"));
        assertEquals("Field can't be empty: Please fill in Name field", submitRegister(EMAIL, " ", "pw", "Hunter"));
        assertEquals("Field can't be empty: Please fill in Password field", submitRegister(EMAIL, "Ann", "", "Hunter"));
        assertEquals("Field can't be empty: Please fill in Type of shooter field", submitRegister(EMAIL, "Ann", "pw", ""));
        assertEquals(View.GONE, mActivity.findViewById(R.id.login_progress).getVisibility());
        assertNull(backend.account(EMAIL));
    }

    @Test
    public void resetPasswordWithTheMailedCodeThenTheNewPasswordLogsIn() {
        backend.addAccount(EMAIL, "Ann", "old-secret", "Hunter", "Other");
        launch();
        click(R.id.btn_reset);
        assertTrue(shown() instanceof ResetFragment);
        type(R.id.edit_email, EMAIL);
        click(R.id.btn_reset);
        // Sending the reset swaps in the code form once the backend answers.
        idleUntil("code form", () -> shown() instanceof UpdatePasswordFragment);
        assertEquals(View.GONE, mActivity.findViewById(R.id.login_progress).getVisibility());

        type(R.id.edit_code, "wrong");
        type(R.id.edit_password, "new-secret");
        click(R.id.btn_change);
        // A wrong code is a bad request. The code BackendStub recorded for this email then sets
        // the new password, and the first started intent is MainActivity.
        waitForDialog(R.string.error_bad_request);
        type(R.id.edit_code, backend.lastCodeFor(EMAIL));
        click(R.id.btn_change);
        idleUntil("main screen", () -> mActivity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(new LoginHelper(app()).isFacebookLogin());

        // After logout, a fresh password login with the new password runs the whole flow again.
        new LoginHelper(app()).logout();
        logIn(EMAIL, "new-secret");
    }

    @Test
    public void facebookLoginOfAKnownEmailOpensMainWithAFacebookToken() {
        backend.addAccount(EMAIL, "Ann", "secret", "Hunter", "Other");
        // The Facebook login reports this email, which BackendStub already knows, so the login
        // goes straight to MainActivity and the Facebook access token is stored as the last token.
        LoginManager.setDeviceAccount(app(), EMAIL);
        launch();
        click(R.id.login_button);
        idleUntil("main screen", () -> mActivity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        LoginHelper helper = new LoginHelper(app());
        assertTrue(helper.isFacebookLogin());
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), helper.getLastToken());
    }

    @Test
    public void facebookLoginOfAnUnknownEmailRegistersIt() {
        LoginManager.setDeviceAccount(app(), EMAIL);
        launch();
        click(R.id.login_button);
        // An email that BackendStub does not know leads to the Facebook registration form instead.
        idleUntil("Facebook registration", () -> shown() instanceof FBRegisterFragment);
        // Back logs out of Facebook and returns to the login form.
        mActivity.onBackPressed();
        idle();
        assertTrue(shown() instanceof LoginFragment);
        assertNull(AccessToken.getCurrentAccessToken());

        // The second attempt completes the form, and the account is created with the typed name.
        click(R.id.login_button);
        idleUntil("Facebook registration", () -> shown() instanceof FBRegisterFragment);
        type(R.id.edit_name, "Ann");
        type(R.id.edit_type, "Hunter");
        click(R.id.btn_register);
        idleUntil("main screen", () -> mActivity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Ann", backend.account(EMAIL).name);
        LoginHelper helper = new LoginHelper(app());
        assertTrue(helper.isFacebookLogin());
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), helper.getLastToken());
    }

    @Test
    public void shopLinksOpenWithABrowserElseToast() {
        launch();
        // Without a browser, the login form's shop button shows the NO_APP toast and starts
        // nothing, and the splash screen's button adds a second toast.
        click(R.id.btn_buy_now);
        assertEquals(NO_APP, ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.get_one).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Once an activity handles http views, each of the three buttons opens its own link and no
        // further toast appears; the register form has a shop button of its own.
        installBrowser();
        click(R.id.btn_buy_now);
        assertView("http://www.shop.example", nextStarted());
        click(R.id.btn_register);
        click(R.id.btn_buy_now);
        assertView("http://scopes-shop.example", nextStarted());
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.get_one).performClick();
        assertView("http://rifle-optics.example", shadowOf(splash).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private void launch() {
        // Each call replaces mActivity, so the helpers act on the newest login screen.
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Ends once the permission request is made and a token is stored; the caller answers the
     * request.
     */
    private void logIn(String email, String password) {
        launch();
        type(R.id.edit_email, email);
        type(R.id.edit_password, password);
        click(R.id.btn_login);
        waitForPermissionRequest();
        assertNotNull(new LoginHelper(app()).getLastToken());
    }

    private void waitForPermissionRequest() {
        // Robolectric records the permission request both as the last requested permissions and as
        // a started intent with ACTION_REQUEST_PERMISSIONS. That intent must be the only one
        // started, which shows MainActivity has not opened yet.
        idleUntil("permission request", () -> shadowOf(mActivity).getLastRequestedPermission() != null);
        assertEquals(1037, shadowOf(mActivity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        assertNull(nextStarted());
    }

    private void answerPermissionsAndExpectMain() {
        // Grants every requested permission at once; that result alone opens MainActivity and
        // finishes the login screen.
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    /**
     * Returns the latest dialog as its title, a colon and its message, read right after the tap
     * with no wait.
     */
    private String submitRegister(String email, String name, String password, String shooterType) {
        fillRegister(email, name, password, shooterType);
        click(R.id.btn_register);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    private void fillRegister(String email, String name, String password, String shooterType) {
        type(R.id.edit_email, email);
        type(R.id.edit_name, name);
        type(R.id.edit_password, password);
        type(R.id.edit_type, shooterType);
    }

    /**
     * Waits until the latest dialog's message, compared as text, equals the given string resource.
     */
    private void waitForDialog(int message) {
        String expected = app().getString(message);
        idleUntil(expected, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** A browser app on the device: an activity that views http links. */
    private static void installBrowser() {
        // Registering this activity with an http VIEW filter in the default category lets the
        // app's link intents resolve.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        packageManager.addIntentFilterForActivity(browser, filter);
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private Intent nextStarted() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private Fragment shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.login_container);
    }

    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    /**
     * Drains the main looper after each tap, so posted work and dialogs are in place before the
     * next step.
     */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
