// Stand-in for the Facebook SDK's FacebookException. Not the real Facebook SDK: a small sign-in
// stand-in written for this app.
package com.facebook;

public class FacebookException extends RuntimeException
{
    public FacebookException(String message)
    {
        super(message);
    }
}
