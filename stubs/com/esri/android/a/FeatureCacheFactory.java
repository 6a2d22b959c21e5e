// Stand-in for the mapping SDK's feature-cache factory, which can't be had here: written from its
// caller in ArcGISFeatureLayer (cacheManager = FeatureCacheFactory.getCache(context)).
package com.esri.android.a;

import android.content.Context;

import com.esri.android.b.FeatureCache;

/**
 * Makes the local feature cache of an application.
 */
public class FeatureCacheFactory {

	private static FeatureCache cache;
	private static Context application;

	/**
	 * @return the application's one feature cache, opened on first use
	 */
	public static synchronized FeatureCache getCache(Context context) {
		if (cache == null || application != context.getApplicationContext()) {
			application = context.getApplicationContext();
			cache = new FeatureCache(application);
		}
		return cache;
	}
}
