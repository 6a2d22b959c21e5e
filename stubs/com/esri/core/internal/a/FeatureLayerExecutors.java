// Stand-in for the mapping SDK's feature-layer executors, which can't be had here: written from
// its callers in ArcGISFeatureLayer.
package com.esri.core.internal.a;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * fetchExecutor runs the layer's own fetches (cancelled when a newer fetch starts); taskExecutor runs
 * user queries, edits, attachment requests and cache reads. Both use daemon threads.
 */
public class FeatureLayerExecutors {
	public static final ExecutorService fetchExecutor = Executors.newFixedThreadPool(2, r -> daemon(r, "FeatureFetch"));
	public static final ExecutorService taskExecutor = Executors.newFixedThreadPool(2, r -> daemon(r, "FeatureTask"));

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}
}
