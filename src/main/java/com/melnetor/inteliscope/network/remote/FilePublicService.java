/*
 * Wraps the Retrofit-generated upload client, flattening an UploadFileRequest plus a token into
 * the separate multipart fields that FilePrivateService expects.
 */
package com.melnetor.inteliscope.network.remote;

import com.melnetor.inteliscope.network.NetworkProvider;
import com.melnetor.inteliscope.network.remote.data.UploadFileRequest;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.mime.TypedFile;

public class FilePublicService {
	/**
	 * Created once in the constructor from the given RestAdapter, so that adapter's settings apply
	 * to every upload.
	 */
	private FilePrivateService mService;
	
	public FilePublicService(RestAdapter restAdapter) {
		mService = restAdapter.create(FilePrivateService.class);
	}

	public void uploadFile(UploadFileRequest uploadFileRequest, String token, boolean isFacebookToken, Callback<Void> onDone) {
		// The category part is always 17 here, whatever the request holds. Width and height go as
		// decimal text (1280 becomes "1280"), and tags come from getFullTags.
		mService.uploadFile(NetworkProvider.createToken(token, isFacebookToken), uploadFileRequest.getBumberType().toString(), uploadFileRequest.getUploadType().toString(), uploadFileRequest.getTitle(), uploadFileRequest.getDescription(), uploadFileRequest.getFullTags(), 17,
				String.valueOf(uploadFileRequest.getWidth()), String.valueOf(uploadFileRequest.getHeight()), new TypedFile("video/mp4", uploadFileRequest.getFile()), new TypedFile("application/octet-stream", uploadFileRequest.getMetadataFile()), onDone);
	}
}
