/*
 * Holds one unit of batch work: its URL, kind, id within its level, completion flag and the rows
 * or model it produced. The results list is created with the object, so callers fill it in place.
 */
package com.zalralor.batchdownload;

import com.zalralor.models.DataRow;

import java.util.ArrayList;

/**
 * One download of the batch: an image, or a feed whose rows may lead to the next level's work.
 */
public class Transaction {

	private String url;
	/**
	 * New transactions are feeds unless setType changes this.
	 */
	private Type type = Type.DataFeed;
	private String feedType;
	private int id;
	/**
	 * Volatile, so a write on one thread is seen by reads on other threads without a lock.
	 */
	private volatile boolean complete;
	/**
	 * Final and returned as the live list by getResults, so additions made through the getter land
	 * here.
	 */
	private final ArrayList<DataRow> results = new ArrayList<>();
	private Object dataModel;
	private Runnable finishedRunnable;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public Type getType() { return type; }
	public void setType(Type type) { this.type = type; }
	public String getFeedType() { return feedType; }
	public void setFeedType(String feedType) { this.feedType = feedType; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public boolean isComplete() { return complete; }
	public void setComplete(boolean complete) { this.complete = complete; }
	public ArrayList<DataRow> getResults() { return results; }
	public Object getDataModel() { return dataModel; }
	public void setDataModel(Object dataModel) { this.dataModel = dataModel; }
	public Runnable getFinishedRunnable() { return finishedRunnable; }
	public void setFinishedRunnable(Runnable finishedRunnable) { this.finishedRunnable = finishedRunnable; }
}
