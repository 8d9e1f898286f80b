package com.melnetor.inteliscope.network.remote.data;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the login call: the email and password as typed.
 */
public class LoginRequest {
	@SerializedName("email")
	private String mEmail;

	@SerializedName("password")
	private String mPassword;

	public LoginRequest(String email, String password){
		mEmail = email;
		mPassword = password;
	}
}
