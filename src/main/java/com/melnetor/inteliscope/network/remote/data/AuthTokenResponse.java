/*
 * Gson target for replies whose auth_token field fills mAuthToken.
 */
package com.melnetor.inteliscope.network.remote.data;

import com.google.gson.annotations.SerializedName;

public class AuthTokenResponse {
	@SerializedName("auth_token")
	private String mAuthToken;
	
	public String getAuthToken(){
		return mAuthToken;
	}
}
