// Stand-in for the mapping SDK's tile thread pool, which can't be had here: written from its callers.
package com.esri.core.internal.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches tiles, a few at a time.
 */
public class TaskThreadPool {

	public static final ExecutorService executor = Executors.newFixedThreadPool(
			4, r -> {
				Thread t = new Thread(r, "tile-fetch");
				t.setDaemon(true);
				return t;
			});
}
