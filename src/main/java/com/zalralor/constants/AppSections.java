/*
 * Fixed strings sent with each data request and compared with equals by DataAccess.newModel. MUSIC
 * and NEWS get their own models; every other value gets DefaultDataRowModel. The string is also
 * handed back to the listener, so a screen can tell which feed answered.
 */
package com.zalralor.constants;

/**
 * Feed types: each names the screen whose data model a feed is parsed into.
 */
public class AppSections {
	public static final String CATEGORIES = "CategoriesActivity";
	public static final String ITEMS_DETAIL = "ItemsDetailActivity";
	public static final String TOUR = "TourActivity";
	public static final String TOUR_DETAIL = "TourDetailActivity";
	public static final String ATTENDEES = "AttendeesActivity";
	public static final String DISCOGRAPHY = "DiscographyActivity";
	public static final String FAVORITES = "FavoritesActivity";
	public static final String FEATURES = "FeaturesActivity";
	public static final String MUSIC = "MusicActivity";
	/**
	 * newModel does not match MUSIC_DETAIL, so the song detail feed is read through
	 * DefaultDataRowModel.
	 */
	public static final String MUSIC_DETAIL = "MusicDetailActivity";
	public static final String NEWS = "NewsActivity";
	public static final String NEWS_DETAIL = "NewsDetailActivity";
	public static final String PHOTOS = "PhotosActivity";
	public static final String LOCATIONS = "LocationsActivity";
	public static final String LOCATIONS_DETAIL = "LocationsDetailActivity";
	public static final String ROSTER = "RosterActivity";
	public static final String MENUS = "MenusActivity";
	public static final String MENUS_SECTION = "MenusSectionActivity";
	public static final String MENUS_ITEM_DETAIL = "MenusItemDetailActivity";
	public static final String TOP_USERS = "TopUsersActivity";
}
