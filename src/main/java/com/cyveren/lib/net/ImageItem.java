package com.cyveren.lib.net;

/**
 * A JPEG image file for an upload form.
 */
public class ImageItem extends FormFile {

	public ImageItem(String filePath, String formName) {
		super(filePath, formName, "image/jpeg");
	}
}
