/*
 * Stores recently submitted search queries for the search suggestion UI. The constructor registers
 * AUTHORITY with DATABASE_MODE_QUERIES, which records each query's text and no second line.
 */
package de.sydevia.smartdrive.data;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Provider for saving search suggestion queries
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "de.sydevia.smartdrive.SearchSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
