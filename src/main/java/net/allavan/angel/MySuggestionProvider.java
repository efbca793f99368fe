/*
 * Serves recent search queries under AUTHORITY in query mode; any caller that saves or clears
 * suggestions must pass these same two values.
 */
package net.allavan.angel;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "net.allavan.angel.SuggestionsProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public MySuggestionProvider(){
		setupSuggestions(AUTHORITY, MODE);
	}
}
