/*
 * Sends form-encoded requests to a remote REST API's v2 endpoints and returns each raw response
 * body as a string. Each public method gathers name-value pairs, leaving out optional values that
 * are null or empty, and passes them with the endpoint URL and token to one of two private
 * helpers: get for reads, post for writes. Both helpers put the token in the URL as an oauth_token
 * query parameter, open a fresh DefaultHttpClient per call, read the whole entity as text and shut
 * the client's connection manager down before returning. Nothing is shared between calls, and
 * parsing the response is left to callers.
 */
package net.allavan.angel.api;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ApiClient {
	
	/**
	 * Every endpoint constant appends a path to this base, so changing it moves all calls at once.
	 */
	private static final String URL_API_BASE							= "https://api.foursquare.com/v2/";
	private static final String URL_VENUE_SEARCH						= URL_API_BASE + "venues/search";
	private static final String URL_CHECKIN								= URL_API_BASE + "checkins/add";
	/**
	 * The trailing slash matters because getVenue appends the venue id directly, e.g. id "abc"
	 * gives the path venues/abc.
	 */
	private static final String URL_VENUE								= URL_API_BASE + "venues/";
	private static final String URL_VENUE_CATEGORIES					= URL_API_BASE + "venues/categories";
	private static final String URL_VENUE_ADD							= URL_API_BASE + "venues/add";
	
	/**
	 * With null params the URL carries only the token; otherwise the pairs are URL-encoded as
	 * UTF-8 and joined after an ampersand, e.g. ll "1,2" and limit "10" become
	 * "&ll=1%2C2&limit=10".
	 */
	private static final String get(String url, String token, ArrayList<NameValuePair> params) throws ClientProtocolException, IOException{
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get;
		if(params == null){
			get = new HttpGet(url + "?oauth_token=" + token);
		}else{
			String str_params = URLEncodedUtils.format(params, "UTF-8");
			get = new HttpGet(url + "?oauth_token=" + token+ "&" + str_params);
		}
		
		HttpResponse res = client.execute(get);
		HttpEntity entity = res.getEntity();
		// The body is read fully into a string before the connection manager is shut down, because
		// shutting down first would close the stream being read.
		String response = EntityUtils.toString(entity);
		entity.consumeContent();
		client.getConnectionManager().shutdown();
		return response;
	}
	
	/**
	 * Unlike get, the token stays in the query string while all other pairs travel in a UTF-8 form
	 * body rather than in the URL.
	 */
	private static final String post(String url, String token, ArrayList<NameValuePair> params) throws ClientProtocolException, IOException{
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url + "?oauth_token=" + token);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse res = client.execute(post);
		HttpEntity entity = res.getEntity();
		String response = EntityUtils.toString(entity);
		entity.consumeContent();
		client.getConnectionManager().shutdown();
		return response;
	}
	
	/**
	 * search near venues. this is only 10 venues.
	 * @param token
	 * @param ll
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	public static final String searchVenues(String token, String ll, String venue_name) throws ClientProtocolException, IOException{
		// Every search sends limit 10 and intent checkin; query is added only for a non-empty
		// venue name, so a null or "" name searches by ll alone.
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("ll", ll));
		param.add(new BasicNameValuePair("limit", "10"));
		param.add(new BasicNameValuePair("intent","checkin"));
		if(venue_name != null && !venue_name.equals("")){
			param.add(new BasicNameValuePair("query", venue_name));
		}
		return get(URL_VENUE_SEARCH, token, param);

	}
	
	/**
	 * checkin
	 * @param token
	 * @param venueId
	 * @param broadcast
	 * @param shout
	 * @param ll
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static final String checkin(String token, String venueId, String broadcast, String shout, String ll) throws ClientProtocolException, IOException{
		// venueId and broadcast are always added as given, while shout and ll are dropped when
		// null or empty.
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("venueId", venueId));
		param.add(new BasicNameValuePair("broadcast", broadcast));
		if(shout != null && !shout.equals("")){
			param.add(new BasicNameValuePair("shout", shout));
		}
		if(ll != null && !ll.equals("")){
			param.add(new BasicNameValuePair("ll", ll));
		}
		return post(URL_CHECKIN, token, param);
	}
	
	/**
	 * get venue details
	 * @param token
	 * @param venueId
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static final String getVenue(String token, String venueId) throws ClientProtocolException, IOException{
		// The venue id goes into the path rather than a parameter, so null params tells get to add
		// only the token.
		return get(URL_VENUE + venueId, token, null);
	}
	
	/**
	 * get categories of venue
	 * @param token
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static final String getCategories(String token) throws ClientProtocolException, IOException{
		return get(URL_VENUE_CATEGORIES, token, null);
	}
	
	/**
	 * create venue
	 * @param token
	 * @param name
	 * @param address
	 * @param crossStreet
	 * @param city
	 * @param state
	 * @param zip
	 * @param phone
	 * @param ll
	 * @param primaryCategoryId
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static final String addVenue(String token, String name, String address, String crossStreet, String city, String state, String zip, String phone, String ll, String primaryCategoryId) throws ClientProtocolException, IOException{
		// name and ll are always added; each remaining field is added only when non-null and
		// non-empty, so blank form fields are simply left out of the request.
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("name", name));
		param.add(new BasicNameValuePair("ll", ll));
		if(address != null && !address.equals("")){
			param.add(new BasicNameValuePair("address",address));
		}
		if(crossStreet != null && !crossStreet.equals("")){
			param.add(new BasicNameValuePair("crossStreet",crossStreet));
		}
		if(city != null && !city.equals("")){
			param.add(new BasicNameValuePair("city",city));
		}
		if(state != null && !state.equals("")){
			param.add(new BasicNameValuePair("state",state));
		}
		if(zip != null && !zip.equals("")){
			param.add(new BasicNameValuePair("zip",zip));
		}
		if(phone != null && !phone.equals("")){
			param.add(new BasicNameValuePair("phone",phone));
		}
		if(primaryCategoryId != null && !primaryCategoryId.equals("")){
			param.add(new BasicNameValuePair("primaryCategoryId", primaryCategoryId));
		}
		return post(URL_VENUE_ADD, token, param);
	}

}
