/*
 * Hands out ids from one static counter that both factory methods share, so ids follow creation
 * order whatever the type. resetIdGenerator must run before a level's transactions are built.
 */
package com.zalralor.batchdownload;

/**
 * Makes transactions with ids that count from 0 after each reset, in creation order, so that a
 * level's ids are the positions of its transactions.
 */
public class Factory {
	private static int nextId = 0;

	public static synchronized void resetIdGenerator() {
		nextId = 0;
	}

	public static Transaction newTransaction(String url, String feedType) {
		// The feed-type overload goes through the synchronized one, so it takes its id under the
		// same lock and always makes a DataFeed.
		Transaction t = newTransaction(url, Type.DataFeed);
		t.setFeedType(feedType);
		return t;
	}

	public static synchronized Transaction newTransaction(String url, Type type) {
		Transaction t = new Transaction();
		t.setUrl(url);
		t.setType(type);
		t.setId(nextId++);
		return t;
	}
}
