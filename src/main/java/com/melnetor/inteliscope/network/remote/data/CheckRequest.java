/*
 * Body for /user/check, where Gson writes mEmail as the email field.
 */
package com.melnetor.inteliscope.network.remote.data;

import com.google.gson.annotations.SerializedName;

public class CheckRequest {
	@SerializedName("email")
	private String mEmail;
	
	public CheckRequest(String email){
		mEmail = email;
	}
}
