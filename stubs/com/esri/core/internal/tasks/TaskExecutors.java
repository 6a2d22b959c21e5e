// Stand-in for the mapping SDK's task executors, which can't be had here: written from its callers.
package com.esri.core.internal.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs layer initialisation. The tasks block on latches (view size, base layer), so the pool
 * grows as needed rather than being bounded.
 */
public class TaskExecutors {

	public static final ExecutorService executor = Executors
			.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "layer-init");
				t.setDaemon(true);
				return t;
			});
}
