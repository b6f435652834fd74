package com.cyveren.social.yunbiji;

import com.cyveren.lib.util.Tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a cloud note response, read to its end and closed when built.
 */
public class Response {

	private String responseAsString;

	public Response(InputStream is) throws IOException {
		// The whole body is decoded as UTF-8, whatever charset the server declares.
		responseAsString = new String(Tools.readAll(is), "UTF-8");
	}

	public String asString() {
		return responseAsString;
	}
}
