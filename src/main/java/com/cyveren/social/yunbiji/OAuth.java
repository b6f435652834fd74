package com.cyveren.social.yunbiji;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs cloud note requests with OAuth 1.0 (HMAC-SHA1) and builds their Authorization header.
 */
public class OAuth {

	private static final String SIGNATURE_METHOD = "HMAC-SHA1";

	private static final SecureRandom RANDOM = new SecureRandom();

	private String consumerKey;

	private String consumerSecret;

	public OAuth(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/**
	 * "OAuth oauth_consumer_key=...,oauth_signature=..." for one request. The signature covers
	 * the oauth_* values, the params (the form fields of a form POST; null for none) and the
	 * query of url. token is null before a request token exists.
	 */
	public String generateAuthorizationHeader(String method, String url, PostParameter[] params, OAuthToken token) {
		// Seconds since the epoch: 12345678 ms gives "12345".
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String nonce = String.valueOf(Math.abs(RANDOM.nextLong()));

		ArrayList<PostParameter> oauthParams = new ArrayList<PostParameter>();
		oauthParams.add(new PostParameter("oauth_consumer_key", consumerKey));
		oauthParams.add(new PostParameter("oauth_signature_method", SIGNATURE_METHOD));
		oauthParams.add(new PostParameter("oauth_timestamp", timestamp));
		oauthParams.add(new PostParameter("oauth_nonce", nonce));
		oauthParams.add(new PostParameter("oauth_version", "1.0"));
		// Without a token the signing key below ends in a bare "&".
		if (token != null) {
			oauthParams.add(new PostParameter("oauth_token", token.getToken()));
		}

		// The copy keeps the header to the oauth_* values, while the signature also covers the
		// form fields and the query.
		ArrayList<PostParameter> signedParams = new ArrayList<PostParameter>(oauthParams);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				signedParams.add(params[i]);
			}
		}
		addQueryParameters(url, signedParams);

		String baseString = method.toUpperCase() + "&" + encode(normalizeUrl(url)) + "&"
				+ encode(normalizeParameters(signedParams));
		// The consumer secret and the token secret, each encoded, joined by "&"; a null secret
		// becomes an empty part.
		String key = encode(consumerSecret) + "&" + (token == null ? "" : encode(token.getTokenSecret()));
		// Added after signing, so the signature is not part of its own base string.
		oauthParams.add(new PostParameter("oauth_signature", sign(baseString, key)));

		StringBuilder header = new StringBuilder("OAuth ");
		for (int i = 0; i < oauthParams.size(); i++) {
			if (i > 0) {
				header.append(",");
			}
			header.append(encode(oauthParams.get(i).name)).append("=\"").append(encode(oauthParams.get(i).value))
					.append("\"");
		}
		return header.toString();
	}

	/**
	 * The pairs of the query of url, decoded, are signed like form fields.
	 */
	private static void addQueryParameters(String url, ArrayList<PostParameter> params) {
		int index = url.indexOf("?");
		if (index == -1) {
			return;
		}
		String[] pairs = url.substring(index + 1).split("&");
		for (int i = 0; i < pairs.length; i++) {
			String[] pair = pairs[i].split("=", 2);
			try {
				if (pair.length == 2) {
					// Decoded so that normalizeParameters encodes them once, like the other pairs.
					params.add(new PostParameter(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8")));
				} else if (pair[0].length() > 0) {
					params.add(new PostParameter(URLDecoder.decode(pair[0], "UTF-8"), ""));
				}
			} catch (UnsupportedEncodingException neverHappen) {
			}
		}
	}

	/**
	 * scheme://host[:port]/path in lower-case scheme and host, without the default port, query or
	 * fragment.
	 */
	private static String normalizeUrl(String url) {
		try {
			URL u = new URL(url);
			String scheme = u.getProtocol().toLowerCase();
			int port = u.getPort();
			boolean defaultPort = port == -1 || (scheme.equals("http") && port == 80)
					|| (scheme.equals("https") && port == 443);
			return scheme + "://" + u.getHost().toLowerCase() + (defaultPort ? "" : ":" + port) + u.getPath();
		} catch (java.net.MalformedURLException e) {
			int index = url.indexOf("?");
			// An unparsable url loses only its query.
			return index == -1 ? url : url.substring(0, index);
		}
	}

	/**
	 * The encoded pairs sorted by name, then by value, joined as "k=v&k=v".
	 */
	private static String normalizeParameters(ArrayList<PostParameter> params) {
		ArrayList<String[]> encoded = new ArrayList<String[]>();
		for (int i = 0; i < params.size(); i++) {
			encoded.add(new String[] { encode(params.get(i).name), encode(params.get(i).value) });
		}
		// Sorted after encoding, by name and then by value, so repeated names still have a fixed
		// order.
		Collections.sort(encoded, new Comparator<String[]>() {
			@Override
			public int compare(String[] p1, String[] p2) {
				int result = p1[0].compareTo(p2[0]);
				return result != 0 ? result : p1[1].compareTo(p2[1]);
			}
		});
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < encoded.size(); i++) {
			if (i > 0) {
				sb.append("&");
			}
			sb.append(encoded.get(i)[0]).append("=").append(encoded.get(i)[1]);
		}
		return sb.toString();
	}

	private static String sign(String baseString, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			byte[] digest = mac.doFinal(baseString.getBytes("UTF-8"));
			// NO_WRAP keeps line breaks out of the header value.
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			// Both HmacSHA1 and UTF-8 are standard on the platform, so this is unchecked.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Percent-encoding as OAuth wants it: only A-Z a-z 0-9 - . _ ~ stay as they are, so a space
	 * becomes "%20" and "*" becomes "%2A".
	 */
	private static String encode(String value) {
		if (value == null) {
			// A null value, such as a missing secret, is treated as empty.
			return "";
		}
		try {
			// URLEncoder writes a space as "+", leaves "*" and encodes "~", so "a b*~" becomes
			// "a%20b%2A~".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException neverHappen) {
			return value;
		}
	}
}
