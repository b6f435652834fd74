package com.cyveren.lib.oauth20;

/**
 * An OAuth 2.0 access token with its expiry, kept as an absolute time in milliseconds (0 when the
 * provider gave none).
 */
public class AccessToken {

	private String token;

	private long expiresIn;

	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Takes the provider's "expires_in", a number of seconds from now. For example, "3600" at
	 * 10:00 gives 11:00. Null or "0" means no expiry.
	 */
	public void setExpiresIn(String expiresIn) {
		// Only the exact string "0" means no expiry; "00" parses to 0 seconds and expires at once.
		if (expiresIn != null && !expiresIn.equals("0")) {
			// Seconds become milliseconds. A non-numeric value throws NumberFormatException and
			// leaves the expiry unchanged.
			setExpiresIn(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
		}
	}

	/**
	 * Takes an absolute expiry time in milliseconds, such as one saved from getExpiresIn().
	 */
	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	/**
	 * True while there is a token and its expiry time has not passed.
	 */
	public boolean isSessionValid() {
		// 0 is the no-expiry marker, so such a token stays valid until replaced.
		return token != null && (expiresIn == 0 || System.currentTimeMillis() < expiresIn);
	}
}
