package com.cyveren.social.yunbiji;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a cloud note response, read to its end and closed when built.
 */
public class Response {

	private String responseAsString;

	public Response(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int readLen = is.read(buffer);
			while (readLen != -1) {
				baos.write(buffer, 0, readLen);
				readLen = is.read(buffer);
			}
			responseAsString = new String(baos.toByteArray(), "UTF-8");
		} finally {
			is.close();
		}
	}

	public String asString() {
		return responseAsString;
	}
}
