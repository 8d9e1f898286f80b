/*
 * Starts the launcher under Robolectric, checks that the running application is
 * InteliscopeApplication, and checks that the login form's two fields and two buttons are visible.
 */
package com.melnetor.inteliscope;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherShowsLoginScreenUnderTheRealApplication() {
        assertTrue(app() instanceof InteliscopeApplication);
        // setup runs the activity through create, start, resume and visible before the views are
        // looked up.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int id : new int[] {R.id.edit_email, R.id.edit_password, R.id.btn_login, R.id.btn_register}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }
}
