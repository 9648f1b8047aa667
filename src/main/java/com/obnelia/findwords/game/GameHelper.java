/*
 * Holds the game's category and level catalogues as JSON strings and reads them into maps, arrays
 * and sets for the game screens, and also exchanges data with a remote service. Static getters
 * parse json_cat and json_lev once into cached JSONObject values, and every query method reads
 * from those caches. On any JSONException a query skips that entry or returns an empty or zero
 * result. getUri starts a background request, and its single-letter reply prefix decides what to
 * do: replace a catalogue string and clear its cache, or store a settings value, then call back
 * into MainView.
 */
package com.obnelia.findwords.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.obnelia.findwords.MainView;
import com.obnelia.findwords.data.DefaultGameData;
import com.obnelia.findwords.helpers.GameLanguage;
import com.obnelia.findwords.top.TopElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class GameHelper {
	private static JSONObject catData = null;
	private static JSONObject levData = null;
	/**
	 * Parses lazily: a string under 10 characters counts as absent and is replaced by the bundled
	 * defaults. Bad JSON caches an empty object, so lookups then find nothing instead of retrying
	 * on each call. Clearing catData makes the next call parse json_cat again.
	 */
	private static JSONObject getCatData(){
		if (catData == null) {
			try {
				if (json_cat.length() < 10) {
					json_cat = DefaultGameData.json_cat();
				}
				catData = new JSONObject(json_cat);
			} catch (JSONException e) {
				catData = new JSONObject();
			}
		}
		return catData;
	}
	
	/**
	 * Works the same way as getCatData, using json_lev and the level defaults.
	 */
	private static JSONObject getLevData(){
		if (levData == null) {
			try {
				if (json_lev.length() < 10) {
					json_lev = DefaultGameData.json_lev();
				}
				levData = new JSONObject(json_lev);
			} catch (JSONException e) {
				levData = new JSONObject();
			}
		}
		return levData;
	}

	/**
	 * Adds up, in milliseconds, the time for every level in the category: a saved "time_for_<key>"
	 * value if present, else standard_time seconds times 1000. Example: levels with standard times
	 * 30 and 45 and nothing saved give 75000.
	 */
	public static int getMyTime(int category, SharedPreferences gamePrefs) {
		int result = 0;
		JSONObject levels = null;
		try {
			levels =  getCatData().getJSONObject(String.valueOf(category)).getJSONObject("levels");
			Iterator<?> keys = levels.keys();
			while(keys.hasNext()) {
				try {
					String key = (String)keys.next();
					if(levels.get(key) instanceof JSONObject) {
						JSONObject level = (JSONObject)levels.get(key);
						// The preference key uses the JSON key inside "levels", not the level's
						// "id" field.
						result = result + gamePrefs.getInt("time_for_"+key, Integer.valueOf(level.getString("standard_time"))*1000);
					}
				} catch (JSONException e) {}
			}
		} catch (JSONException e) {}
		return result;
	}
	
	/**
	 * Returns category id to name for categories whose language matches userLang or that have no
	 * language. As a side effect it adds each new non-empty language to the shared languages list,
	 * kept sorted.
	 */
	public static Map<Integer,String> getCategories(String userLang) {
		Map<Integer,String> result = new HashMap<Integer,String>();
		JSONObject cats = getCatData();
		Iterator<?> keys = cats.keys();
		while(keys.hasNext()) {
			try {
				String key = (String)keys.next();
				if(cats.get(key) instanceof JSONObject) {
					JSONObject cat = (JSONObject)cats.get(key);
					GameLanguage catLanguage;
					try {
						catLanguage = new GameLanguage(cat.getString("langdisplay"), cat.getString("language"));
					} catch (JSONException e) {
						// A category with a missing language field counts as language-neutral and
						// matches any userLang.
						catLanguage = new GameLanguage("","");
					}
					if (!(catLanguage.getValue().equals(""))&&(!languages.contains(catLanguage))) {
						languages.add(catLanguage);
						Collections.sort(languages);
					}
					if ((catLanguage.getValue().equals(""))||(catLanguage.getValue().equals(userLang))) {
						result.put(Integer.valueOf(cat.getString("id")), cat.getString("name"));
					}
				}
			} catch (JSONException e) {}
		}
		// If nothing matched, it retries with an empty language, which returns only the
		// language-neutral categories. The empty-string check stops the recursion.
		if ((result.size() <= 0)&&(!userLang.equals(""))) {
			result = getCategories("");
		}
		return result;
	}
	
	public static String getCategoryName (int category){
		String result = "";
		try {
			result =  getCatData().getJSONObject(String.valueOf(category)).getString("name");
		} catch (JSONException e) {}
		return result;
	}
	/**
	 * Builds the category's leaderboard ordered by ascending time. An unknown category or missing
	 * "top" object gives an empty set.
	 */
	public static Set<TopElement> getTop (int category){
		Set<TopElement> result = new TreeSet<TopElement>(new Comparator<TopElement>() {
			public int compare(TopElement o1, TopElement o2) {
				// Equal times are ordered by name, then social id, so that all are kept.
				int order = o1.time < o2.time ? -1 : o1.time > o2.time ? 1 : o1.name.compareTo(o2.name);
				return order != 0 ? order : o1.social.compareTo(o2.social);
			}
		});
		JSONObject top = null;
		try {
			top =  getCatData().getJSONObject(String.valueOf(category)).getJSONObject("top");
			Iterator<?> keys = top.keys();
			while(keys.hasNext()) {
				try {
					String key = (String)keys.next();
					if(top.get(key) instanceof JSONObject) {
						JSONObject topelem = (JSONObject)top.get(key);
						result.add(new TopElement(topelem.getString("name"), topelem.getInt("time"), topelem.getString("social")));
					}
				} catch (JSONException e) {}
			}
		} catch (JSONException e) {}
		
		return result;
	}
	// string value contains standard time for this level
	public static Map<Integer,Entry<Integer, String>> getLevels (int category){
		// Keys are level_order values, so iterating the TreeMap walks the levels in play order.
		Map<Integer,Entry<Integer, String>> result = new TreeMap<Integer,Entry<Integer, String>>();
		JSONObject levels = null;
		try {
			levels =  getCatData().getJSONObject(String.valueOf(category)).getJSONObject("levels");
			Iterator<?> keys = levels.keys();
			int cnt = 0;
			while(keys.hasNext()) {
				try {
					String key = (String)keys.next();
					if(levels.get(key) instanceof JSONObject) {
						JSONObject level = (JSONObject)levels.get(key);
						final int oid = Integer.valueOf(level.getString("id"));
						final String otime = level.getString("standard_time");
						int levkey = Integer.valueOf(level.getString("level_order"));
						// Resolves clashes in level_order by moving the key up. cnt is never
						// reset, so later levels stay shifted. Example: orders 1, 1, 2 in that key
						// order become 1, 2, 3.
						while(result.containsKey(levkey+cnt)){
							++cnt;
						}
						// Read-only entry holding the level id and its standard time string;
						// setValue changes nothing.
						result.put(levkey+cnt, new Entry<Integer, String>(){
							public Integer getKey() {
								return oid;
							}
							public String getValue() {
								return otime;
							}
							public String setValue(String object) {
								return null;
							}
						});
					}
				} catch (JSONException e) {}
			}
		} catch (JSONException e) {}
		
		return result;
	}
	
	/**
	 * Returns 0 if the level is unknown or has no category_id.
	 */
	public static int getCategoryId (int level) {
		int result = 0;
		JSONObject cat = null;
		try {
			cat =  getLevData().getJSONObject(String.valueOf(level));
			result = cat.getInt("category_id");
		} catch (JSONException e) {}
		return result;
	}
	
	public static String[] getWords(int level) {
		List<String> result = new ArrayList<String>();
		JSONObject levels = null;
		try {
			levels =  getLevData().getJSONObject(String.valueOf(level)).getJSONObject("words");
			Iterator<?> keys = levels.keys();
			while(keys.hasNext()) {
				try {
					String key = (String)keys.next();
					if(levels.get(key) instanceof JSONObject) {
						JSONObject word = (JSONObject)levels.get(key);
						result.add(word.getString("word"));
					}
				} catch (JSONException e) {}
			}
		} catch (JSONException e) {}
		// Word order follows JSON key iteration, not any field in the data.
		return result.toArray(new String[0]);
	}
	
	public static Map<String, String> getWordColors(int level) {
		Map<String, String> result = new HashMap<String,String>();
		JSONObject levels = null;
		try {
			levels =  getLevData().getJSONObject(String.valueOf(level)).getJSONObject("words");
			Iterator<?> keys = levels.keys();
			while(keys.hasNext()) {
				try {
					String key = (String)keys.next();
					if(levels.get(key) instanceof JSONObject) {
						JSONObject word = (JSONObject)levels.get(key);
						result.put(word.getString("word"), word.getString("color"));
					}
				} catch (JSONException e) {}
			}
		} catch (JSONException e) {}
		return result;
	}
	
	/**
	 * Walks the category's levels in play order and returns the id right after current. It returns
	 * 0 when current is the last level or is not in the category.
	 */
	public static int getNextLevel(int current, int cat_id) {
		int result = 0;
		boolean fnd = false;
		for(Map.Entry<Integer,Entry<Integer, String>> entry: getLevels(cat_id).entrySet()){
			if (fnd){
				result = entry.getValue().getKey();
				break;
			} else {
				if (entry.getValue().getKey() == current)
					fnd = true;
			}
		}
		return result;
	}
	
	/**
	 * Each field becomes a grid whose row count is the array length and whose column count comes
	 * from the first row. A field with no rows throws JSONException and is skipped.
	 */
	public static String[][][] getFields(int level) {
		List<String[][]> result = new ArrayList<String[][]>();
		JSONObject fields = null;
		try {
			fields =  getLevData().getJSONObject(String.valueOf(level)).getJSONObject("fields");
			Iterator<?> keys = fields.keys();
			while(keys.hasNext()) {
				try {
					String key = (String)keys.next();
					if(fields.get(key) instanceof JSONObject) {
						String[][] field = new String[
						    fields.getJSONObject(key).getJSONArray("field").length()
						][
						   	fields.getJSONObject(key).getJSONArray("field").getJSONArray(0).length()
					  	];
						//content
						JSONArray myField = fields.getJSONObject(key).getJSONArray("field");
						for(int i = 0; i< myField.length(); i++){
							JSONArray subary = myField.getJSONArray(i);
							for (int j = 0; j < subary.length(); j++){
								field[i][j] = subary.getString(j);
								// A "false" cell in the data is an empty cell in the grid.
								if (field[i][j].equals("false"))
									field[i][j] = "";
							}
						}
						result.add(field);
					}
				} catch (JSONException e) {}
			}
		} catch (JSONException e) {}
		return result.toArray(new String[0][][]);
	}
	
	/**
	 * Builds a stable per-device string by hashing three device values into the two halves of a
	 * UUID, then URL-encodes it for use in a query string.
	 */
	public static String getIdentifier(Context ctx){
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Concatenating with "" turns a null result into the text "null", so hashCode never meets
		// null.
		String tmDevice = "" + tm.getDeviceId(); 
        String tmSerial = "" + tm.getSimSerialNumber(); 
        String androidId = "" + android.provider.Settings.Secure.getString(ctx.getContentResolver(), 
                android.provider.Settings.Secure.ANDROID_ID); 
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String res = deviceUuid.toString().trim();
        if (res.equals("")) 
        	res = "dummy";
        String result = "";
		try {
			result = URLEncoder.encode(res,"UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return result;
	}
	
	/**
	 * Sends payload as the query string in the background, but only when a network is available;
	 * offline calls do nothing.
	 */
	public static void getUri(String payload, Context ctx){
		payload = "?"+payload;
		String myurl = "http://api.example/words/"; 
		if (isOnline(ctx)){
			new GameHelper.UriTask(ctx).execute(myurl+payload);
		}
	}
	
	/**
	 * Fetches a URL off the UI thread and then applies the reply on the UI thread. The Context
	 * passed in must be an Activity, and the callbacks cast it to MainView.
	 */
	private static class UriTask extends AsyncTask<String, Void, String> {
		SharedPreferences settings;
		Activity activity_;
		
		public UriTask(Context ctx){
			activity_ = (Activity) ctx;
			settings = activity_.getSharedPreferences("FindwordsSettings", Context.MODE_PRIVATE);
		}
		
		@Override
	    protected String doInBackground(String... urls) {
			String url = urls[0];
			String result = "";
			try {
				// convertStreamToString ends each line with a newline; trim removes it so the
				// prefix and payload compare cleanly. An IOException leaves an empty result, which
				// onPostExecute ignores.
				result = convertStreamToString(getInputStreamFromUrl(url)).trim();
			} catch (IOException e) {}
			return result;
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(String result) {
			if (result.length() > 0){
            	SharedPreferences.Editor editSettings = settings.edit();
            	// The first character picks the action and the rest is the payload. "f" sets the
            	// allfree flag to whether the payload is "true"; "t" stores a lives count.
            	if (result.subSequence(0, 1).equals("f")){
    				editSettings.putBoolean("allfree", result.substring(1).equals("true"));
    				editSettings.apply();
    				((MainView)activity_).lifeCountDown();
            	}
            	else if (result.subSequence(0, 1).equals("t")){
    				// A non-numeric payload here throws NumberFormatException.
    				int lives = Integer.valueOf(result.substring(1));
    				editSettings.putInt("lives", lives);
    				editSettings.apply();
    				((MainView)activity_).lifeCountDown();
            	} 
            	else if (result.subSequence(0, 1).equals("c")){
            		// New category JSON replaces the in-memory string, clears the cache so the
            		// next read parses it, is saved to settings, and the menu is rebuilt.
            		json_cat = result.substring(1);
            		catData = null;
    				editSettings.putString("catData", json_cat);
    				editSettings.apply();
    				((MainView)activity_).buildMenu();
            	} 
            	else if (result.subSequence(0, 1).equals("l")){
            		json_lev = result.substring(1);
            		levData = null;
    				editSettings.putString("levData", json_lev);
    				editSettings.apply();
    				((MainView)activity_).buildMenu();
            	} 
            	else if (result.subSequence(0, 1).equals("p")){
            		// Same as "c" but without rebuilding the menu.
            		json_cat = result.substring(1);
            		catData = null;
    				editSettings.putString("catData", json_cat);
    				editSettings.apply();
            	} 
			}
		}
	}

	/**
	 * Returns false on any exception, including when no active network exists and
	 * getActiveNetworkInfo returns null.
	 */
	public static boolean isOnline(Context ctx) {
		boolean res = false;
		try{
	        ConnectivityManager cm = 
	            (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	        res = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		catch(Exception e){}
		return res;
    }
	/**
	 * Sends a POST with no body; the caller must close the returned stream.
	 */
	private static InputStream getInputStreamFromUrl(String url) throws IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse response = httpclient.execute(httpPost);
		return response.getEntity().getContent();
	}
	/**
	 * Reads the stream line by line into one string and always closes the stream, even after a
	 * read error.
	 */
	private static String convertStreamToString(java.io.InputStream is) {
	    java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line;
	    try {
			while ((line = r.readLine()) != null) {
			  sb.append(line + "\n");
			}
	    } catch (IOException e) {} finally {
			try {
				is.close();
			} catch (IOException e) {}
		}
	    return sb.toString();
	}
	public static String default_language = "eng";
	/**
	 * Raw category JSON; empty until set from the server reply or elsewhere, in which case
	 * getCatData uses the bundled defaults.
	 */
	public static String json_cat = "";
	public static String json_lev = "";
	/**
	 * Starts with English only; getCategories adds other languages as it finds them.
	 */
	public static List<GameLanguage> languages = new ArrayList<GameLanguage>() {
		{
			add(new GameLanguage("English","eng"));
		}
	};
}
