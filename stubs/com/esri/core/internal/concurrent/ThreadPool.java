// Stand-in for the mapping SDK's image thread pool, which can't be had here: written from its
// caller DynamicLayer, which submits image requests to it.
package com.esri.core.internal.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the image requests of dynamic layers on daemon threads.
 */
public class ThreadPool {
	public static final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "DynamicLayer");
		t.setDaemon(true);
		return t;
	});
}
