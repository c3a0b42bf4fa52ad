package com.lantenor.utils;

/**
 * Compile-time constants are inlined, so changes need all users rebuilt.
 */
public class Config {

	// File upload url
	public static final String FILE_UPLOAD_URL = "http://app.example:3000/webapi/AddFileInStorage";

	// Directory name to store captured images and videos
	public static final String IMAGE_DIRECTORY_NAME = "Android File Upload";

}
