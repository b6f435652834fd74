package com.cyveren.stubapi;

/**
 * Endpoints of the backend stand-in for dishes, likes, uploads and comments.
 */
final class DishApi {

	static void register(Backend backend) {
	}
}
