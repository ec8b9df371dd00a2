/*
 * Parses the JSON configuration once in load and keeps it as a process-wide instance that get()
 * returns. load must run before get(), which returns null until then. The server address is read
 * at construction and prefixes every URL that url() builds. Tabs are read from the same JSON on
 * each call. ThemeManager reads its parts through the package-private getJson and getStrings.
 */
package com.zalralor.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalralor.app_2540.R;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's configuration (assets/config.json): the content server's address, the tabs, launcher
 * data, theme and features. Builds every feed URL from the server's address.
 */
public class ConfigManager {

	private static final String CATEGORIES_CONTROLLER = "CategoriesViewController";
	/**
	 * Replaced by each load; null until the first one.
	 */
	private static ConfigManager instance;

	private final JsonObject config;
	private final DataRow root;
	private final String baseUrl;

	private ConfigManager(JsonObject config) {
		this.config = config;
		root = new DataRow(config);
		// Read once, so every URL this instance builds starts with the same address.
		baseUrl = root.getValue(R.string.K_BASE_URL);
	}

	public static void load(String json) {
		// Gson throws on malformed text, and getAsJsonObject throws when the top level is not an
		// object; in both cases instance keeps its earlier value.
		instance = new ConfigManager(JsonParser.parseString(json).getAsJsonObject());
		// Stored only here, from the tab list as it is at load time.
		PreferenceManager.get().setBoolean("has_music_section", instance.hasSection("MusicViewController"));
	}

	public static ConfigManager get() {
		return instance;
	}

	/**
	 * The id is turned into the JSON key by Keys.get; the member must be an object.
	 */
	JsonObject getJson(int keyResId) {
		return config.getAsJsonObject(Keys.get(keyResId));
	}

	List<String> getStrings(int keyResId) {
		List<String> strings = new ArrayList<>();
		// The key must name an array whose elements are strings; getAsString throws on anything
		// else.
		for (JsonElement e : config.getAsJsonArray(Keys.get(keyResId))) {
			strings.add(e.getAsString());
		}
		return strings;
	}

	public DataRow getData(int keyResId) {
		return new DataRow(getJson(keyResId));
	}

	/**
	 * Builds fresh DataRows from the JSON on every call, so hasSection re-reads all tabs each
	 * time.
	 */
	public List<DataRow> getTabData() {
		List<DataRow> tabs = new ArrayList<>();
		for (JsonElement tab : config.getAsJsonArray(Keys.get(R.string.K_TABS))) {
			tabs.add(new DataRow(tab.getAsJsonObject()));
		}
		return tabs;
	}

	public boolean hasSection(String tabController) {
		for (DataRow tab : getTabData()) {
			// Exact, case-sensitive match; the first matching tab ends the search.
			if (tabController.equals(tab.getValue(R.string.K_TAB_CONTROLLER))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A tab controller named <Section>CategoriesViewController shows the categories of that
	 * section: "ItemsCategoriesViewController" gives "items". Any other controller gives null.
	 */
	public static String getSectionForCategory(String tabController) {
		// The last check rejects the bare suffix, which would otherwise give an empty section.
		if (tabController == null || !tabController.endsWith(CATEGORIES_CONTROLLER) || tabController.equals(CATEGORIES_CONTROLLER)) {
			return null;
		}
		// For "ItemsCategoriesViewController", 29 characters minus the 24-character suffix leaves
		// "Items", lower-cased to "items".
		return tabController.substring(0, tabController.length() - CATEGORIES_CONTROLLER.length()).toLowerCase();
	}

	public boolean isSharingFeatureEnabled() {
		// parseBoolean gives true only for "true" in any case; a missing value or other text gives
		// false.
		return Boolean.parseBoolean(root.getValue(R.string.K_SHARING));
	}

	public boolean isCommentFeatureEnabled() {
		return Boolean.parseBoolean(root.getValue(R.string.K_COMMENTS));
	}

	/**
	 * The server's address followed by each part that is not null, separated by slashes.
	 */
	private String url(String... parts) {
		// With address B, url("favorites", "add", null) gives "B/favorites/add", so optional
		// trailing parts simply drop out.
		StringBuilder url = new StringBuilder(baseUrl);
		for (String part : parts) {
			if (part != null) {
				url.append('/').append(part);
			}
		}
		return url.toString();
	}

	/**
	 * A null section gives B/categories.
	 */
	public String getCategoriesUrl(String section) { return url("categories", section); }
	public String getCategorizedSectionUrl(String section, String categoryId) { return url(section, "category", categoryId); }
	/**
	 * Query strings travel inside one part and are joined as given, without encoding: start "0"
	 * gives B/attendees?start=0.
	 */
	public String getAttendeesUrl(String start) { return url("attendees?start=" + start); }
	public String getFlagUrl(String country) { return url("files", "flags", country + ".png"); }
	public String getNewsUrl(int page, String start) { return url("news?page=" + page + "&start=" + start); }
	public String getNewsDetailUrl(String guid) { return url("news", guid); }
	public String getPhotosUrl(String start) { return url("photos?start=" + start); }
	public String getFeaturesUrl(String start) { return url("features?start=" + start); }
	public String getLocationsUrl(String latitude, String longitude, String start, String categoryId) {
		// Latitude alone decides whether both coordinates are added; lat "1", lng "2", start "0"
		// and no category give B/locations?start=0&lat=1&lng=2.
		return url("locations?start=" + start + (latitude == null ? "" : "&lat=" + latitude + "&lng=" + longitude) + (categoryId == null ? "" : "&category=" + categoryId));
	}
	public String getLocationsDetailUrl(String id) { return url("locations", id); }
	public String getFavoritesUrl(String action, String guid) { return url("favorites", action, guid); }
	public String getLikesUrl(String action, String guid) { return url("likes", action, guid); }
	public String getCommentsUrl(String action, String guid) { return url("comments", action, guid); }
	public String getShareUrl(String shareType, String guid) { return url("share", shareType, guid); }
	public String getToursUrl(String start, int page, String from, String to) { return url("tours?start=" + start + "&page=" + page + "&from=" + from + "&to=" + to); }
	public String getToursDetailUrl(String id) { return url("tours", id); }
	public String getRosterUrl(String start) { return url("roster?start=" + start); }
	public String getDiscographyUrl(String start) { return url("discography?start=" + start); }
	public String getDiscographyDetailUrl(String guid) { return url("discography", guid); }
	/**
	 * The id and query share one part: (3, "0") gives B/items/3?start=0.
	 */
	public String getItemsUrl(int sectionId, String start) { return url("items", sectionId + "?start=" + start); }
	public String getItemsDetailUrl(String guid) { return url("items", "detail", guid); }
	public String getMenusUrl(String action, String guid) { return url("menus", action, guid); }
	public String getTopUsersUrl(String filter, int page) { return url("topusers", filter + "?page=" + page); }
	public String getMusicUrl(String start) { return url("music?start=" + start); }
	public String getMusicDetailUrl(String guid) { return url("music", guid); }
	public String getApplicationImageUrl(int width, int height) { return url("files", "icon.png?w=" + width + "&h=" + height); }
}
