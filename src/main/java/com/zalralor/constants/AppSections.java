/*
 * Feed-type names passed into DataAccess, which hands the same string back to the listener
 * unchanged. DataAccess.toModel compares them with equals to choose the result's model class. Any
 * name without its own model there gets the generic row model.
 */
package com.zalralor.constants;

/**
 * Feed types, as DataAccess hands them back to its listeners.
 */
public class AppSections {
	public static final String CATEGORIES = "Categories";
	public static final String ATTENDEES = "Attendees";
	/**
	 * One of the two names that toModel maps to its own model class, here NewsModel.
	 */
	public static final String NEWS = "News";
	public static final String NEWS_DETAIL = "NewsDetail";
	public static final String PHOTOS = "Photos";
	public static final String FEATURES = "Features";
	public static final String LOCATIONS = "Locations";
	public static final String LOCATIONS_DETAIL = "LocationsDetail";
	public static final String FAVORITES = "Favorites";
	public static final String TOUR = "Tour";
	public static final String TOUR_DETAIL = "TourDetail";
	public static final String ROSTER = "Roster";
	public static final String DISCOGRAPHY = "Discography";
	public static final String ITEMS_DETAIL = "ItemsDetail";
	public static final String MENUS = "Menus";
	public static final String MENUS_SECTION = "MenusSection";
	public static final String MENUS_ITEM_DETAIL = "MenusItemDetail";
	public static final String TOP_USERS = "TopUsers";
	/**
	 * The other name with its own model class, MusicModel.
	 */
	public static final String MUSIC = "Music";
	public static final String MUSIC_DETAIL = "MusicDetail";
	public static final String LIKES = "Likes";
	/**
	 * Used by the comments screen both to fetch and to post comments.
	 */
	public static final String COMMENTS = "Comments";
}
