/*
 * Content provider that stores recent search queries for suggestions, registered under AUTHORITY
 * in query-only mode.
 */
package com.cyveren.abiteofchina2;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider{
	public final static String AUTHORITY = "com.cyveren.recipe.SuggestionProvider1";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}

}
