/*
 * Registers a recent-search suggestion provider under AUTHORITY in DATABASE_MODE_QUERIES, so it
 * stores and suggests past query text only.
 */
package com.mellelin.android.activity;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider
extends SearchRecentSuggestionsProvider {
final static String AUTHORITY = "com.mellelin.android.activity.SearchSuggestionSampleProvider";
final static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionSampleProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
