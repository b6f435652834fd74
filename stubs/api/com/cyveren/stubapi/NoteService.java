package com.cyveren.stubapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud note service's OAuth 1.0 sign-in, which can't be had here. A small HTTP
 * server on the address the manifest's YUNBIJI_HOST names:
 * - /oauth/request_token issues a request token and its secret, form-encoded, keeping the oauth_callback;
 * - /oauth/authorize?oauth_token=… answers a 302 to the sign-in page for a request token it issued;
 * - /oauth/signin?oauth_token=… is the sign-in page, the user's part: requesting it signs in and
 *   answers a 302 to the callback with a verifier it issues for that request token;
 * - /oauth/access_token answers an access token and its secret for the request token of the
 *   Authorization header and the verifier issued for it, once.
 * Anything else is refused with 401.
 */
class NoteService {

	private final String host;
	private final HttpServer server;
	/** Each request token issued, to its callback and, once signed in, its verifier. */
	private final Map<String, String[]> requests = new HashMap<String, String[]>();

	NoteService(String host) throws IOException {
		this.host = host;
		URI uri = URI.create(host);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	void stop() {
		server.stop(0);
	}

	/**
	 * Unlike an OAuth 1.0 server, which must check each request's oauth_signature, nonce and
	 * timestamp, this stub checks none of them. It keeps no token secret to check a signature
	 * with.
	 */
	private synchronized void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = Backend.form(new String(Backend.read(exchange.getRequestBody()), "utf-8"), exchange.getRequestURI().getRawQuery());
		String token = form.get("oauth_token");
		String[] request = token == null ? null : requests.get(token);
		String location = null;
		String out = "oauth_problem=token_rejected";
		int code = 401;
		if (path.equals("/oauth/request_token")) {
			token = UUID.randomUUID().toString();
			requests.put(token, new String[] { form.get("oauth_callback"), null });
			out = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
			code = 200;
		} else if (path.equals("/oauth/authorize") && request != null) {
			location = host + "/oauth/signin?oauth_token=" + token;
			code = 302;
		} else if (path.equals("/oauth/signin") && request != null) {
			request[1] = UUID.randomUUID().toString();
			location = request[0] + "?oauth_token=" + token + "&oauth_verifier=" + request[1];
			code = 302;
		} else if (path.equals("/oauth/access_token")) {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			Matcher signed = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(authorization == null ? "" : authorization);
			request = signed.find() ? requests.get(signed.group(1)) : null;
			if (request != null && request[1] != null && request[1].equals(form.get("oauth_verifier"))) {
				requests.remove(signed.group(1));
				out = "oauth_token=" + UUID.randomUUID() + "&oauth_token_secret=" + UUID.randomUUID();
				code = 200;
			}
		}
		byte[] body = out.getBytes("utf-8");
		if (location != null) {
			exchange.getResponseHeaders().set("Location", location);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
