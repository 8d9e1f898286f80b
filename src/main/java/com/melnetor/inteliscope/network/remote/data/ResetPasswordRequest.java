/*
 * Body for /user/reset-password, where Gson sends mEmail as the email field.
 */
package com.melnetor.inteliscope.network.remote.data;

import com.google.gson.annotations.SerializedName;

public class ResetPasswordRequest {
	@SerializedName("email")
	private String mEmail;
	
	public ResetPasswordRequest(String email){
		mEmail = email;
	}
}
