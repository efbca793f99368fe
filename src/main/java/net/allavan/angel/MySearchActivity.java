package net.allavan.angel;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Patterns;
import android.widget.Toast;

import java.net.URLEncoder;

/**
 * Turns a search query or URL into a page request for the browser activity.
 */
public class MySearchActivity extends Activity {
           
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // You can get the intent that started this activity by calling getIntent().
        Intent userClickIntent = getIntent();
        
        final String action = userClickIntent.getAction();
        
        // For the SEARCH action, the intent will have the query stored in the EXTRA_QUERY field.
        if (Intent.ACTION_SEARCH.equals(action)) {
            doSearchWithIntent(userClickIntent);
        } 
        if(Intent.ACTION_VIEW.equals(action)){
        	// Both branches search. The else branch first replaces every flag on the incoming
        	// intent with FLAG_ACTIVITY_NEW_TASK alone; only a flags value of exactly NEW_TASK
        	// skips that step.
        	if(userClickIntent.getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK){
        		doSearchWithIntent(userClickIntent);        		
        	}else{
        		userClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		doSearchWithIntent(userClickIntent);
        	}
        }
        
    }

	@Override
	protected void onNewIntent(Intent intent) {
		// An intent reaching a running instance is searched the same way, whatever its action.
		doSearchWithIntent(intent);
	}
	
	private boolean isUrl(String query){
		// matches() requires the whole text to be an address, so words around one make it a search
		// query instead.
		return Patterns.WEB_URL.matcher(query).matches();
	}
    
    /**
     * Here we handle the user's actual search query.
     */
    
    private void doSearchWithIntent(Intent userClickIntent) {
    	String searchWord = userClickIntent.getStringExtra(SearchManager.QUERY);
    	// A VIEW intent, e.g. from a chosen suggestion, may carry its address as data only.
    	if (searchWord == null) searchWord = userClickIntent.getDataString();
    	String searchUrl = "";
    	
    	// Text longer than 9 characters with an http prefix skips saving and every lookup. https
    	// addresses pass too, since they share those four letters.
    	if(searchWord.length() > 9 && searchWord.substring(0,4).equals("http")){
    		searchUrl = searchWord;
    	}else{
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		boolean presave = prefs.getBoolean("pr_sed", true);
    		if(presave){
    			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
    					MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
    			suggestions.saveRecentQuery(searchWord, null);
    		}
    		if(isUrl(searchWord)){
    			searchUrl = "http://"+searchWord;
    		} else {
    			// The defaults are engine 0 and UA 4. Engine values above 2 show no toast but
    			// still use the engine-0 address set first below.
    			int engine = prefs.getInt("SENGINE", 0);
    			int ua = prefs.getInt("UA", 4);
    			if(engine == 0){
    				Toast.makeText(this, searchWord + getResources().getString(R.string.galap62a), Toast.LENGTH_SHORT).show();
    			}else if(engine == 1){
    				Toast.makeText(this, searchWord + getResources().getString(R.string.galap62b), Toast.LENGTH_SHORT).show();
    			}else if(engine == 2){
    				Toast.makeText(this, searchWord + getResources().getString(R.string.galap62c), Toast.LENGTH_SHORT).show();
    			}
    			
    			// URLEncoder.encode turns spaces into plus signs, so the query cats and dogs is
    			// sent as cats+and+dogs.
    			searchUrl = "http://www.google.com/m?q="+URLEncoder.encode(searchWord);
    			if(engine == 1)
    				searchUrl = "http://m.yahoo.com/search/?q="+URLEncoder.encode(searchWord);
    			else if(engine == 2)
    				searchUrl = "http://m.bing.com/search/?q="+URLEncoder.encode(searchWord)+"&a=results";
    			// A UA value of 6 swaps each engine's address for the one without the m. host
    			// shown above.
    			if(ua == 6){
    				if(engine == 0)
    					searchUrl = "http://www.google.com/search?q="+URLEncoder.encode(searchWord);
    				else if(engine == 1)
    					searchUrl = "http://search.yahoo.com/search/?q="+URLEncoder.encode(searchWord);
    				else if(engine == 2)
    					searchUrl = "http://www.bing.com/search?q="+URLEncoder.encode(searchWord);
    			}
    			// Japanese builds override engines 0 and 1 last. The engine-1 address here ignores
    			// UA, and engine 2 keeps the address chosen above.
    			if(getResources().getString(R.string.app_lng).equals("JA")){
    				if(engine == 0){
    					searchUrl = "http://www.google.co.jp/m?hl=ja&q="+URLEncoder.encode(searchWord);
    					if(ua == 6)
    						searchUrl = "http://www.google.co.jp/search?hl=ja&q="+URLEncoder.encode(searchWord);
    				}else if(engine == 1){
    					searchUrl = "http://search.yahoo.co.jp/search?p="+URLEncoder.encode(searchWord);	
    				}				
    			}
    		}
    	}
    	
    	try{
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		// Targets the component in this package by explicit class name and sets the Search
    		// extra to 1. Any exception from the launch is dropped, so finish still runs.
    		i.setClassName("net.allavan.angel", "net.allavan.angel.Angel");
    		i.setData(Uri.parse(searchUrl));
    		i.putExtra("Search", 1);
    		startActivity(i);
    	} catch(Exception e){
    	}    	
        finish();
    }
}
