/*
 * The two kinds of transaction: an image fetch or a feed fetch.
 */
package com.zalralor.batchdownload;

public enum Type {
	Image, DataFeed
}
