/*
 * Sends a multipart form upload: onCallbackWrite signs the parameters with
 * ProtocolHelper.signParam, writes each one as a form-data part, streams every FormFile after them
 * and closes with the final boundary. The cache key and POST method match CyverenProtocol, while
 * onException reports the URL together with its parameters.
 */
package com.cyveren.webapi;

import android.content.Context;

import com.cyveren.lib.analytics.ErrorLog;
import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.UploadPicProtocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public class CyverenUploadProtocol extends UploadPicProtocol {

	public CyverenUploadProtocol(Context context, String url, Param param, Param header, List<FormFile> files, boolean focusUpdate,
			int cacheLevel) {
		super(context, url, param, header, files, focusUpdate, cacheLevel);
	}

	@Override
	protected String getCallbackRequestMethod() {
		return "POST";
	}

	@Override
	public String getCacheKey() {
		Param p = new Param();
		p.append(getParam());
		p.remove("sign_ran");
		p.remove("code");
		return Tools.MD5encode(getUrl() + p.toAscString());
	}

	@Override
	protected void onException(Exception e) {
		ErrorLog.upload(context, getUrl() + "?" + getParam().toAscString(), e);
		super.onException(e);
	}

	@Override
	protected void onCallbackWrite(OutputStream outputstream) {
		try {
			Param p = getParam();
			ProtocolHelper.signParam(getUrl(),p);
			List<NameValuePair> mp = p.toList();
			// Each field part is the boundary line, a Content-Disposition header, a blank line and
			// the value, followed by end as the part terminator.
			for (NameValuePair nameValuePair : mp) {
				StringBuilder sb = new StringBuilder();
				sb.append("--");
				sb.append(BOUNDARY);
				sb.append("\r\n");
				sb.append("Content-Disposition: form-data; name=\"" + nameValuePair.getName() + "\"\r\n\r\n");
				sb.append(nameValuePair.getValue());
				byte[] d = sb.toString().getBytes();
				outputstream.write(d);
				outputstream.write(end.getBytes());
			}

			/**
			 * 写入图片文件
			 */
			if (files != null) {
				for (int i = 0; i < files.size(); i++) {
					FormFile f = files.get(i);
					StringBuilder sb = new StringBuilder();
					sb.append(twoHyphens);
					sb.append(BOUNDARY);
					sb.append(end);
					sb.append("Content-Disposition: form-data;name=\"" + f.getFormname() + "\";filename=\"" + f.getFilname() + "\"" + end);
					sb.append("Content-Type:" + f.getContentType() + end);
					sb.append(end);
					outputstream.write(sb.toString().getBytes());
					// The file name doubles as the path that is read, so it must point at a
					// readable file; its content is copied in 2048-byte chunks and the stream is
					// closed even if a write fails.
					FileInputStream fs = new FileInputStream(f.getFilname());
					try {
						int len = 0;
						byte[] d = new byte[2048];
						while ((len = fs.read(d)) != -1) {
							outputstream.write(d, 0, len);
						}
					} finally {
						fs.close();
					}

					outputstream.write(end.getBytes());
				}
			}
			// The two hyphens after the boundary mark the end of the whole multipart body.
			byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();

			outputstream.write(end_data);
		} catch (IOException e) {
			Logger.w(e);
		}
	}

}
