package com.cyveren.lib.net;

/**
 * Rewrites URLs for the WAP access points, which only reach the web through an operator proxy:
 * the request goes to the proxy and the real host travels in the X-Online-Host header.
 */
public class NetHelper {

	private static final String CMWAP_PROXY = "10.0.0.172";
	/**
	 * Both proxies are the same address, so uniwap and cmwap rewrite alike.
	 */
	private static final String UNIWAP_PROXY = "10.0.0.172";

	/**
	 * Replaces the host (and port) of url with the proxy of the net type, keeping scheme and path.
	 * For example, "http://api.example.com:8080/a/b" on cmwap gives "http://10.0.0.172/a/b".
	 */
	public static String getCMWapHost(String url, String netType) {
		// Any net type other than "uniwap", in any case, gets the cmwap proxy.
		String proxy = netType.equalsIgnoreCase("uniwap") ? UNIWAP_PROXY : CMWAP_PROXY;
		// url must contain "://"; the host starts right after it.
		int hostStart = url.indexOf("://") + 3;
		int pathStart = url.indexOf('/', hostStart);
		String path = pathStart == -1 ? "/" : url.substring(pathStart);
		return url.substring(0, hostStart) + proxy + path;
	}

	/**
	 * The original host, with its port if it has one, as the X-Online-Host value. For example,
	 * "http://api.example.com:8080/a/b" gives "api.example.com:8080".
	 */
	public static String getCMWapParam(String url) {
		int hostStart = url.indexOf("://") + 3;
		int pathStart = url.indexOf('/', hostStart);
		return pathStart == -1 ? url.substring(hostStart) : url.substring(hostStart, pathStart);
	}
}
