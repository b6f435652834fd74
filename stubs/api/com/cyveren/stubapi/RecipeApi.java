package com.cyveren.stubapi;

/**
 * Endpoints of the backend stand-in for recipes, episodes, menus, ingredients, search and favourites.
 */
final class RecipeApi {

	static void register(Backend backend) {
	}
}
