package com.cyveren.lib.net;

import android.content.Context;

import java.util.List;

/**
 * A Protocol whose body is multipart/form-data; subclasses write the parts with BOUNDARY,
 * twoHyphens and end.
 */
public class UploadPicProtocol extends Protocol {
	protected List<FormFile> files;
	protected String BOUNDARY = "----CyverenFormBoundary" + Long.toHexString(System.nanoTime());
	protected String twoHyphens = "--";
	protected String end = "\r\n";

	public UploadPicProtocol(Context context, String url, Param param, Param header, List<FormFile> files, boolean focusUpdate,
			int cacheLevel) {
		super(context, url, param, header, focusUpdate, cacheLevel);
		this.files = files;
	}

	@Override
	protected String getContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}
}
