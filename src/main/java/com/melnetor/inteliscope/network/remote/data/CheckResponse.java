/*
 * Gson fills mRegistered from is_registered, and the field stays false when that key is absent.
 */
package com.melnetor.inteliscope.network.remote.data;

import com.google.gson.annotations.SerializedName;

public class CheckResponse {
	public CheckResponse() {
	}

	@SerializedName("is_registered")
	private boolean mRegistered;
	
	public boolean isRegistered() {
		return mRegistered;
	}
}
