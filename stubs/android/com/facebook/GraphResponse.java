// Stand-in for the Facebook SDK's GraphResponse. Not the real Facebook SDK: a small sign-in
// stand-in written for this app.
package com.facebook;

/**
 * Handed to {@link GraphRequest.GraphJSONObjectCallback} next to the answer; the app reads only
 * the answer, so this stand-in carries nothing else.
 */
public final class GraphResponse
{
    GraphResponse()
    {
    }
}
