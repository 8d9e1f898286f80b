/*
 * Upload destinations whose toString gives the exact text sent as the upload_type upload part.
 */
package com.melnetor.inteliscope.network.remote.data;

public enum UploadType {
	YOUTUBE, EMAIL;
	
	@Override
    public String toString() {
        switch(this) {
            case YOUTUBE: return "Youtube";
            case EMAIL: return "Email";
            default: return super.toString();
        }
    }
}
