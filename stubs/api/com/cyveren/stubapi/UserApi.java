package com.cyveren.stubapi;

/**
 * Endpoints of the backend stand-in for users: sign in and up, profiles, follows, favourites and sync.
 */
final class UserApi {

	static void register(Backend backend) {
	}
}
