package com.cyveren.stubapi;

/**
 * Endpoints of the backend stand-in for settings, feedback, social accounts and version checks.
 */
final class SettingApi {

	static void register(Backend backend) {
	}
}
