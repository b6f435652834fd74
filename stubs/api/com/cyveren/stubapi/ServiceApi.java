package com.cyveren.stubapi;

/**
 * Endpoints of the backend stand-in for push messages, recommended apps, downloads and statistics.
 */
final class ServiceApi {

	static void register(Backend backend) {
	}
}
