package com.cyveren.lib.net;

/**
 * An image file part. The app saves the images it uploads as JPEG.
 */
public class ImageItem extends FormFile {

	/**
	 * The path is both read for the bytes and sent as the filename.
	 */
	public ImageItem(String path, String formname) {
		super(path, formname, "image/jpeg");
	}
}
