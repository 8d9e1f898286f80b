/*
 * Declares the Retrofit multipart POST to /file/upload. RestAdapter.create turns it into a client
 * whose call runs asynchronously and reports through the Callback.
 */
package com.melnetor.inteliscope.network.remote;

import retrofit.Callback;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public interface FilePrivateService {
	@Multipart
	@POST("/file/upload")
	void uploadFile(@Header("Auth-Token") final String authToken, @Part("bumper_type") final String bumperType, @Part("upload_type") final String uploadType, @Part("title") final String title, @Part("description") final String description,
			@Part("tags") final String tags, @Part("category") final Integer category, @Part("width") final String width, @Part("height") final String height, @Part("file") final TypedFile videoFile, @Part("metadata") final TypedFile metadataFile,
					final Callback<Void> onDone);
}
