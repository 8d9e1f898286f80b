// Stand-in for the Facebook SDK's LoginButton. Not the real Facebook SDK: a plain Button that
// starts a login of the sign-in stand-in (see com.facebook.login.LoginManager) when clicked.
package com.facebook.login.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A click logs in with the read permissions set by {@link #setReadPermissions}; the outcome
 * reaches the callback registered with LoginManager.registerCallback.
 */
public class LoginButton extends Button
{
    private static final String DEFAULT_TEXT = "Log in with Facebook";

    private List<String> mReadPermissions = new ArrayList<>();

    public LoginButton(Context context)
    {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if (TextUtils.isEmpty(getText()))
        {
            setText(DEFAULT_TEXT);
        }
    }

    public void setReadPermissions(List<String> permissions)
    {
        mReadPermissions = new ArrayList<>(permissions);
    }

    @Override
    public boolean performClick()
    {
        LoginManager.getInstance().logInWithReadPermissions(getContext(), mReadPermissions);
        return super.performClick();
    }
}
