/*
 * Turns JSON text from a media server into in-memory results: flat category and title lists, one
 * title's details, a series split into season groups, account fields on a Domain, and app-wide
 * theme and domain settings written into static AppSettings fields. The series path has the most
 * steps. parseSeriesInfo builds season categories in a Hashtable keyed by season number, and hands
 * the episodes to one of the two parseJSONArrayForSeries overloads. Those attach each episode to
 * its season or to the catch-all "-1" entry, and parseSeriesInfo then prunes and may regroup the
 * list. parseRemoteServerSettings uses a root domain decrypted from a string resource to rewrite
 * image URLs and to recognise bare logo folders.
 */
package app.parser;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channels.ui.R;

import security.strings.StringCrypto;

/**
 * Static parsers that turn server JSON text into MediaItem lists, Domain fields and AppSettings
 * values. Each one catches its own exceptions and prints the stack trace, so callers never see a
 * parse error. They get whatever was built before the failure, which may be an empty or partly
 * filled result.
 */
public class MediaParser {

	
	/**
	 * Expects a JSON array of objects that each have category_id, category_name and an integer
	 * parent_id. An empty array gives a one-element list holding only the "All" entry, and text
	 * that is not a JSON array gives an empty list.
	 */
	public static LinkedList<MediaItem> parseCategoryInfo(String data) {
		LinkedList<MediaItem> result=new LinkedList<MediaItem>();
		try {
			JSONArray listItems=new JSONArray(data);

			MediaItem item;
			for (int i = 0; i < listItems.length(); i++) {
				item = new MediaItem();
				// A missing key throws out of the loop, so items already read are kept but the
				// "All" entry below is never added.
				item.setIdStr(listItems.getJSONObject(i).getString("category_id"));
				item.setName(listItems.getJSONObject(i).getString("category_name"));
				item.setParentId(listItems.getJSONObject(i).getInt("parent_id"));
				item.setVisible(true);
				result.addLast(item);
			}
			
			// The synthetic "All" entry is built after the loop and put at the head, so it is
			// always index 0 when parsing succeeds.
			item=new MediaItem();
			item.setIdStr("-1");
			item.setName("All");
			item.setParentId(-1);
			result.addFirst(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads episode objects and files each one under the category whose key equals the episode's
	 * "season" value. The "-1" entry must be present in categoryHash as the fallback, and parent
	 * must be non-null because its domain is copied to every episode.
	 */
	public static void parseJSONArrayForSeries(JSONArray jsArr, Hashtable<String, MediaItem> categoryHash, MediaItem parent) {
		try {
			
			MediaItem item, category;
			JSONObject o;

			JSONArray infoArray = null;
			// Once set, this makes the outer loop stop after one pass, because that pass has
			// already walked every element of jsArr.
			boolean flatArray = false;
			for (int i = 0; i < jsArr.length(); i++) {
				// If element i is itself an array, only that inner array is walked; if it is an
				// object, getJSONArray throws and tempArr stays the whole outer array.
				JSONArray tempArr = jsArr;
				try {
					tempArr = jsArr.getJSONArray(i);
				} catch (Exception ex) {
					// the array holds episodes directly instead of nested arrays
					flatArray = true;
				}
				for(int k=0;k<tempArr.length();k++){
					o = tempArr.getJSONObject(k);
					item = new MediaItem();
					item.setDomain(parent.getDomain());
					item.setIdStr(o.getString("id"));
					item.setTitle(o.getString("title"));
					// episode_num is stored as the description only as a default; a "plot" value
					// in info replaces it below.
					item.setDescription(o.getString("episode_num"));
					item.setExtension(o.getString("container_extension"));
					item.setSeriesName(o.getString("season"));
	
					// "info" may be an object or an array of objects; the catch switches to the
					// array form and sets o to null to choose the branch below.
					try {
						o = o.getJSONObject("info");
					} catch (Exception ex) {
						infoArray = o.getJSONArray("info");
						o = null;
					}
	
					if (o != null) {
						if (o.has("movie_image"))
							item.setSmallImage(o.getString("movie_image"));
						if (o.has("releaseDate"))
							item.setAddedDate(o.getString("releaseDate"));
						if (o.has("plot"))
							item.setDescription(o.getString("plot"));
						if (o.has("duration"))
							item.setLength(o.getString("duration"));
						// episode_run_time is checked after duration, so when both are present the
						// run time wins.
						if (o.has("episode_run_time"))
							item.setLength(o.getString("episode_run_time"));
	
					} else {
						// Each object in the info array is applied in turn, so a key found in a
						// later entry overwrites the value from an earlier one.
						for (int j = 0; j < infoArray.length(); j++) {
							o = infoArray.getJSONObject(j);
							if (o != null) {
								if (o.has("movie_image"))
									item.setSmallImage(o.getString("movie_image"));
								if (o.has("releaseDate"))
									item.setAddedDate(o.getString("releaseDate"));
								if (o.has("plot"))
									item.setDescription(o.getString("plot"));
								if (o.has("duration"))
									item.setLength(o.getString("duration"));
								if (o.has("episode_run_time"))
									item.setLength(o.getString("episode_run_time"));
							}
						}
					}
	
					// Season values are matched as strings against the season_number keys stored
					// by parseSeriesInfo, for example "2" finds the category put under "2"; an
					// unknown season falls back to the "-1" catch-all.
					category = categoryHash.get(item.getSeriesName());
					if (category == null)
						category = categoryHash.get("-1");
	
					category.addSubItem(item);
				}
				if(flatArray) break;
			}

		} catch (Exception ex) {
			// Any bad episode ends the whole walk here, leaving the episodes already attached in
			// place.
			ex.printStackTrace();
		}
	}

	/**
	 * Handles the form where episodes come as an object whose values are arrays, one per key, and
	 * passes each array to the array overload in key order.
	 */
	public static void parseJSONArrayForSeries(JSONObject jsObj,
			Hashtable<String, MediaItem> categoryHash, MediaItem parent) {
		try {
			Iterator<String> iter = jsObj.keys();
			JSONArray arr;
			while (iter.hasNext()) {
				String key = iter.next();
				// A value that is not an array throws JSONException, which stops the remaining
				// keys.
				arr = jsObj.getJSONArray(key);
				parseJSONArrayForSeries(arr,categoryHash, parent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads each title from numeric string keys, and the inner try makes a bad entry drop only
	 * that entry instead of ending the list.
	 */
	public static LinkedList<MediaItem> parseMediaHighLevelInfo(String data) {
		LinkedList<MediaItem> result=new LinkedList<MediaItem>();
		try {
			JSONArray listItems=new JSONArray(data);

			MediaItem item;
			for (int i = 0; i < listItems.length(); i++) {
				try{
					item = new MediaItem();
					item.setName(listItems.getJSONObject(i).getString("2"));
					item.setIdStr(listItems.getJSONObject(i).getString("4"));
					item.setSmallImage(listItems.getJSONObject(i).getString("5"));
					item.setRating(listItems.getJSONObject(i).getString("6"));
					item.setExtension(listItems.getJSONObject(i).getString("12"));
					// Key "10" is optional; the literal text "null" leaves the parent id unset,
					// while other text that is not a number throws and drops the entry.
					if (listItems.getJSONObject(i).has("10")) {
						if(listItems.getJSONObject(i).getString("10")!=null && !listItems.getJSONObject(i).getString("10").equals("null"))
							item.setParentId(Integer.parseInt(listItems.getJSONObject(i).getString("10")));
					}
					// The date is read last, so an entry without key "8" is dropped even though
					// its other fields were already set.
					item.setAddedDate(listItems.getJSONObject(i).getString("8"));
					result.addLast(item);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads two sections of the same text: display fields from "info" and identity fields from
	 * "movie_data". On any failure the partly filled item is still returned and the raw text is
	 * logged.
	 */
	public static MediaItem parseMediaItemDetail(String data) {
		MediaItem result = new MediaItem();
		try {
			JSONObject details = new JSONObject(data);
			// If "info" is missing, the exception skips the movie_data section too, so stream id
			// and extension stay unset.
			details = details.getJSONObject("info");
			if (details.has("name"))
				result.setName(details.getString("name"));
			if (details.has("movie_image"))
				result.setSmallImage(details.getString("movie_image"));
			if (details.has("releasedate"))
				result.setStartDateTime(details.getString("releasedate"));
			if (details.has("director"))
				result.setDirector(details.getString("director"));
			// "actors" takes precedence; "cast" is used only when "actors" is absent.
			if (details.has("actors"))
				result.setActors(details.getString("actors"));
			else if (details.has("cast"))
				result.setActors(details.getString("cast"));
			if (details.has("description"))
				result.setDescription(details.getString("description"));
			// "plot" is applied after "description", so it wins when both exist.
			if (details.has("plot"))
				result.setDescription(details.getString("plot"));
			if (details.has("mpaa_rating"))
				result.setRating(details.getString("mpaa_rating"));
			// "rating" is a fallback used only when mpaa_rating was absent or empty.
			if (result.getRating() == null || result.getRating().length() == 0)
				if (details.has("rating"))
					result.setRating(details.getString("rating"));
			// Genre is kept as one list entry holding the raw string, without splitting on commas.
			if (details.has("Genre")) {
				LinkedList<String> genreList = new LinkedList<String>(); 
				genreList.add(details.getString("Genre"));
				result.setGenres(genreList);
			}
			if (details.has("backdrop_path"))
				result.setLargeImage(details.getString("backdrop_path"));
			if (details.has("duration"))
				result.setLength(details.getString("duration"));

			// The text is parsed again because details was narrowed to the "info" object above.
			details = new JSONObject(data);
			details = details.getJSONObject("movie_data");
			result.setIdStr(details.getString("stream_id"));
			// The movie_data name fills in only when info gave no name.
			if (result.getName() == null)
				if (details.has("name"))
					result.setName(details.getString("name"));
			result.setExtension(details.getString("container_extension"));
		} catch (Exception er) {
			er.printStackTrace();
			Log.d("Exception on JSON", data);
		}
		return result;
	}
	
	
	/**
	 * Applies a settings response to static AppSettings fields and rebuilds the domain list.
	 * Branding fields are only touched when "premium" is exactly "true"; otherwise they keep
	 * whatever an earlier call left in them.
	 */
	public static void parseRemoteServerSettings(String response, Context context) {

		try {
			JSONObject settings = new JSONObject(response);
			
			// The resource string is decrypted and its "loaddata.php" part is removed, so
			// rootDomain ends in the directory that image paths are rebased onto.
			String rootDomain = StringCrypto.decryptString(context.getString(R.string.domain));
			rootDomain=rootDomain.replace("loaddata.php", "");
			// len is the length of rootDomain and is used below to cut that many leading
			// characters off the server's image URLs.
			int len=rootDomain.length();

			if (settings.has("version")) {
				AppSettings.DATA_VERSION = settings.getString("version");
			}
			
			// Premium is cleared on every call, so a response without "premium" turns premium mode
			// off.
			AppSettings.PREMIUM = false;
			if (settings.has("premium")) {
				AppSettings.PREMIUM = false;
				if (settings.getString("premium").equals("true")) {
					
					AppSettings.PREMIUM = true;

					if (settings.has("posterFontSize")) {
						try {
							AppSettings.posterFontSize = settings.getInt("posterFontSize");
							// Sizes below 8, and values that are not integers, fall back to 18;
							// for example 6 becomes 18 while 12 is kept.
							if (AppSettings.posterFontSize < 8)
								AppSettings.posterFontSize = 18;
						} catch (Exception ex) {
							AppSettings.posterFontSize = 18;

						}
					}

					if (settings.has("serieslogo")) {
						AppSettings.serieslogo = settings.getString("serieslogo");
						if (AppSettings.serieslogo != null && AppSettings.serieslogo.trim().length()==0)
							AppSettings.serieslogo = null;
						// A logo value equal to the bare logo folder under rootDomain names no
						// file, so it is cleared to null like a blank value.
						if (AppSettings.serieslogo != null
								&& AppSettings.serieslogo.equals(rootDomain+ "images/logos/"))
							AppSettings.serieslogo = null;
					}
					if (settings.has("tvlogo")) {
						AppSettings.tvlogo = settings.getString("tvlogo");
						if (AppSettings.tvlogo != null && AppSettings.tvlogo.trim().length()==0)
							AppSettings.tvlogo = null;

						if (AppSettings.tvlogo != null
								&& AppSettings.tvlogo.equals(rootDomain + "images/logos/"))
							AppSettings.tvlogo = null;
					}

					if (settings.has("selectplayerbackgroundcolour")) {
						AppSettings.selectplayerbackgroundcolour = settings
								.getString("selectplayerbackgroundcolour");
						// Unlike the other colour fields, this one is also set to null when the
						// JSON value is null.
						if (AppSettings.selectplayerbackgroundcolour == null
								|| AppSettings.selectplayerbackgroundcolour.trim()
										.length() == 0)
							AppSettings.selectplayerbackgroundcolour = null;
					}
					// Login Page
					if (settings.has("logonbackgroundimage")) {
						AppSettings.BACKGROUNDIMAGELOGON = settings
								.getString("logonbackgroundimage");
						if (AppSettings.BACKGROUNDIMAGELOGON != null
								&& AppSettings.BACKGROUNDIMAGELOGON.trim().length() == 0)
							AppSettings.BACKGROUNDIMAGELOGON = null;
					}
						
					// Home Page
					if (settings.has("homepagebackgroundimage")) {
						AppSettings.BACKGROUNDIMAGEMAINPAGE = settings
								.getString("homepagebackgroundimage");
						if (AppSettings.BACKGROUNDIMAGEMAINPAGE != null
								&& AppSettings.BACKGROUNDIMAGEMAINPAGE.trim().length() == 0)
							AppSettings.BACKGROUNDIMAGEMAINPAGE = null;
					}
					
					if (settings.has("searchboxbackgroundcolour")) {
						AppSettings.searchboxbackgroundcolour = settings
								.getString("searchboxbackgroundcolour");
						if (AppSettings.searchboxbackgroundcolour != null
								&& AppSettings.searchboxbackgroundcolour.trim().length() == 0)
							AppSettings.searchboxbackgroundcolour = null;
					}
					if (settings.has("searchboxbackgroundhighlightcolour")) {
						AppSettings.searchboxbackgroundhighlightcolour = settings
								.getString("searchboxbackgroundhighlightcolour");
						if (AppSettings.searchboxbackgroundhighlightcolour != null
								&& AppSettings.searchboxbackgroundhighlightcolour.trim().length() == 0)
							AppSettings.searchboxbackgroundhighlightcolour = null;
					}

					if (settings.has("searchboxtextcolour")) {
						AppSettings.searchboxtextcolour = settings
								.getString("searchboxtextcolour");
						if (AppSettings.searchboxtextcolour != null
								&& AppSettings.searchboxtextcolour.trim().length() == 0)
							AppSettings.searchboxtextcolour = null;
					}
					
					if (settings.has("refreshbackgroundcolour")) {
						AppSettings.refreshbackgroundcolour = settings
								.getString("refreshbackgroundcolour");
						if (AppSettings.refreshbackgroundcolour != null
								&& AppSettings.refreshbackgroundcolour.trim().length() == 0)
							AppSettings.refreshbackgroundcolour = null;
					}
					if (settings.has("refreshbackgroundhighlightcolour")) {
						AppSettings.refreshbackgroundhighlightcolour = settings
								.getString("refreshbackgroundhighlightcolour");
						if (AppSettings.refreshbackgroundhighlightcolour != null
								&& AppSettings.refreshbackgroundhighlightcolour.trim().length() == 0)
							AppSettings.refreshbackgroundhighlightcolour = null;
					}

					if (settings.has("settingsbackgroundcolour")) {
						AppSettings.settingsbackgroundcolour = settings
								.getString("settingsbackgroundcolour");
						if (AppSettings.settingsbackgroundcolour != null
								&& AppSettings.settingsbackgroundcolour.trim().length() == 0)
							AppSettings.settingsbackgroundcolour = null;
					}
					if (settings.has("settingsbackgroundhighlightcolour")) {
						AppSettings.settingsbackgroundhighlightcolour = settings
								.getString("settingsbackgroundhighlightcolour");
						if (AppSettings.settingsbackgroundhighlightcolour != null
								&& AppSettings.settingsbackgroundhighlightcolour.trim().length() == 0)
							AppSettings.settingsbackgroundhighlightcolour = null;
					}

					// Categories
					if (settings.has("categoriesboxbackgroundcolour")) {
						AppSettings.categoriesboxbackgroundcolour = settings
								.getString("categoriesboxbackgroundcolour");
						if (AppSettings.categoriesboxbackgroundcolour != null
								&& AppSettings.categoriesboxbackgroundcolour.trim().length() == 0)
							AppSettings.categoriesboxbackgroundcolour = null;
					}
					if (settings.has("categoriesboxbackgroundhighlightcolour")) {
						AppSettings.categoriesboxbackgroundhighlightcolour = settings
								.getString("categoriesboxbackgroundhighlightcolour");
						if (AppSettings.categoriesboxbackgroundhighlightcolour != null
								&& AppSettings.categoriesboxbackgroundhighlightcolour.trim().length() == 0)
							AppSettings.categoriesboxbackgroundhighlightcolour = null;
					}
					if (settings.has("categoriesboxtextcolour")) {
						AppSettings.categoriesboxtextcolour = settings
								.getString("categoriesboxtextcolour");
						if (AppSettings.categoriesboxtextcolour != null
								&& AppSettings.categoriesboxtextcolour.trim().length() == 0)
							AppSettings.categoriesboxtextcolour = null;
					}
					// VOD Titles
					if (settings.has("vodtitlebackgroundcolour")) {
						AppSettings.vodtitlebackgroundcolour = settings
								.getString("vodtitlebackgroundcolour");
						if (AppSettings.vodtitlebackgroundcolour != null
								&& AppSettings.vodtitlebackgroundcolour.trim().length() == 0)
							AppSettings.vodtitlebackgroundcolour = null;
					}
					if (settings.has("vodtitletextcolour")) {
						AppSettings.vodtitletextcolour = settings
								.getString("vodtitletextcolour");
						if (AppSettings.vodtitletextcolour != null
								&& AppSettings.vodtitletextcolour.trim().length() == 0)
							AppSettings.vodtitletextcolour = null;
					}
					

					// Category Filter
					if (settings.has("categoryfilterbackgroundcolour")) {
						AppSettings.categoryfilterbackgroundcolour = settings
								.getString("categoryfilterbackgroundcolour");
						if (AppSettings.categoryfilterbackgroundcolour != null
								&& AppSettings.categoryfilterbackgroundcolour.trim().length() == 0)
							AppSettings.categoryfilterbackgroundcolour = null;
					}
					if (settings.has("categoryfilterbackgroundhighlightcolour")) {
						AppSettings.categoryfilterbackgroundhighlightcolour = settings
								.getString("categoryfilterbackgroundhighlightcolour");
						if (AppSettings.categoryfilterbackgroundhighlightcolour != null
								&& AppSettings.categoryfilterbackgroundhighlightcolour.trim().length() == 0)
							AppSettings.categoryfilterbackgroundhighlightcolour = null;
					}
					if (settings.has("categoryfiltertextcolour")) {
						AppSettings.categoryfiltertextcolour = settings
								.getString("categoryfiltertextcolour");
						if (AppSettings.categoryfiltertextcolour != null
								&& AppSettings.categoryfiltertextcolour.trim().length() == 0)
							AppSettings.categoryfiltertextcolour = null;
					}
					

					// *******************************************************************************//
					// Login
					// *******************************************************************************//
					if (settings.has("loginbackgroundcolour")) {
						AppSettings.loginbackgroundcolour = settings
								.getString("loginbackgroundcolour");
						if (AppSettings.loginbackgroundcolour != null
								&& AppSettings.loginbackgroundcolour.trim().length() == 0)
							AppSettings.loginbackgroundcolour = null;
					}
					if (settings.has("loginbackgroundhighlightcolour")) {
						AppSettings.loginbackgroundhighlightcolour = settings
								.getString("loginbackgroundhighlightcolour");
						if (AppSettings.loginbackgroundhighlightcolour != null
								&& AppSettings.loginbackgroundhighlightcolour.trim().length() == 0)
							AppSettings.loginbackgroundhighlightcolour = null;
					}
					if (settings.has("logintextcolour")) {
						AppSettings.logintextcolour = settings
								.getString("logintextcolour");
						if (AppSettings.logintextcolour != null
								&& AppSettings.logintextcolour.trim().length() == 0)
							AppSettings.logintextcolour = null;
					}
				}
			}

			// The list is replaced, not appended to, so domains from an earlier response are
			// dropped before the new ones are read.
			AppSettings.DOMAINS = new LinkedList<Domain>();
			int i = 1;
			// Keys are numbered from 1 with no gaps: domain1, domain2 and so on; the loop stops at
			// the first missing or blank URL, so domain1 and domain3 without domain2 yields one
			// domain.
			while (settings.has(String.format("domain%s", i))) {
				String domainUrl = settings.getString(String.format("domain%s", i));
				if (domainUrl == null || domainUrl.trim().length() <= 0)
					break;
				Domain rmDomain = new Domain();
				rmDomain.setName(settings.getString(String.format("domain%sname", i)));
				rmDomain.setUrl(settings.getString(String.format("domain%s",i)));
				// domainNname and domainNm3u8 must both exist and m3u8 must be an integer, else
				// the exception skips the rest of this method, including the background image and
				// logo; 1 maps to "true" and any other number to "false".
				rmDomain.setM3u8(settings.getInt(String.format("domain%sm3u8",i))==1?"true":"false");
				AppSettings.DOMAINS.addLast(rmDomain);
				i++;
			}

			// BACKGROUNDCOLOR is left unchanged when the key is absent, unlike the image and logo,
			// which are reset to null.
			if (settings.has("backgroundcolour")) {
				AppSettings.BACKGROUNDCOLOR = settings.getString("backgroundcolour");
			}
			if (settings.has("backgroundimage")) {
				AppSettings.BACKGROUNDIMAGE = settings.getString("backgroundimage");
				if (AppSettings.BACKGROUNDIMAGE != null && AppSettings.BACKGROUNDIMAGE.trim().length() > 0) {
					// Spaces are encoded as %20 before rebasing so the resulting URL can be
					// requested.
					AppSettings.BACKGROUNDIMAGE=AppSettings.BACKGROUNDIMAGE.replace(" ", "%20");
					// The first len characters of the server URL are replaced by rootDomain; for
					// example with a 20-character rootDomain, a URL of 35 characters keeps its
					// last 15 characters behind the local root. A URL shorter than len throws and
					// skips the logo step.
					AppSettings.BACKGROUNDIMAGE = rootDomain
							+ AppSettings.BACKGROUNDIMAGE.substring(len);

				}
			} else
				AppSettings.BACKGROUNDIMAGE = null;

			if (settings.has("logo")) {
				AppSettings.LOGO = settings.getString("logo");
				// A blank logo is kept as is rather than set to null; only a missing key gives
				// null.
				if (AppSettings.LOGO != null && AppSettings.LOGO.trim().length() > 0) {
					AppSettings.LOGO=AppSettings.LOGO.replace(" ", "%20");
					AppSettings.LOGO = rootDomain + AppSettings.LOGO.substring(len);
				}
			} else
				AppSettings.LOGO = null;

		}catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the series list, one item per JSON object. The keys name, series_id, cover, plot,
	 * director, genre, releaseDate, rating, backdrop_path and cast are all required, and a missing
	 * one ends the list at that point.
	 */
	public static LinkedList<MediaItem> parseSeriesHeaders(String data) {
		LinkedList<MediaItem> result=new LinkedList<MediaItem>();
		try {
			JSONArray listItems=new JSONArray(data);
			JSONObject jsonItem;
			MediaItem item;
			for (int i = 0; i < listItems.length(); i++) {
				jsonItem=listItems.getJSONObject(i);
				
				item = new MediaItem();
				item.setName(jsonItem.getString("name"));
				item.setIdStr(jsonItem.getString("series_id"));
				item.setSmallImage(jsonItem.getString("cover"));
				item.setDescription(jsonItem.getString("plot"));
				item.setDirector(jsonItem.getString("director"));
				// Genres are split on commas without trimming, so "Drama, Comedy" gives "Drama"
				// and " Comedy".
				String [] genreArray = jsonItem.getString("genre").split(",");
				LinkedList<String> genreList = new LinkedList<String>(); 
				for(String genre : genreArray)
					genreList.addLast(genre);
				
				item.setGenres(genreList);
				item.setAddedDate(jsonItem.getString("releaseDate"));
				item.setRating(jsonItem.getString("rating"));
				item.setLargeImage(jsonItem.getString("backdrop_path"));
				try{
					item.setParentId(jsonItem.getInt("category_id"));
				}catch(Exception ex){
					// A category_id that is missing or not an integer is marked with -200 instead
					// of failing the item.
					item.setParentId(-200);
				}
				item.setActors(jsonItem.getString("cast"));
				result.addLast(item);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Returns season categories, each holding its episodes, for one series. parent supplies the
	 * domain copied to seasons and episodes; on a parse failure the list built so far is returned.
	 */
	public static LinkedList<MediaItem> parseSeriesInfo(String data,  MediaItem parent) {
		JSONObject resp;
		LinkedList<MediaItem> result=new LinkedList<MediaItem>();
		Hashtable<String, MediaItem> categoryHash;
		try {
			resp = new JSONObject(data);
			
			JSONArray seasons;
			// A response without a seasons array is treated as having none, so every episode lands
			// in the "View All" entry.
			try{
				seasons=resp.getJSONArray("seasons");
			}catch(Exception ex){
				seasons=new JSONArray();
			}
			
			categoryHash=new Hashtable<String, MediaItem>();
			MediaItem category, item;
			
			// The catch-all is keyed by "-1" in its description, matching the fallback key used by
			// parseJSONArrayForSeries.
			category=new MediaItem();
			category.setDescription("-1");
			category.setName("View All");
			categoryHash.put(category.getDescription(), category);
			result.addFirst(category);

			for (int i = 0; i < seasons.length(); i++) {
				category=new MediaItem();
				category.setDomain(parent.getDomain());
				category.setName(seasons.getJSONObject(i).getString("name"));
				if(seasons.getJSONObject(i).has("air_date"))
					category.setAddedDate(seasons.getJSONObject(i).getString("air_date"));
				else if(seasons.getJSONObject(i).has("air_Date"))
					category.setAddedDate(seasons.getJSONObject(i).getString("air_Date"));
				category.setSubCount(seasons.getJSONObject(i).getString("episode_count"));
				// season_number is both the description and the hash key, so episodes are matched
				// to seasons by this value.
				category.setDescription(seasons.getJSONObject(i).getString("season_number"));
				category.setSmallImage(seasons.getJSONObject(i).getString("cover"));
				if(seasons.getJSONObject(i).has("id")){
					category.setId(seasons.getJSONObject(i).getInt("id"));
				}
				// A repeated season_number replaces the earlier hash entry, though both categories
				// stay in the result list.
				categoryHash.put(category.getDescription(), category);
				result.addLast(category);
			}
			
			// "episodes" is tried as an array first, then as an object keyed per season; if it is
			// neither, the second lookup throws to the outer catch and the unpruned list is
			// returned.
			try{
				JSONArray episodesResp = resp
						.getJSONArray("episodes");
				parseJSONArrayForSeries(episodesResp, categoryHash,parent);

			}catch(Exception ex){
				JSONObject episodeResp = resp
						.getJSONObject("episodes");
				parseJSONArrayForSeries(episodeResp, categoryHash,parent);

				
			}
			
			// Index 0 is still the "View All" entry here because it was added first and nothing
			// has removed it yet.
			category = result.get(0);

			if (category.getSubItems() == null
					|| category.getSubItems().size() == 0)
				result.removeFirst();

			// Removal is done from a separate list because removing from result while iterating
			// over it would throw ConcurrentModificationException.
			LinkedList<MediaItem> deletes = new LinkedList<MediaItem>();
			for (MediaItem es : result)
				if (es.getSubItems() == null)
					deletes.add(es);
			for (MediaItem es : deletes)
				result.remove(es);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			// a single "view all" entry gets split into one entry per season
			if (result.size() == 1) {
				// This block runs when only "View All" is left, which happens when no episode
				// matched a listed season, for example when seasons were missing from the
				// response.
				MediaItem root = result.getFirst();
				if ("-1".equals(root.getDescription())) {
					LinkedList<MediaItem> subItems = root.getSubItems();
					MediaItem parentTemp = null;
					String prevId = null;
					// Groups only consecutive items that share a season, so episodes must
					// already be sorted. For example, seasons 1,1,2,1 give three groups:
					// Season 1, Season 2 and Season 1 again.
					for (MediaItem item : subItems) {
						// The first episode opens the first group; later a change of season value
						// closes the current group into result and opens a new one.
						if (prevId == null) {
							prevId = item.getSeriesName();
							parentTemp = new MediaItem();
							parentTemp.setDescription(prevId);
							// The name is formatted from the season value, so season "2" gives
							// "Season 2<<GEN".
							parentTemp.setName(String.format("Season %1$s<<GEN", prevId));
						} else if (prevId != null&& !prevId.equals(item.getSeriesName())) {
							result.addLast(parentTemp);
							prevId = item.getSeriesName();
							parentTemp = new MediaItem();
							parentTemp.setDescription(prevId);
							parentTemp.setName(String.format("Season %1$s<<GEN", prevId));
						}
						parentTemp.addSubItem(item);
					}
					// The last open group is added after the loop because the loop only adds a
					// group when a new season starts.
					result.addLast(parentTemp);
					// The original "View All" root at index 0 is then dropped, leaving only the
					// generated season groups.
					result.remove(0);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;

	}
	
	
	/**
	 * Copies account and server fields from the response onto the given domain in place. On a
	 * failure the text is logged and the domain keeps whatever fields were set before it.
	 */
	public static void parseUserInfo(String data, Domain domain) {

		JSONObject parent;
		try {
			parent = new JSONObject(data);
			JSONObject child = parent.getJSONObject("user_info");
			domain.setAuth(child.getString("auth"));
			// An auth value of "0" stops here, so the account and server fields below keep their
			// previous values.
			if (domain.getAuth().equals("0")) {
				return;
			}
			domain.setMaxConnections(child.getString("max_connections"));
			domain.setExpDate(child.getString("exp_date"));
			domain.setStatus(child.getString("status"));
			domain.setActiveConnections(child.getString("active_cons"));
			domain.setAllowedOutputFormats(child.getString("allowed_output_formats"));

			// server_info is read only after every user_info field is present, so a missing
			// user_info key leaves all server fields unchanged.
			child = parent.getJSONObject("server_info");
			domain.setReturnedURL(child.getString("url"));
			domain.setPort(child.getString("port"));
			domain.setHttpsPort(child.getString("https_port"));
			domain.setProtocol(child.getString("server_protocol"));
			domain.setRtmpPort(child.getString("rtmp_port"));

		} catch (Exception ex) {
			Log.d("ExceptionJSON", data);
			ex.printStackTrace();
		}
	}


	
}
