/*
 * Loads the bundled config.json once into a process-wide singleton and answers every lookup from
 * that parsed JSON object. Sections, tabs and keyed objects come back as DataRows, and
 * ThemeManager reads theme values through the package-private getConfig. The URL builders join
 * server_url, "/api/" and path parts, then add a query string built by query. The device-scoped
 * endpoints add the id that getDeviceId keeps in preferences. App.get() must already hold the
 * application before the first get(), because the asset is opened through it.
 */
package com.zalralor.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalralor.helpers.App;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.L;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's config, shipped as assets/config.json: sections, tabs, launcher data, theme, feature
 * switches and the backend's address (server_url). Builds the backend's URLs.
 */
public class ConfigManager {
	public static final String TAG = ConfigManager.class.getName();
	/**
	 * Null until a get() call parses the asset, and still null after a failed read.
	 */
	private static ConfigManager instance;

	private final JsonObject config;

	private ConfigManager(JsonObject config) {
		this.config = config;
	}

	/**
	 * Synchronized, so two threads can't both parse the asset. If reading fails, the error is
	 * logged, null is returned, and the next call tries again.
	 */
	public static synchronized ConfigManager get() {
		if (instance == null) {
			try (InputStreamReader r = new InputStreamReader(App.get().getAssets().open("config.json"), "UTF-8")) {
				instance = new ConfigManager(new JsonParser().parse(r).getAsJsonObject());
			} catch (Exception e) {
				L.e(TAG, "config.json can't be read", e);
			}
		}
		return instance;
	}

	/**
	 * Package-private so ThemeManager reads its theme and backgrounds sections from this same
	 * parsed object.
	 */
	JsonObject getConfig() {
		return config;
	}

	public boolean hasSection(String controller) {
		// sections must be an array of strings. The match is exact and case-sensitive, as in App's
		// check for "MusicViewController".
		for (JsonElement e : config.getAsJsonArray("sections")) {
			if (e.getAsString().equals(controller)) return true;
		}
		return false;
	}

	public List<DataRow> getTabData() {
		List<DataRow> rows = new ArrayList<DataRow>();
		// Each tab object becomes one DataRow, kept in config order.
		for (JsonElement e : config.getAsJsonArray("tabs")) rows.add(new DataRow(e.getAsJsonObject()));
		return rows;
	}

	/**
	 * A categorized tab's section: "CategorizedNewsViewController" gives "news". Other
	 * controllers have none and give null.
	 */
	public static String getSectionForCategory(String tabController) {
		// Both affixes are required: "CategorizedNews" and "NewsViewController" both give null.
		if (tabController == null || !tabController.startsWith("Categorized") || !tabController.endsWith("ViewController")) return null;
		return tabController.substring("Categorized".length(), tabController.length() - "ViewController".length()).toLowerCase();
	}

	public DataRow getData(int keyId) {
		// Keys.get turns the resource id into the config key of an object.
		return new DataRow(config.getAsJsonObject(Keys.get(keyId)));
	}

	public boolean isSharingFeatureEnabled() {
		// The key must be present: config.get gives null for a missing key, and the call then
		// throws.
		return config.get("sharing_enabled").getAsBoolean();
	}

	public boolean isCommentFeatureEnabled() {
		return config.get("comments_enabled").getAsBoolean();
	}

	/**
	 * This installation's id, made once and kept: the backend keeps favorites, likes and comments
	 * per device.
	 */
	public String getDeviceId() {
		PreferenceManager prefs = PreferenceManager.get();
		String id = prefs.getString("device_id");
		if (id == null) {
			// A random UUID gives each installation its own id. It is saved at once, so later
			// calls return the same value.
			id = UUID.randomUUID().toString();
			prefs.setString("device_id", id);
		}
		return id;
	}

	public String getServerUrl() {
		return config.get("server_url").getAsString();
	}

	private String api(String... parts) {
		// Parts are joined with no separator, so each part carries its own slashes. For example,
		// getNewsUrl(2, "world") gives server_url + "/api/news/world/2".
		return Strings.build(getServerUrl(), "/api/", Strings.build(parts));
	}

	/**
	 * "?a=1&c=3" from the pairs a, 1, b, "", c, 3: a pair with an empty value is left out, and
	 * no pair at all gives "".
	 */
	static String query(String... pairs) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				// Pairs are read two at a time, key then value, and each value is URL-encoded, so
				// "a b" is sent as "a+b".
				if (Utils.isEmpty(pairs[i + 1])) continue;
				sb.append(sb.length() == 0 ? "?" : "&").append(pairs[i]).append("=").append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
		} catch (Exception e) {
			L.e(TAG, "", e);
		}
		return sb.toString();
	}

	public String getCategoriesUrl(String section) { return api("categories/", section); }
	public String getCategorizedSectionUrl(String section, String categoryId) { return api(section, "/category/", categoryId); }
	public String getItemsUrl(int itemCategory, String page) { return api("items/", String.valueOf(itemCategory), "/", page); }
	public String getItemsDetailUrl(String guid) { return api("items/detail/", guid); }
	public String getToursUrl(String id, int page, String from, String to) {
		// Empty from and to are left out, so getToursUrl("7", 1, "", "") ends at "/api/tours/7/1"
		// with no query.
		return api("tours/", id, "/", String.valueOf(page), query("from", from, "to", to));
	}
	public String getToursDetailUrl(String guid) { return api("tours/detail/", guid); }
	public String getAttendeesUrl(String page) { return api("attendees/", page); }
	/**
	 * Flags and the app image are static files served outside /api/.
	 */
	public String getFlagUrl(String country) { return Strings.build(getServerUrl(), "/images/flags/", country, ".png"); }
	public String getDiscographyUrl(String page) { return api("discography/", page); }
	public String getDiscographyDetailUrl(String guid) { return api("discography/detail/", guid); }
	/**
	 * The query puts the device id before the guid.
	 */
	public String getFavoritesUrl(String action, String guid) { return api("favorites/", action, query("device", getDeviceId(), "guid", guid)); }
	public String getLikesUrl(String action, String guid) { return api("likes/", action, query("device", getDeviceId(), "guid", guid)); }
	public String getCommentsUrl(String action, String guid, String text) {
		return api("comments/", action, query("guid", guid, "device", getDeviceId(), "text", text));
	}
	public String getFeaturesUrl(String page) { return api("features/", page); }
	public String getMusicUrl(String page) { return api("music/", page); }
	public String getMusicDetailUrl(String guid) { return api("music/detail/", guid); }
	public String getNewsUrl(int page, String category) { return api("news/", category, "/", String.valueOf(page)); }
	public String getNewsDetailUrl(String guid) { return api("news/detail/", guid); }
	public String getPhotosUrl(String page) { return api("photos/", page); }
	public String getLocationsUrl(String latitude, String longitude, String page, String category) {
		// Example: lat "1.5", lng "2", page "3" and an empty category give
		// "/api/locations/3?lat=1.5&lng=2".
		return api("locations/", page, query("lat", latitude, "lng", longitude, "category", category));
	}
	public String getLocationsDetailUrl(String id) { return api("locations/detail/", id); }
	public String getRosterUrl(String page) { return api("roster/", page); }
	public String getMenusUrl(String action, String guid) { return api("menus/", action, query("guid", guid)); }
	public String getTopUsersUrl(String period, int page) { return api("topusers/", period, "/", String.valueOf(page)); }
	public String getApplicationImageUrl(int width, int height) {
		return Strings.build(getServerUrl(), "/images/app_", String.valueOf(width), "x", String.valueOf(height), ".png");
	}
}
