// Stand-in for the Tencent Open SDK (com.tencent.open), for running this app without it.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {

	public NetworkUnavailableException(String message) {
		super(message);
	}
}
