/*
 * Hands out transactions with ids taken from one counter shared by all threads, so ids follow
 * creation order. After resetIdGenerator, three transactions made in a row get ids 0, 1 and 2.
 */
package com.zalralor.batchdownload;

/**
 * Makes transactions. Ids count up from each reset, so a level's transactions, made in the order
 * they are added, carry their positions in that level's list.
 */
public class Factory {

	private static int nextId;

	/**
	 * Synchronized on the class, like the reset, so two threads never get the same id.
	 */
	public static synchronized Transaction newTransaction(String url, Type type) {
		Transaction transaction = new Transaction();
		transaction.setUrl(url);
		transaction.setType(type);
		transaction.setId(nextId++);
		return transaction;
	}

	/**
	 * Always makes a DataFeed; the feed type is set after the id has been taken.
	 */
	public static Transaction newTransaction(String url, String feedType) {
		Transaction transaction = newTransaction(url, Type.DataFeed);
		transaction.setFeedType(feedType);
		return transaction;
	}

	public static synchronized void resetIdGenerator() {
		nextId = 0;
	}
}
