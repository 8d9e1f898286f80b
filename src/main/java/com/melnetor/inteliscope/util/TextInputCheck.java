/*
 * Validates form text fields and shows an error dialog through DialogsHelper when a value is
 * rejected. checkEmail first runs checkNotEmpty, so an empty email gets the "can't be empty"
 * dialog and not the format one.
 */
package com.melnetor.inteliscope.util;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Input checks; each shows an error dialog and returns true when the value is invalid.

public class TextInputCheck {

    static Pattern pattern = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");

    public static boolean checkEmail( Context context, String field, String name ) {
        if ( checkNotEmpty( context, field, name ) ) {
            return true;
        } else {

            Matcher mat = pattern.matcher( field );
            if ( mat.matches() ) {
                return false;
            } else {
                // The empty Runnable means closing the dialog triggers no further action.
                DialogsHelper.showError(context, "Wrong email value", "Please enter correct email value", "OK", new Runnable() {
                            @Override
                            public void run() {}
                        }
                );
                return true;
            }
        }
    }

    public static boolean checkNotEmpty( Context context, String field, String name ) {
        // A null value or one with only whitespace counts as empty. The caller-supplied name is
        // inserted into the message.
        if ( field == null || field.trim().length() == 0 ) {
            DialogsHelper.showError(context, "Field can't be empty", "Please fill in " + name + " field", "OK", new Runnable() {
                        @Override
                        public void run() {}
                    }
            );
            return true;
        } else {
            return false;
        }
    }
}
