/*
 * Checks two rules the login flows rest on, calling them directly with a LoginActivity as context.
 * ContentFragment.getError maps a RetrofitError to an ErrorType, and safeShowErrorMessage turns
 * that type into a dialog whose message each case compares with the expected string.
 * TextInputCheck.checkEmail returns true when it rejects the value and shows a dialog, and false
 * when it accepts it.
 */
package com.melnetor.inteliscope;

import android.app.AlertDialog;
import android.os.Looper;

import com.melnetor.inteliscope.util.TextInputCheck;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the login jobs rest on: backend errors to messages, and the email check. */
public class LoginRulesTest extends AppTestBase {

    private static final String URL = "http://backend.example:8080/inteliscope/user/login";

    @Test
    public void backendErrorsMapToTheirMessages() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Statuses 400, 401, 403 and 404 and a network failure each get a fixed string resource;
        // anything else falls back to the error's own message.
        Object[][] cases = {
                {http(400), ErrorType.INVALID_FIELDS, activity.getString(R.string.error_bad_request)},
                {http(401), ErrorType.ACCEESS_DENIED, activity.getString(R.string.error_access_denied)},
                {http(403), ErrorType.NOT_CONFIRMED_EMAIL, activity.getString(R.string.error_not_confirmed)},
                {http(404), ErrorType.USER_NOT_FOUND, activity.getString(R.string.error_not_found)},
                {RetrofitError.networkError(URL, new IOException("Connection refused")), ErrorType.NO_CONNECTION,
                        activity.getString(R.string.error_no_connection)},
                // Anything else shows the error's own text.
                {http(500), ErrorType.UNKNOWN, "500 Server Error"},
                {RetrofitError.unexpectedError(URL, new IllegalStateException("broken reply")), ErrorType.UNKNOWN,
                        "broken reply"},
        };
        for (Object[] c : cases) {
            RetrofitError error = (RetrofitError) c[0];
            ErrorType type = ContentFragment.getError(error);
            assertEquals(c[1], type);
            ContentFragment.safeShowErrorMessage(activity, type, error);
            // Draining the main looper after each call makes the latest dialog this case's dialog.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[2], String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        }
    }

    @Test
    public void emailRuleAcceptsOnlyAPlainAddress() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Accepted addresses show no dialog at all.
        for (String good : new String[] {"ann@example.com", "ann.lee+scope@mail.example.info", "A_1%b-c@x-y.co"}) {
            assertEquals(good, false, TextInputCheck.checkEmail(activity, good, "Email"));
        }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // Rejected in order: no dot in the domain, no @, a six-letter top level, a leading space,
        // a space in the domain, a digit in the top level, and an empty part before the @.
        String[] bad = {"ann@example", "ann.example.com", "ann@example.museum", " ann@example.com", "ann@exa mple.com",
                "ann@example.c0m", "@example.com"};
        for (String value : bad) {
            // Reset for each value so the title read belongs to this value's dialog.
            ShadowAlertDialog.reset();
            assertEquals(value, true, TextInputCheck.checkEmail(activity, value, "Email"));
            assertEquals(value, "Wrong email value", title());
        }
        ShadowAlertDialog.reset();
        // A value of only blanks counts as empty rather than as a wrong address, and the message
        // names the field.
        assertEquals(true, TextInputCheck.checkEmail(activity, "  ", "Email"));
        assertEquals("Field can't be empty", title());
        assertEquals("Please fill in Email field", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * Builds an HTTP error with no body. Only status 500 carries a reason, so the unknown case
     * reads 500 Server Error, while the mapped statuses take their text from resources.
     */
    private static RetrofitError http(int status) {
        Response response = new Response(URL, status, status == 500 ? "Server Error" : "", Collections.<Header>emptyList(), null);
        return RetrofitError.httpError(URL, response, null, null);
    }
}
