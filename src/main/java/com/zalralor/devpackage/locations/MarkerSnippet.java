/*
 * A read-only holder of a marker's title and image URL; no code in the class sets its fields.
 */
package com.zalralor.devpackage.locations;

/**
 * A location marker's snippet, carried as JSON: {"title": ..., "imgUrl": ...}.
 */
public class MarkerSnippet {

	private String title;
	private String imgUrl;

	public String getTitle() {
		return title;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
