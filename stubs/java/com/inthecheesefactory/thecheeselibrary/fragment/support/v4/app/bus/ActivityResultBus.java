package com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Replacement for The Cheese Library's result bus, which the registries don't serve: an
 * activity passes on the results meant for its fragments, and they wait in its queue in order
 * until taken.
 */
public class ActivityResultBus {
	private static final ActivityResultBus INSTANCE = new ActivityResultBus();
	private final Queue<ActivityResultEvent> queue = new ConcurrentLinkedQueue<>();

	public static ActivityResultBus getInstance() {
		return INSTANCE;
	}

	/**
	 * Only adds the event to a queue that poll empties, unlike the library's bus, which posts it
	 * on to its subscribers.
	 */
	public void postQueue(ActivityResultEvent event) {
		queue.add(event);
	}

	/**
	 * The oldest waiting result, or null when none waits.
	 */
	public ActivityResultEvent poll() {
		return queue.poll();
	}
}
