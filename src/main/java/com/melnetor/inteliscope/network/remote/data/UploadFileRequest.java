/*
 * Holds everything one upload needs. The constructor fixes the type, title, size and both files,
 * while description, tags and category are optional and set afterwards. FilePublicService reads
 * the request field by field to build the multipart call.
 */
package com.melnetor.inteliscope.network.remote.data;

import java.io.File;

public class UploadFileRequest {

	private final BumperType mBumberType;
	private final UploadType mUploadType;
	private final String mTitle;
	private final int mWidth;
	private final int mHeight;
	private final File mFile;
	private final File mMetadataFile;
	/**
	 * These three stay null unless their setters run.
	 */
	private String mDescription;
	private String mTags;
	private String mCategory;

	public UploadFileRequest(BumperType bumberType, UploadType uploadType, String title, int width, int height, File file, File metadataFile) {

		mBumberType = bumberType;
		mUploadType = uploadType;
		mTitle = title;
		mWidth = width;
		mHeight = height;
		mFile = file;
		mMetadataFile = metadataFile;
	}

	public BumperType getBumberType() {
		return mBumberType;
	}

	public UploadType getUploadType() {
		return mUploadType;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public File getFile() {
		return mFile;
	}

	public File getMetadataFile() {
		return mMetadataFile;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}
	
	public String getTags() {
		return mTags;
	}

	public void setTags(String tags) {
		this.mTags = tags;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}
	
	/**
	 * Category comes first, then a comma only when tags hold non-blank text. "Rifle" with "deer"
	 * gives "Rifle, deer", null tags give "Rifle", and tags of "  " give "Rifle  ".
	 */
	public String getFullTags() {
		return mCategory + (mTags != null && mTags.trim().length() > 0 ? ", " : "") + (mTags != null ? mTags : "");
	}
}
