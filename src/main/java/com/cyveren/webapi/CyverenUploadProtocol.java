/*
 * Sends a multipart/form-data POST. The signed request parameters go out as text parts, then each
 * attached file is streamed from disk, and the boundary terminator closes the body. The
 * construction time is folded into the cache key, so every instance gets its own key even when its
 * parameters match another's. In non-debug builds, failures are uploaded as error reports with the
 * password removed. Stream write errors are rethrown as unchecked exceptions.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class CyverenUploadProtocol extends UploadPicProtocol {

	/**
	 * Milliseconds since the epoch, captured when the object is constructed; only getCacheKey
	 * reads it.
	 */
	private long timeStamp;

	public CyverenUploadProtocol(Context context, String url, Param param, Param header, List<FormFile> files, boolean focusUpdate, int cacheLevel) {
		super(context, url, param, header, files, focusUpdate, cacheLevel);
		timeStamp=System.currentTimeMillis();
	}

	@Override
	protected void onCallbackStart() {
		super.onCallbackStart();
	}

	@Override
	protected void onCallbackConnect() {
		super.onCallbackConnect();
	}

	@Override
	protected String getCallbackRequestMethod() {
		return "POST";
	}

	@Override
	public String getCacheKey() {
		Param p=new Param();
		p.append(getParam());
		p.remove("sign_ran");
		p.remove("code");
		// Two uploads with identical parameters still get different keys here, unless both were
		// built in the same millisecond.
		p.append("timeStamp", timeStamp+"");
		return Tools.MD5encode(getUrl()+p.toAscString());
	}
	
	@Override
	protected void onException(Exception e) {
		if(!Logger.DEBUG){
			// Every parameter except the password goes into the report.
			Param p=new Param();
			p.append(getParam());
			p.remove("password");
			ErrorLog.upload(context, getUrl()+"?"+p.toAscString(), e);
		}
		super.onException(e);
	}
	
	@Override
	protected void onCallbackWrite(OutputStream outputstream) {
		try {
			Param param = getParam();
			// Debug builds sign as if the url held "cyveren" instead of "devdouguo".
			if(Logger.DEBUG)
				ProtocolHelper.signParam(getUrl().replace("devdouguo", "cyveren"), param);
			else 
				ProtocolHelper.signParam(getUrl(), param);
			ArrayList<NameValuePair> list = param.toList();
			for (NameValuePair nameValuePair : list) {
				// Each parameter becomes one part: the boundary line, a Content-Disposition header
				// with the name, a blank line, then the raw value. Unlike the plain protocol,
				// values are not URL-encoded here, and they are turned into bytes with the
				// platform default charset.
				StringBuilder sb = new StringBuilder();
				sb.append("--");
				sb.append(BOUNDARY);
				sb.append("\r\n");
				sb.append("Content-Disposition: form-data; name=\""
						+ nameValuePair.getName() + "\"\r\n\r\n");
				sb.append(nameValuePair.getValue());
				byte[] res = sb.toString().getBytes();
				outputstream.write(res);
				outputstream.write(end.getBytes());
			}
			if (files != null) {
				for (FormFile f : files) {
					StringBuilder sb = new StringBuilder();
					sb.append(twoHyphens);
					sb.append(BOUNDARY);
					sb.append(end);
					// The filename attribute carries the same string that is opened below as the
					// file path, so the server receives the full path.
					sb.append("Content-Disposition: form-data;name=\"" + f.getFormname()
							+ "\";filename=\"" + f.getFilname() + "\"" + end);
					sb.append("Content-Type:" + f.getContentType() + end);
					sb.append(end);
					outputstream.write(sb.toString().getBytes());
					int length = 0;
					FileInputStream fs = new FileInputStream(f.getFilname());
					try {
						// The file is copied in 2048-byte chunks, and length counts the bytes for
						// the log line; for example, 5120 bytes logs 5.0 kb. The finally block
						// closes the stream even when a write fails.
						byte[] buffer = new byte[2048];
						int readLen = fs.read(buffer);
						while (readLen != -1) {
							length += readLen;
							outputstream.write(buffer, 0, readLen);
							readLen = fs.read(buffer);
						}
					} finally {
						fs.close();
					}
					Logger.e("上传图片：" + length / 1024.0f + " kb");
					outputstream.write(end.getBytes());
				}
			}
			// The closing delimiter adds "--" after the boundary, which ends the multipart body.
			byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
			outputstream.write(end_data);
		} catch (IOException e) {
			// Stops the request before it is sent, so the failure reaches the listener's
			// onException rather than a cut-off body reaching the server.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

}
