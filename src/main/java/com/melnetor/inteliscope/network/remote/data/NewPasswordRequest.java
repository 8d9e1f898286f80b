/*
 * Body for /user/change-password. It pairs the verification_code with the new password, and both
 * are fixed in the constructor.
 */
package com.melnetor.inteliscope.network.remote.data;

import com.google.gson.annotations.SerializedName;

public class NewPasswordRequest {
	@SerializedName("verification_code")
	private String mVerificationCode;
	
	@SerializedName("password")
	private String mPassword;
	
	public NewPasswordRequest(String verificationCode, String password){
		mVerificationCode = verificationCode;
		mPassword = password;
	}
}
