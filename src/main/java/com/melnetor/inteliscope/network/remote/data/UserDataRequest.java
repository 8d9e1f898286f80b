package com.melnetor.inteliscope.network.remote.data;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the register call. The product is sent as its displayed label.
 */
public class UserDataRequest {
	@SerializedName("email")
	private String mEmail;

	@SerializedName("name")
	private String mName;

	@SerializedName("password")
	private String mPassword;

	@SerializedName("type")
	private String mType;

	@SerializedName("product")
	private String mProduct;

	public UserDataRequest(String email, String name, String password, String type, String product){
		mEmail = email;
		mName = name;
		mPassword = password;
		mType = type;
		mProduct = product;
	}
}
