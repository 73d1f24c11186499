/*
 * Holds one download's request (url, type, feed type, and the id from Factory) and its outcome:
 * the completion flag, the parsed rows, the data model and a callback to run when it is finished.
 */
package com.zalralor.batchdownload;

import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * One unit of the batch download: a feed to fetch and parse, or an image to store.
 */
public class Transaction {
	private String url;
	private String feedType;
	/**
	 * Defaults to a feed, so a Transaction made without setType is handled as one.
	 */
	private Type type = Type.DataFeed;
	private int id;
	/**
	 * Volatile, so a flag written on a download thread is seen by other threads without locking.
	 */
	private volatile boolean complete;
	/**
	 * Final and created here, so getResults never returns null, and callers add to this same list.
	 */
	private final List<DataRow> results = new ArrayList<DataRow>();
	private Runnable finishedRunnable;
	private Object dataModel;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getFeedType() { return feedType; }
	public void setFeedType(String feedType) { this.feedType = feedType; }
	public Type getType() { return type; }
	public void setType(Type type) { this.type = type; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public boolean isComplete() { return complete; }
	public void setComplete(boolean complete) { this.complete = complete; }
	public List<DataRow> getResults() { return results; }
	public Runnable getFinishedRunnable() { return finishedRunnable; }
	public void setFinishedRunnable(Runnable finishedRunnable) { this.finishedRunnable = finishedRunnable; }
	public Object getDataModel() { return dataModel; }
	public void setDataModel(Object dataModel) { this.dataModel = dataModel; }
}
