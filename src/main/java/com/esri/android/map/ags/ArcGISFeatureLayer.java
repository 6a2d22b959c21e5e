package com.esri.android.map.ags;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import com.esri.android.a.FeatureCacheFactory;
import com.esri.android.b.FeatureCache;
import com.esri.android.b.FeatureCacheException;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.InfoTemplate;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.a.FeatureLayerExecutors;
import com.esri.core.internal.a.a.AddAttachmentTask;
import com.esri.core.internal.a.a.ApplyEditsParameters;
import com.esri.core.internal.a.a.ApplyEditsTask;
import com.esri.core.internal.a.a.AttachmentParameters;
import com.esri.core.internal.a.a.DeleteAttachmentsTask;
import com.esri.core.internal.a.a.LayerDescriptionParameters;
import com.esri.core.internal.a.a.LayerDescriptionTask;
import com.esri.core.internal.a.a.QueryAttachmentInfosTask;
import com.esri.core.internal.d.DrawingInfo;
import com.esri.core.internal.d.LayerDescription;
import com.esri.core.internal.d.SpatialFilter;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.LayerModel;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.TaskListener;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Draws the features of an ArcGIS feature service layer as graphics.
 * <p>
 * Features are fetched according to the layer's {@link MODE}: SNAPSHOT
 * fetches the features of the layer's full extent, ONDEMAND fetches the
 * features around the current extent and SELECTION only shows selected
 * features. In SNAPSHOT and ONDEMAND modes fetched features are also written
 * to a local feature cache.
 * </p>
 */
public class ArcGISFeatureLayer extends GraphicsLayer {

	public static String LOCAL_FEATURE_CACHE_DB_NAME = "LFC";

	/**
	 * Copied when the class initializes. Assigning LOCAL_FEATURE_CACHE_DB_NAME later does not
	 * change this prefix.
	 */
	static String CACHE_NAME_PREFIX = LOCAL_FEATURE_CACHE_DB_NAME;

	private static final long SERIAL_VERSION_UID = 1L;

	FeatureCache cacheManager = null;

	final HashSet<Object> listeners = new HashSet<Object>();

	// Queue will maintain references to all currently queued Futures
	transient final ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>> pendingQueries = new ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>>();

	public enum MODE {
		SNAPSHOT, ONDEMAND, SELECTION
	}

	/**
	 * The selection method by which features are selected in the layer
	 */
	public static enum SELECTION_METHOD {
		/**
		 * Adds features in the current selection. The features are added to the
		 * selection by applying a union on the current selection set.
		 */
		ADD,

		/**
		 * A new selection is made. If there is an existing selection set, it is
		 * cleared before a new selection set is added
		 */
		NEW,

		/**
		 * Subtracts features from the current selection. If there is an
		 * existing selection set in the layer, then select features defines the
		 * second dataset, and the features are removed from the first dataset by
		 * applying a difference on the current selection set.
		 */
		SUBTRACT,
	}

	final Set<Integer> selectedIds = Collections
			.synchronizedSet(new HashSet<Integer>());

	LayerDescription layerInfo = null;

	String cacheKey = null;

	Envelope workingExtent = null;

	public static class Options {
		public MODE mode = MODE.SNAPSHOT;
		public double maxAllowableOffset = 0; // default
		public InfoTemplate infoTemplate = null;
		public String[] outFields = null;
	}

	final Options options = new Options();

	String definitionExpression = null;
	String defaultDefinitionExpression = null; // query from service, can't be
												// overwritten.
	Symbol selectionSymbol = null;

	volatile boolean autoRefreshOnExpiration = false;

	boolean table = false;
	boolean editable = false;
	int expirationInterval = 0; // in seconds
	Timer expirationTimer;
	/**
	 * Empty until initModel() sets it; an empty value means the id field is unknown.
	 */
	volatile String objectIdField = "";

	/**
	 * Update strategy of the SNAPSHOT mode. It fetches the whole working extent, then serves
	 * extent changes from the local cache. needsRefresh starts true, so the first update fetches.
	 */
	class SnapshotMode implements Serializable {

		private static final long serialVersionUID = 1L;

		boolean needsRefresh = true;
		AtomicBoolean fetching = new AtomicBoolean(false);
		final LayerModel model;

		public SnapshotMode(LayerModel m) {
			model = m;
		}

		/**
		 * Returns false because drawing happens when cached features are read back, not in
		 * update().
		 */
		public boolean updateSnapshot() {
			Log.d("ArcGIS.ThreadPool", "FeatureLayer.update:SNAPSHOT mode");
			if (needsRefresh) {
				refreshSnapshot(true);
			} else
				updateGraphicsInExtent();
			return false;
		}

		public void refreshSnapshot(final boolean bAppend) {
			// Cleared first, so queries issued while this fetch runs go to the server instead of
			// to a cache that is being refilled.
			fetching.getAndSet(false);
			setOffset(0, 0);
			// Without a laid-out view or a model nothing is fetched and needsRefresh stays true,
			// so the next update() tries again.
			if (getWidth() > 0 && getHeight() > 0 && model != null) {
				cancelPendingQueries();
				// Cleared before the request, so updates arriving in the meantime read the cache
				// instead of starting a second fetch.
				needsRefresh = false;
				queryExtent(getWorkingExtent(), bAppend);
				Log.d("ArcGIS.ThreadPool", ">> current (option.snapshotFetchAll=true)");
			}
		}

		void queryExtent(final Envelope extent, final boolean bAppend) {
			final Query query = new Query();
			query.setGeometry(extent);
			query.setInSpatialReference(getSpatialReference());
			// Layer fetches pass append false and bAppend as redraw: the callback replaces the
			// graphics with the fetched features, draws them when bAppend is true and caches them.
			// Later SNAPSHOT updates draw from the cache through updateGraphicsInExtent().
			queryServer(query, new FeatureSetCallback(model.getResolution(),
					true, null, extent, false, fetching, bAppend), true);
		}

		/**
		 * Replaces the graphics with the cached features that intersect the current extent, off
		 * the calling thread. A null or empty extent does nothing.
		 */
		public void updateGraphicsInExtent() {
			FeatureLayerExecutors.taskExecutor.execute(new Runnable() {
							@Override
							public void run() {

								try {
									if (isInitialized()) {
										Log.d("ArcGIS.ThreadPool", "   updateGraphicsInExtent");
										final com.esri.core.geometry.Envelope extent = getExtent();
										if (extent == null || extent.isEmpty())
											return;
										final FeatureSet fs = cacheManager.query(
												getCacheKey(), null,
												new SpatialFilter(extent,
														"esriSpatialRelIntersects"),
												null);

										syncGraphics(fs);
										redrawGraphics();
									}
								} catch (FeatureCacheException e) {
									Log.e("ArcGIS", "queryFeatures Failed.", e);
								}
							}
						});
			}

	}

	/**
	 * Update strategy of the SELECTION mode, which only shows selected
	 * features and fetches nothing by itself.
	 */
	class SelectionMode extends SnapshotMode {
		private static final long serialVersionUID = 1L;

		public SelectionMode(LayerModel m) {
			super(m);
			needsRefresh = false;
		}

		@Override
		public void refreshSnapshot(boolean bAppend) {
			// nothing to fetch
		}


		@Override
		public boolean updateSnapshot() {
			Log.d("ArcGIS.ThreadPool", "FeatureLayer.update:SELECTION mode");
			needsRefresh = false;
			refreshSnapshot(true);
			// Returns true so update() draws the current selection directly.
			return true;
		}

		@Override
		public void updateGraphicsInExtent() {
			redrawGraphics();
		}
	}

	int bufferFactor = 1; // on-demand mode only to control off-screen feature
	SnapshotMode updateStrategy = null;

	void cancelPendingQueries() {
		Log.d("ArcGIS.ThreadPool", "cancel pending queries:" + pendingQueries.size());

		// The queue's iterator tolerates removal during the loop. Entries whose future was already
		// collected are dropped without cancelling anything.
		for (final WeakReference<Future<FeatureSet>> futureCache : pendingQueries) {
			if (futureCache != null) {
				pendingQueries.remove(futureCache);
				final Future<FeatureSet> future = futureCache.get();
				if (future != null) {
					future.cancel(true);
				}
			}
		}
	}

	@Override
	public SpatialReference getDefaultSpatialReference() {
		// Returns null until initModel() creates the model.
		return (model == null) ? null : model.getDefaultSpatialReference();
	}

	void clearLayerCache() {
		super.clearCache();
	}

	Envelope getWorkingExtent() {
		if (workingExtent == null) {
			final Envelope fullExtent = getFullExtent();
			final SpatialReference defaultSr = getDefaultSpatialReference();
			final SpatialReference currentSr = getSpatialReference();
			// Only the two corners are projected, so the working extent is the box spanned by
			// their projections. It is computed once and then reused.
			if ((defaultSr.getID() != currentSr.getID())) {
				// project the corners of the full extent into the current spatial reference
				final com.esri.core.geometry.Point ll = fullExtent.getLowerLeft();
				final com.esri.core.geometry.Point ur = fullExtent.getUpperRight();
				final Point ll2 = (Point) GeometryEngine.project(ll, defaultSr, currentSr);
				final Point ur2 = (Point) GeometryEngine.project(ur, defaultSr, currentSr);
				workingExtent = new Envelope(ll2.getX(), ll2.getY(), ur2
						.getX(), ur2.getY());
			} else
				workingExtent = fullExtent;
		}
		return workingExtent;
	}

	/**
	 * Applies a fetched feature set to the layer: as a selection when built with a selection
	 * method, otherwise as layer graphics.
	 */
	class FeatureSetCallback implements CallbackListener<FeatureSet> {

		boolean enabled = true;
		final CallbackListener<FeatureSet> callback;
		final Envelope extent;
		final SELECTION_METHOD selectionMethod;
		final AtomicBoolean fetchDone;
		final boolean append;
		final boolean redraw;

		FeatureSetCallback(final double resolution, final boolean enabled, final CallbackListener<FeatureSet> callback,
				final SELECTION_METHOD method,
				final AtomicBoolean fetchDone, boolean redraw) {
			this.callback = callback;
			this.extent = null;
			selectionMethod = method;
			this.fetchDone = fetchDone;
			append = false;
			this.redraw = redraw;
		}

		FeatureSetCallback(final double resolution, final boolean enabled, final CallbackListener<FeatureSet> callback,
				final Envelope extent, final boolean bAppend, final AtomicBoolean fetchDone, boolean redraw) {
			this.callback = callback;
			this.extent = extent;
			selectionMethod = null;
			this.fetchDone = fetchDone;
			append = bAppend;
			this.redraw = redraw;
		}

		@Override
		public void onError(final Throwable e) {
			Log.e("ArcGIS", "ArcGISFeatureLayer.FeatureSetCallback.onError", e);
			if (callback != null)
				callback.onError(e);
			else
				Log.e("ArcGIS", "FeatureSetCallback.onError", e);
		}

		@Override
		public void onCallback(final FeatureSet fs) {
			// A fetch cancelled by cancelPendingQueries() interrupts this thread. Its features are
			// then neither applied nor cached.
			final Thread executingThread = Thread.currentThread();
			if (executingThread.isInterrupted()) {
				Log.d("ArcGIS.ThreadPool", "XXXXX"+getUrlHashCode()+", onCallback");
			} else {
				try {
					// Features without a spatial reference are taken to be in the layer's default
					// one.
					if (fs != null && fs.getSpatialReference() == null)
						fs.setSpatialReference(ArcGISFeatureLayer.this.getDefaultSpatialReference());
					// and process
					if (selectionMethod != null) {
						Log.d("ArcGIS.ThreadPool", "+++ toSelections,selectionMode:" + selectionMethod);
						applySelection(fs, selectionMethod);
					} else {
						Log.d("ArcGIS.ThreadPool", "+++ toGraphics, append?" + append);
						if (!append)
							syncGraphics(fs);
					}
					if (redraw)
						redrawGraphics();
					// Features are cached only when there are some and the layer is not in
					// SELECTION mode, so selection results do not enter the cache.
					if (cacheManager != null && fs != null && fs.getGraphics().length > 0 && options.mode != MODE.SELECTION) {
						Log.d("ArcGIS.ThreadPool", "   FeatureSet toCache");
						cacheManager.write(getCacheKey(), fs);
					}
					// Marks the fetch as completed once its features are cached. canQueryLocally()
					// consults the cache only once this flag is true.
					if (fetchDone != null)
						fetchDone.getAndSet(true);

					// This runs only for calls that pass both append and redraw, such as
					// queryFeatures(). Their results have just been written to the cache, so the
					// graphics in view are rebuilt from it. The cache write above must come first.
					if (append && updateStrategy != null && redraw)
						updateStrategy.updateGraphicsInExtent();
				} catch (final Exception ex) {
					onError(ex);
				}
			}
			// The caller's callback receives the feature set even when the processing above was
			// skipped or failed.
			if (callback != null)
				callback.onCallback(fs);
		}
	}

	/*
	 * Tracked queries are kept as WeakReferences so that they can be cancelled
	 * by cancelPendingQueries().
	 */
	void queryServer(final Query query, final CallbackListener<FeatureSet> callback, boolean append) {
		applyQueryDefaults(query);
		final String url= query.getUrl();
		Log.d("ArcGIS.ThreadPool", ">>>>>>query server:"+url);
		final QueryTask task = new QueryTask(query, new TaskListener<FeatureSet>() {
			@Override
			public void onError(final Throwable error) {
				Log.d("ArcGIS.ThreadPool", "!!!!!query server:"+url);
				callback.onError(error);
				Log.w("ArcGIS", error);
			}

			@Override
			public void onCompletion(short status, FeatureSet fset) {
				if (status == 1) {
					Log.d("ArcGIS.ThreadPool", "<<<<<query server:"+url);
					callback.onCallback(fset);
				}else {
					Log.d("ArcGIS.ThreadPool", "XXXXXquery server:"+url);
					// failed
				}

			}
		});
		// Tracked queries run on a separate executor and can be cancelled by
		// cancelPendingQueries(). Untracked ones, used for user queries, cannot be cancelled that
		// way.
		if (append) {
			Future<FeatureSet> future= FeatureLayerExecutors.fetchExecutor.submit(task);
			pendingQueries.add(new WeakReference<Future<FeatureSet>>(future));
		}
		else
			FeatureLayerExecutors.taskExecutor.submit(task);
	}

	void queryIdsServer(final Query query, final CallbackListener<int[]> callback) {
		applyQueryDefaults(query);
		query.setReturnIdsOnly(true);
		final String url= query.getUrl();
		Log.d("ArcGIS.ThreadPool", ">>>>>>queryId server:"+url);
		final QueryTask task = new QueryTask(query, new TaskListener<FeatureSet>() {
			@Override
			public void onError(final Throwable error) {
				Log.d("ArcGIS.ThreadPool", "!!!!!queryId server:"+url);
				callback.onError(error);
				Log.w("ArcGIS", error);
			}

			@Override
			public void onCompletion(short status, FeatureSet fset) {
				if (status == 1) {
					Log.d("ArcGIS.ThreadPool", "<<<<<queryId server:"+url);
					returnIds(callback, fset);
				}else {
					Log.d("ArcGIS.ThreadPool", "XXXXXqueryId server:"+url);
					// failed
				}

			}
		});
		FeatureLayerExecutors.taskExecutor.submit(task);
	}

	/**
	 * Returns null when the feature set has no graphics. A graphic without attributes yields -1;
	 * one whose attributes lack the object id stays 0.
	 */
	void returnIds(final CallbackListener<int[]> callback, final FeatureSet fset) {
		int[] ids = null;
		final Graphic[] gs = fset.getGraphics();
		if (gs != null && gs.length > 0) {
			ids = new int[gs.length];
			for (int i = 0, sz = ids.length; i < sz; i++) {
				final Map<String, Object> attributes = gs[i].getAttributes();
				if (attributes == null || attributes.isEmpty()) {
					ids[i] = -1;
					continue;
				}
				final Integer oid = (Integer) attributes.get(objectIdField);
				if (oid != null) {
					ids[i] = oid.intValue();
				}
			}
		}
		callback.onCallback(ids);
	}

	void queryLocalFeatures(final Query query, final CallbackListener<FeatureSet> callback) {
		applyQueryDefaults(query);
		FeatureLayerExecutors.taskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							if (isInitialized()) {
								Log.d("ArcGIS.ThreadPool", "   query local");
								FeatureSet features = null;
								final ArrayList<String> tmpOutFields = new ArrayList<String>();
								if (options.outFields != null) {
									for (final String fn : options.outFields)
										tmpOutFields.add(fn);
								}

								features = cacheManager.query(getCacheKey(), 
									query.getWhere(),
									(query.getGeometry() == null ? null : new SpatialFilter(
												query.getGeometry(),
												"esriSpatialRelIntersects")), tmpOutFields);

								callback.onCallback(features);
							}
						} catch (final FeatureCacheException e) {
							Log.e("ArcGIS", "query Cached Features Failed.", e);
							callback.onError(e);
						}
					}
				});
	}

	void queryLocalIds(final Query query, final CallbackListener<int[]> callback) {
		applyQueryDefaults(query);

		query.isReturnIdsOnly();

		FeatureLayerExecutors.taskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							Log.d("ArcGIS.ThreadPool", "   queryID locally");
							SpatialFilter spatialFilter = null;

							// must include OID in the result list (if OID is
							// known)
							ArrayList<String> tmpOutFields = null;
							if (objectIdField!=null&&objectIdField.length() > 0) {
								tmpOutFields = new ArrayList<String>();
								tmpOutFields.add(objectIdField);
							}

							FeatureSet features = cacheManager.query(getCacheKey(), 
								query.getWhere(),
								(query.getGeometry() != null ? spatialFilter = new SpatialFilter(query.getGeometry(),
											"esriSpatialRelIntersects") : spatialFilter), tmpOutFields);

							returnIds(callback, features);
						} catch (final FeatureCacheException e) {
							Log.e("ArcGIS", "query Cached FeaturesID Failed.", e);
							callback.onError(e);
						}
					}
				});
	}

	/**
	 * Changes the query in place. The layer's definition expression and the query's own where
	 * clause are joined with AND, each in parentheses: "TYPE=1 OR TYPE=2" and "POP>10" become
	 * "(TYPE=1 OR TYPE=2) AND (POP>10)". If either is blank, the other is used alone.
	 */
	void applyQueryDefaults(final Query query) {
		// Definition expression
		int validExprCount = 0;
		final StringBuilder clause = new StringBuilder();
		if (definitionExpression != null && definitionExpression.trim().length() > 0) {
			validExprCount++;
			clause.append(definitionExpression);
		}
		final String queryClause = query.getWhere();
		if (queryClause != null && queryClause.trim().length() > 0) {
			if (validExprCount > 0)
				clause.insert(0, '(').append(") AND (").append(queryClause).append(')');
			else
				clause.append(queryClause);
			validExprCount++;
		}
		if (validExprCount > 0) // both are valid or one is valid
			query.setWhere(clause.toString());

		// options.outFields
		if (options.outFields == null || options.outFields.length <= 0) {
			if (query.getOutFields() == null)
				query.setOutFields(new String[] { "*" });
		} else
			query.setOutFields(options.outFields);

		if (getUrl() != null)
			query.setUrl(getUrl());

		if (getSpatialReference() != null)
			query.setOutSpatialReference(getSpatialReference());

		// Geometry generalization is requested for non-editable layers only, so editable features
		// arrive with their full geometry.
		if (!editable && options.maxAllowableOffset > 0)
			query.setMaxAllowableOffset(options.maxAllowableOffset);
	}

	// ===================== selection support

	/**
	 * Adds features from response queries to the selection set in the layer
	 *
	 * @param query
	 *            The query for features
	 * @param selectionMethod
	 *            The Selection method to update the selection in the layer
	 * @param callback
	 *            callback upon the completion
	 */
	public void selectFeatures(final Query query, final SELECTION_METHOD selectionMethod,
			final
			CallbackListener<FeatureSet> callback) {
		// use the local feature cache when it can answer the query
		if (canQueryLocally(query)) {
			queryLocalFeatures(query, new FeatureSetCallback(getResolution(), true, callback,
					selectionMethod, null, true));
		} else {
			queryServer(query, new FeatureSetCallback(getResolution(),
					true, callback, selectionMethod, null, true),false);
		}
	}

	/**
	 * Return all selected graphics in the feature layer.
	 *
	 * @return A collection of graphics that represents a selection
	 */
	public Graphic[] getSelectedFeatures() {
		// Returns null, not an empty array, when nothing is selected or the layer is empty.
		if (selectedIds.isEmpty() || graphics.isEmpty())
			return null;

		final ArrayList<Graphic> set = new ArrayList<Graphic>();
		// iterate thru the graphics and pull out the selected ones
		for (final Graphic g : graphics) {
			final Integer id = (Integer) g.getAttributeValue(objectIdField);
			if (id != null && selectedIds.contains(id))
				set.add(g);
		}
		return set.toArray(new Graphic[0]);
	}

	/**
	 * Clear the selection from the layer
	 */
	public void clearSelection() {
		if (selectedIds.isEmpty() || graphics.isEmpty())
			return;

		final Renderer renderer = getRenderer();

		for (final Graphic g : graphics) {
			final Integer id = (Integer) g.getAttributeValue(objectIdField);
			if (id != null && selectedIds.contains(id)) {
				selectedIds.remove(id);
				g.setSymbol(renderer.getSymbol(g));
			}
		}
		redrawGraphics();
	}

	/**
	 * Query the field information of this layer
	 * <p>
	 * The architecture of feature layers are similar to tabular data. The field
	 * name, the field type is defined at creation time. Every feature has
	 * attributes as its value.
	 *
	 * @return The fields of this layer
	 */
	public Field[] getFields() {
		// layerInfo is set in initModel(); a call made earlier throws NullPointerException.
		return layerInfo.getFields();
	}

	// ===== Option property

	public MODE getMode() {
		return options.mode;
	}

	/**
	 * The cache key is the prefix plus the hex hash code of the URL; with the default prefix, hash
	 * 255 gives "LFCff". It is computed once, so a later URL change keeps the old key.
	 */
	final String getCacheKey() {
		if (cacheKey == null)
			cacheKey = CACHE_NAME_PREFIX + Integer.toHexString(getUrlHashCode());
		return cacheKey;
	}

	public boolean isAutoRefreshOnExpiration() {
		return autoRefreshOnExpiration;
	}

	public void setAutoRefreshOnExpiration(final boolean autoRefresh) {
		autoRefreshOnExpiration = autoRefresh;
	}

	/**
	 * Query the interval in seconds after which fetched features expire
	 *
	 * @return interval in seconds. 0 indicates that features do not expire
	 *
	 * @see #setAutoRefreshOnExpiration
	 */

	public int getExpirationInterval() {
		return expirationInterval;
	}

	/**
	 * Sets the interval in seconds after which fetched features expire
	 *
	 * @param interval
	 *            interval in seconds. 0 indicates that features do not
	 *            expire
	 * @see #setAutoRefreshOnExpiration
	 */

	public void setExpirationInterval(final int interval) {
		expirationInterval = interval;
		if (expirationTimer != null) {
			expirationTimer.cancel();
		}

		// The period is given in milliseconds: 60 seconds schedules a run every 60000 ms. An
		// interval of zero or less leaves no timer running, because the previous one was cancelled
		// above.
		if (expirationInterval > 0) {
			// This is a non-daemon timer thread. It keeps running until it is cancelled here or in
			// onDetachedFromWindow().
			expirationTimer = new Timer(false);
			expirationTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					Log.i("ArcGIS", "Features expired.");
					// The auto-refresh flag is passed as the append argument of the refresh.
					refreshFeatures(isAutoRefreshOnExpiration());
				}
			}, expirationInterval * 1000, expirationInterval * 1000);
		}
	}

	/**
	 * Directly query features from data store
	 *
	 * @param query
	 *            query object to define workload
	 * @param callback
	 *            return result or failure information
	 */
	public void queryFeatures(final Query query, final CallbackListener<FeatureSet> callback) {
		// These results pass through the layer callback with append set. They are written to the
		// cache (outside SELECTION mode) and the graphics in view are rebuilt from it; the result
		// does not directly replace the layer graphics.
		if (canQueryLocally(query)) {
			queryLocalFeatures(query, new FeatureSetCallback(getResolution(),
					true, callback, null, true, null, true));
		} else {
			queryServer(query, new FeatureSetCallback(getResolution(),
					true, callback, null, true, null, true),false);
		}
	}

	/**
	 * Directly query feature IDs from data store
	 *
	 * @param query
	 *            query object to define workload
	 * @param callback
	 *            return result or failure information
	 */

	public void queryIds(final Query query, final CallbackListener<int[]> callback) {
		if (canQueryLocally(query)) {
			queryLocalIds(query, callback);
		} else {
			queryIdsServer(query, callback);
		}
	}

	private boolean canQueryLocally(Query query) {
		boolean bQueryLocally = false;
		if (query != null)
			switch (options.mode) {
			case SNAPSHOT:
				// fetching is true once a layer fetch has completed, so the cache is consulted
				// only after it has been filled.
				bQueryLocally = isInitialized() && updateStrategy.fetching.get();
				// IDs-only queries are answered from the cache whatever their geometry. Other
				// queries need an intersects test against an envelope.
				if (bQueryLocally)
					if (!query.isReturnIdsOnly()
							&& (Query.SpatialRelationship.INTERSECTS != query
									.getSpatialRelationship()
									|| query.getGeometry() == null || !(query
									.getGeometry() instanceof Envelope)))
						bQueryLocally = false;
				break;
			case ONDEMAND:
				bQueryLocally = isInitialized() && updateStrategy.fetching.get();
				if (bQueryLocally)
					if (Query.SpatialRelationship.INTERSECTS != query
							.getSpatialRelationship()
							|| query.getGeometry() == null
							|| !(query.getGeometry() instanceof Envelope))
						bQueryLocally = false;

					else {
						// the query envelope must lie inside the current extent
						final com.esri.core.geometry.Envelope qgeom = (Envelope) query.getGeometry();
						// The on-demand fetch covers an area that contains the current extent, so
						// an envelope inside that extent can be answered from the cache.
						final Envelope extent = getExtent();
						bQueryLocally = (extent.getXMax() >= qgeom.getXMax()
								&& extent.getYMax() >= qgeom.getYMax())
								&& (extent.getXMin() <= qgeom.getXMin()
								&& extent.getYMin() <= qgeom.getYMin());
					}
				break;
			// Selection results are not cached, so every query in this mode goes to the server.
			case SELECTION:
				if (query.isReturnIdsOnly()) {
				}
				break;
			}

		Log.d("ArcGIS.ThreadPool", "query LFC :"+bQueryLocally);
		return bQueryLocally;
	}

	/**
	 * Create a feature using attributes and geometry provided.
	 * <p>
	 * The feature is not stored in data source immediately. You need to call
	 * applyEdit to store the features created on server.
	 *
	 * @param template
	 *            template to define how features are created
	 * @param geometry
	 *            define where the new feature goes
	 *
	 * @return created feature
	 *
	 * @see #applyEdits(Graphic[], Graphic[], Graphic[], CallbackListener)
	 */
	public Graphic createFeatureWithTemplate(FeatureTemplate template, Geometry geometry) {
		final Graphic graphic = new Graphic();
		graphic.setGeometry(geometry);
		if (template != null) {
			graphic.setAttributes(template.getPrototype());
			if (objectIdField!=null && objectIdField.length() > 0) {
				// the object id is assigned by the server
				graphic.addAttribute(objectIdField, null);
			}
		}
		if (getRenderer() != null)
			graphic.setSymbol(getRenderer().getSymbol(graphic));
		return graphic;
	}

	/**
	 * Uses the first template of the type, and returns null when the type has none.
	 */
	public Graphic createFeatureWithType(FeatureType type, Geometry geometry) {
		final FeatureTemplate[] templates = type.getTemplates();
		if (templates != null && templates.length > 0)
			return createFeatureWithTemplate(templates[0], geometry);
		return null;
	}

	public boolean isTable() {
		return table;
	}

	public FeatureType[] getTypes() {
		return (layerInfo == null ? null : layerInfo.getTypes());
	}

	public FeatureTemplate[] getTemplates() {
		final List<FeatureTemplate> temp = layerInfo.getTemplates();
		return (temp == null) ? null : temp
				.toArray(new FeatureTemplate[0]);
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * Apply an expression to the features to be displayed in the layer.
	 * Changing the expression of an initialized layer refreshes its features.
	 *
	 * @param expression
	 *            A filter used to limit features that are served from the layer.
	 */
	public void setDefinitionExpression(final String expression) {
		// This is an identity check. The inner test compares by value, so an equal string does not
		// trigger a refresh.
		if (definitionExpression != expression) {
			final String oldExp = definitionExpression;
			definitionExpression = expression;
			Log.d("Test", "set expression:"+expression);
			// Nothing is fetched before initialization or while a refresh is already pending.
			if (isInitialized() && !updateStrategy.needsRefresh)
				if ((expression != null && !expression.equals(oldExp))
						|| (expression == null && oldExp != null)) {
					updateStrategy.needsRefresh = true;
					update();
				}
		}
	}

	public String getDefaultDefinitionExpression() {
		return defaultDefinitionExpression;
	}

	public String[] getOutFields() {
		return options.outFields;
	}

	public String getObjectIdField() {
		return (objectIdField!=null && objectIdField.length() > 0) ? objectIdField : null;
	}

	public String getTypeIdField() {
		return (layerInfo != null) ? layerInfo.getTypeIdField() : null;
	}

	// /////////////
	// Selection
	// /////////////
	public Symbol getSelectionSymbol() {
		return selectionSymbol;
	}

	public void setSelectionSymbol(Symbol symbol) {
		this.selectionSymbol = symbol;
		// Apply to current selection
		Graphic[] selectedGraphics = getSelectedFeatures();
		if (selectedGraphics != null)
			for (final Graphic g : selectedGraphics) {
				g.setSymbol(this.selectionSymbol);
			}
		redrawGraphics();
	}

	public int getBufferFactor() {
		return bufferFactor;
	}

	public void setBufferFactor(int size) {
		bufferFactor = size;
	}

	public String getDisplayField() {
		return (layerInfo != null) ? layerInfo.getDisplayField() : null;
	}

	public String getGlobalIdField() {
		return (layerInfo != null) ? layerInfo.getGlobalIdField() : null;
	}

	/**
	 * Names are trimmed, and the object id field is appended unless it is already present or "*"
	 * is requested. For example, " NAME" with id field OBJECTID gives NAME, OBJECTID. A null or
	 * empty array stores null, meaning all fields.
	 */
	void applyOutFields(final String[] fields) {
		if (fields != null && fields.length >= 1) {
			final ArrayList<String> list = new ArrayList<String>();
			for (final String field : fields)
				list.add(field.trim());
			// the object id field is always requested unless all fields are
			if (objectIdField != null && objectIdField.length() > 0 && !list.contains(objectIdField)
					&& !list.contains("*"))
				list.add(objectIdField);
			options.outFields = list.toArray(new String[0]);
		} else
			options.outFields = null;
	}

	@Override
	protected void update() {
		// Strategies return false when their features arrive asynchronously. Drawing is then
		// triggered by redrawGraphics() from the fetch or cache path instead of here.
		if (updateStrategy.updateSnapshot()) {
			super.update();
		}
	}

	void redrawGraphics() {
		// Draws without going through updateSnapshot(), so a redraw does not start another fetch.
		super.update();
	}


	/**
	 * When a selection exists, selected graphics are kept and all others are removed; otherwise
	 * every graphic is removed. Incoming features are then added as new graphics without an
	 * explicit symbol, except those already kept.
	 */
	void syncGraphics(final FeatureSet featureSet) {
		synchronized (graphics) {
			if (!graphics.isEmpty()&& !selectedIds.isEmpty() && objectIdField != null && objectIdField.length() > 0) {
				Log.d("ArcGIS.ThreadPool", "->clean unselected");
				for (final Graphic g : graphics) {
					final Integer id = (Integer) g.getAttributeValue(objectIdField);
					if (id != null && !selectedIds.contains(id))
						graphics.remove(g);
				}
			}
			else{
				Log.d("ArcGIS.ThreadPool", "->clean everything");
				graphics.clear();
			}

			if(featureSet!=null){
				Graphic[] featuredGraphics = featureSet.getGraphics();
				if (featuredGraphics == null)
					return;
				for (int i=0;i<featuredGraphics.length;i++){
					final Graphic g = featuredGraphics[i];
					final Map<String, Object> attributes = g.getAttributes();
					final Integer oid = (Integer) attributes.get(objectIdField);
					// Selected features were kept above with their selection symbol, so adding
					// them again would duplicate them.
					if (selectedIds.contains(oid)) {
						// selected graphics were kept above
					} else {
						//recreate pojo
						final Graphic ng = new Graphic(g.getGeometry());
						ng.setAttributes(attributes);
						ng.setInfoTemplate(options.infoTemplate);
						graphics.add(ng);
					}
				}
			}
		}
	}

	void applySelection(final FeatureSet featureSet, final SELECTION_METHOD method) {

		if (featureSet == null)
			return;// do nothing
		synchronized (graphics) {
			final Renderer renderer = getRenderer();

			HashMap<Integer, Graphic> idGraphicMap = null;
			// NEW starts over: the selected ids are cleared and every graphic with an object id
			// gets its renderer symbol back. ADD and SUBTRACT work on the existing selection.
			if (method == null || method == SELECTION_METHOD.NEW) {
				// clean selections
				selectedIds.clear();
				// In SELECTION mode the layer holds only selected features, so a new selection
				// also drops the graphics.
				if (options.mode == MODE.SELECTION)
					graphics.clear();
				// Clean up all graphic symbols and create map
				idGraphicMap = buildIdMap(true, renderer);
			} else {
				idGraphicMap = buildIdMap(false, renderer);
			}

			Graphic[] selected = featureSet.getGraphics();
			if (selected == null)
				return;
			for (int i=0;i<selected.length;i++){
				final Graphic g = selected[i];

				final Map<String, Object> attributes = g.getAttributes();
				final Integer oid = (Integer) g.getAttributes().get(objectIdField);
				switch (method) {
				case ADD:
				case NEW:
					if (idGraphicMap.containsKey(oid)) {
						idGraphicMap.get(oid).setSymbol(selectionSymbol);
					} else {
						//recreate pojo
						final Graphic ng = new Graphic(g.getGeometry());
						ng.setAttributes(attributes);
						ng.setInfoTemplate(options.infoTemplate);
						ng.setSymbol(selectionSymbol);
						graphics.add(ng);
					}
					selectedIds.add(oid);
					break;
				// Subtracted features stay in the layer with their renderer symbol.
				case SUBTRACT:
					if (idGraphicMap.containsKey(oid)) {
						Graphic match = idGraphicMap.get(oid);
						match.setSymbol(renderer.getSymbol(match));
					}
					selectedIds.remove(oid);
					break;
				}
			}
		}
	}

	/**
	 * Graphics without an object id are left out of the map and keep their symbol.
	 */
	private final HashMap<Integer, Graphic> buildIdMap(boolean cleanSymbols, Renderer renderer) {
		final HashMap<Integer, Graphic> idGraphicMap = new HashMap<Integer, Graphic>();
		for (final Graphic g : graphics) {
			final Integer id = (Integer) g.getAttributeValue(objectIdField);
			if (id != null) {
				idGraphicMap.put(id, g);
				if (cleanSymbols)
					g.setSymbol(renderer.getSymbol(g));
			}
		}
		return idGraphicMap;
	}

	// ///////////////
	// Attachments

	public boolean hasAttachments() {
		return (layerInfo != null) ? layerInfo.hasAttachments() : false;
	}

	/**
	 * inputStream is returned for further processing
	 *
	 * @param objectId
	 * @param attachmentId
	 *
	 * @return inputStream of the attachment from the server
	 * @throws Exception
	 */

	public InputStream retrieveAttachment(final int objectId, final int attachmentId) throws Exception {
		// Builds <layer url>/<objectId>/attachments/<attachmentId>, for example
		// ".../12/attachments/3". The caller owns the returned stream and must close it.
		StringBuilder sb = new StringBuilder(getUrl()).append('/').append(objectId).append("/attachments/").append(attachmentId);
		return new URL(sb.toString()).openStream();
	}
	// / Edit section

	/**
	 * add a new attachment to a feature.
	 *
	 * @param objectId
	 *            a Feature ID
	 * @param file
	 *            file attached to Feature
	 * @param callback
	 *            attached file information
	 */

	public void addAttachment(final int objectId, final File file, final CallbackListener<FeatureEditResult> callback) {
		AttachmentParameters parameters = new AttachmentParameters();
		parameters.setObjectId(objectId);
		parameters.setFile(file, null);
		parameters.setUrl(this.getUrl());

		final String url= parameters.getUrl();
		Log.d("ArcGIS.ThreadPool", ">>>>>>add Attachments:"+url);
		AddAttachmentTask task = new AddAttachmentTask(parameters, new TaskListener<FeatureEditResult>() {

			@Override
			public void onError(final Throwable error) {
				Log.d("ArcGIS.ThreadPool", "!!!!!add Attachments:"+url);
				callback.onError(error);
				Log.w("ArcGIS", error);
			}

			@Override
			public void onCompletion(short status, FeatureEditResult data) {
				if (status == 1) {
					Log.d("ArcGIS.ThreadPool", "<<<<<add attachments:"+url);
					callback.onCallback(data);
				}else {
					Log.d("ArcGIS.ThreadPool", "XXXXXadd attachments:"+url);
					// failed
				}
			}

		});
		FeatureLayerExecutors.taskExecutor.submit(task);
	}
	/**
	 * delete attachments of a feature.
	 *
	 * @param objectId
	 *            a feature ID
	 * @param ids
	 *            an integer array of attachment IDs to delete
	 * @param callback
	 *            attached file information
	 */

	public void deleteAttachments(final int objectId, final int[] ids, final CallbackListener<FeatureEditResult[]> callback) {
		AttachmentParameters parameters = new AttachmentParameters();
		parameters.setObjectId(objectId);
		parameters.setAttachmentIds(ids);
		parameters.setUrl(this.getUrl());

		final String url= parameters.getUrl();
		Log.d("ArcGIS.ThreadPool", ">>>>>>delete Attachments:"+url);
		DeleteAttachmentsTask task = new DeleteAttachmentsTask(parameters, new TaskListener<FeatureEditResult[]>() {

			@Override
			public void onError(final Throwable error) {
				Log.d("ArcGIS.ThreadPool", "!!!!!delete Attachments:"+url);
				callback.onError(error);
				Log.w("ArcGIS", error);
			}

			@Override
			public void onCompletion(short status, FeatureEditResult[] data) {
				if (status == 1) {
					Log.d("ArcGIS.ThreadPool", "<<<<<delete attachments:"+url);
					callback.onCallback(data);
				}else {
					Log.d("ArcGIS.ThreadPool", "XXXXXdelete attachments:"+url);
					// failed
				}
			}
		});

		FeatureLayerExecutors.taskExecutor.submit(task);
	}

	/**
	 * query the attachment information of a feature.
	 *
	 * @param objectId
	 *            a feature ID
	 * @param callback
	 *            attached file information
	 */

	public void queryAttachmentInfos(final int objectId,final CallbackListener<AttachmentInfo[]> callback) {
		AttachmentParameters parameters = new AttachmentParameters();
		parameters.setObjectId(objectId);
		parameters.setUrl(this.getUrl());

		final String url= parameters.getUrl();
		Log.d("ArcGIS.ThreadPool", ">>>>>>query Attachments:"+url);
		QueryAttachmentInfosTask task = new QueryAttachmentInfosTask(parameters, new TaskListener<AttachmentInfo[]>() {

			@Override
			public void onError(final Throwable error) {
				Log.d("ArcGIS.ThreadPool", "!!!!!query Attachments:"+url);
				callback.onError(error);
				Log.w("ArcGIS", error);
			}

			@Override
			public void onCompletion(short status, AttachmentInfo[] data) {
				if (status == 1) {
					Log.d("ArcGIS.ThreadPool", "<<<<<query attachments:"+url);
					callback.onCallback(data);
				}else {
					Log.d("ArcGIS.ThreadPool", "XXXXXquery attachments:"+url);
					// failed
				}
			}
		});
		FeatureLayerExecutors.taskExecutor.submit(task);
	}

	/**
	 * Apply changes to the server-based Feature layer.
	 * <p>
	 * After the server has applied the edits, the successful edits are also
	 * applied to the graphics of this layer.
	 *
	 * @param adds
	 * @param deletes
	 * @param updates
	 * @param callback
	 *
	 */

	public void applyEdits(final Graphic[] adds, final Graphic[] deletes, final Graphic[] updates,
			final CallbackListener<FeatureEditResult[][]> callback) {
		ApplyEditsParameters parameters = new ApplyEditsParameters();
		parameters.adds = adds;
		// Deletes are sent as object ids; a graphic without one contributes -1.
		parameters.deletes = getObjectIds(deletes);
		parameters.updates = updates;
		parameters.setSpatialReference(getSpatialReference());
		parameters.setUrl(this.getUrl());

		final String url= parameters.getUrl();
		ApplyEditsTask task = new ApplyEditsTask(parameters, new TaskListener<FeatureEditResult[][]>() {

					@Override
					public void onError(final Throwable error) {
						Log.d("ArcGIS.ThreadPool", "!!!!!applyEdits:"+url);
						callback.onError(error);
						Log.w("ArcGIS", error);
					}

					@Override
					public void onCompletion(short status, FeatureEditResult[][] data) {
						if (status == 1) {
							Log.d("ArcGIS.ThreadPool", "<<<<<applyEdits:"+url);
							// Local graphics are updated before the caller is told, so the
							// callback sees the edited layer.
							applyEditResults(adds, deletes, updates, data, callback);
							callback.onCallback(data);
						}else {
							Log.d("ArcGIS.ThreadPool", "XXXXXapplyEdits:"+url);
							// failed
						}
					}
				});
		FeatureLayerExecutors.taskExecutor.submit(task);
	}

	void applyEditResults(final Graphic[] adds, final Graphic[] deletes, final Graphic[] updates,
			final FeatureEditResult[][] results, final CallbackListener<FeatureEditResult[][]> callback) {
		try {
			// The results hold three arrays for adds, deletes and updates, in that order. Each
			// array is index-aligned with the graphics that were sent. Results of any other shape
			// are ignored.
			if (results != null && results.length == 3) {
				boolean updated = false;
				FeatureEditResult r = null;
				if (adds != null && adds.length > 0) {
					int count = 0;
					for (int i = 0; i < results[0].length; i++) {
						r = results[0][i];
						if (r.isSuccess()) {
							count++;
							// The server assigns the object id and global id. The graphic joins
							// the layer only after they are set.
							adds[i].setAttributeValue(objectIdField, r.getObjectId());
							adds[i].setAttributeValue(layerInfo.getGlobalIdField(), r.getGlobalId());
							graphics.add(adds[i]);
						}
					}
					Log.d("ArcGIS.ThreadPool", "Added Features:" + count);
					if (count > 0)
						updated = true;
				}
				if (deletes != null && deletes.length > 0) {
					final List<Integer> deletedIds = new ArrayList<Integer>();
					for (int i = 0; i < results[1].length; i++) {
						r = results[1][i];
						if (r.isSuccess())
							deletedIds.add(r.getObjectId());
					}
					// Deleted graphics are found by the ids the server returned, and they also
					// leave the selection.
					removeGraphicsByIds(deletedIds);
					Log.d("ArcGIS.ThreadPool", "deleted Features:" + deletedIds.size());
					if (deletedIds.size() > 0)
						updated = true;
				}
				if (updates != null && updates.length > 0) {
					final HashMap<Integer, Graphic> newGraphics = new HashMap<Integer, Graphic>();
					for (int i = 0; i < results[2].length; i++) {
						r = results[2][i];
						if (r.isSuccess())
							newGraphics.put(r.getObjectId(), updates[i]);
					}
					updateGraphicAttributes(newGraphics);
					Log.d("ArcGIS.ThreadPool", "Updated Features:" + newGraphics.size());
					if (newGraphics.size() > 0)
						updated = true;
				}
				if (updated)
					redrawGraphics();
			}
		} catch (final Exception ex) {
			Log.e("ArcGIS", "Failed when updating local features.", ex);
			callback.onError(ex);
		}
	}

	void removeGraphicsByIds(final List<Integer> ids) {
		if (ids.isEmpty())
			return;
		for (final Graphic g : graphics) {
			final Integer id = (Integer) g.getAttributeValue(objectIdField);
			if (id != null && ids.contains(id)) {
				graphics.remove(g);
				if (selectedIds.contains(id))
					selectedIds.remove(id);
			}
		}
	}

	void updateGraphicAttributes(final HashMap<Integer, Graphic> newGraphics) {
		if (newGraphics.isEmpty())
			return;
		for (final Graphic g : graphics) {
			final Integer id = (Integer) g.getAttributeValue(objectIdField);
			if (id != null) {
				final Graphic ng = newGraphics.get(id);
				if (ng != null) {
					// Attributes and geometry are replaced; the graphic keeps its symbol.
					g.setAttributes(ng.getAttributes());
					g.setGeometry(ng.getGeometry());
				}
			}
		}
	}

	/**
	 * Returns null for null or empty input.
	 */
	final int[] getObjectIds(final Graphic[] gs) {
		int[] dids = null;
		if (gs != null && gs.length > 0) {
			dids = new int[gs.length];
			for (int i = 0; i < gs.length; i++) {
				final Integer id = (Integer) gs[i].getAttributeValue(objectIdField);
				dids[i] = ((id != null) ? id.intValue() : -1);
			}
		}
		return dids;
	}

	public boolean isEditable() {
		return editable;
	}

	@Override
	public void clear() {
		// Runs while the graphics still exist. clearSelection() returns early on an empty layer,
		// which would leave the selected ids behind.
		clearSelection();
		super.clear();
	}

	public ArcGISFeatureLayer(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs);
	}

	public ArcGISFeatureLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		readAttributes(context, attrs);
	}

	public ArcGISFeatureLayer(Context context, String url, MODE mode) {
		super(context);
		readAttributes(context, null);
		setUrl(url);
		options.mode = mode;
	}

	public ArcGISFeatureLayer(Context context, String url, Options layerOptions) {
		super(context);
		readAttributes(context, null);
		setUrl(url);
		// Null options keep the defaults: SNAPSHOT mode and no generalization.
		if (layerOptions != null) {
			options.infoTemplate = layerOptions.infoTemplate;
			options.maxAllowableOffset = layerOptions.maxAllowableOffset;
			options.mode = layerOptions.mode;
			applyOutFields(layerOptions.outFields);
		}
	}

	@Override
	protected LayerModel initModel() throws Exception {

		Log.d("ArcGIS.LifeCycle", ">FeatureLayer queryLayer");
		final LayerDescriptionTask config = new LayerDescriptionTask(new LayerDescriptionParameters(getUrl()));
		layerInfo = config.execute();
		Log.d("ArcGIS.LifeCycle", "<FeatureLayer get Layer");
		// The id field is known only now, so out fields set in the constructor are applied again
		// to add it.
		objectIdField = (layerInfo == null)?"":layerInfo.getObjectIdField();
		if (options.outFields != null && objectIdField != null && objectIdField.length() > 0)
			applyOutFields(options.outFields);
		final MapGeometry extent = layerInfo.getExtent();
		defaultDefinitionExpression = layerInfo.getDefinitionExpression();
		model = new LayerModel(extent.getSpatialReference(), (Envelope) extent.getGeometry()) {
			private static final long serialVersionUID = 1L;
		};
		model.setExtent((Envelope) extent.getGeometry(), 400, 400, extent.getSpatialReference());

		// draw renderer if exists
		final DrawingInfo rendererInfo = layerInfo.getDrawingInfo();
		if (rendererInfo != null) {
			setRenderer((Renderer) rendererInfo.getRenderer());
		}
		final String geometryType = layerInfo.getGeometryType();
		if (layerInfo.getType() != null)
			table = "table".equalsIgnoreCase(layerInfo.getType());
		if (layerInfo.getCapabilities() != null)
			editable = layerInfo.getCapabilities().toLowerCase().contains("editing");
		if (getRenderer() == null) {
			// Create default Symbol and Renderer
			if ("esriGeometryPolygon".equals(geometryType)) {
				final SimpleFillSymbol symbol = new SimpleFillSymbol(0x64000000);
				symbol.setOutline(new SimpleLineSymbol(Color.BLACK, 2));
				setRenderer(new SimpleRenderer(symbol));
			} else if ("esriGeometryPolyline".equals(geometryType)) {
				setRenderer(new SimpleRenderer(new SimpleLineSymbol(Color.RED, 1)));
			} else if ("esriGeometryPoint".equals(geometryType)) {
				setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(Color.BLUE,
						5, SimpleMarkerSymbol.STYLE.SQUARE)));
			}
		}

		// recreate the local feature cache of this layer
		if (cacheManager != null && cacheManager.exists(getCacheKey()))
			cacheManager.drop(getCacheKey());
		try {
			if (cacheManager != null)
				cacheManager.create(getCacheKey(), layerInfo);
		} catch (final FeatureCacheException ex) {
			Log.d("ArcGIS.LifeCycle", "create FeatureCache", ex);
		}
		Log.d("ArcGIS.LifeCycle", "FeatureLayer mode:" + options.mode);
		// The strategy is chosen once here from options.mode. update() and refreshFeatures()
		// dereference it, so they must not run before initialization.
		switch (options.mode) {
		case SNAPSHOT:
			updateStrategy = new SnapshotMode(model);
			break;
		case ONDEMAND:
			updateStrategy = new OnDemandMode(model);
			break;
		case SELECTION:
			updateStrategy = new SelectionMode(model);
			break;
		default:
			break;
		}

		return model;
	}

	/**
	 * A cache manager that cannot be created is logged and leaves cacheManager null. Attribute
	 * names match in any case. Mode values are upper-cased, so "ondemand" selects ONDEMAND, and an
	 * unknown name throws IllegalArgumentException.
	 */
	private void readAttributes(final Context context, final AttributeSet attrs) {
		setLongLifeCache(true);
		// Create Cache Manager if possible
		try {
			cacheManager = FeatureCacheFactory.getCache(context);
		} catch (final Exception e) {
			Log.w("ArcGIS", "ArcGISFeatureLayer can not create Cache Manager", e);
		}
		Renderer r = null;
		if (attrs != null) {
			for (int index = 0; index < attrs.getAttributeCount(); index++) {
				final String attrName = attrs.getAttributeName(index);
				if ("mode".compareToIgnoreCase(attrName) == 0)
					options.mode = MODE.valueOf(attrs.getAttributeValue(index).toUpperCase());
				if ("definitionExpression".compareToIgnoreCase(attrName) == 0)
					definitionExpression = attrs.getAttributeValue(index);
				if ("maxAllowableOffset".compareToIgnoreCase(attrName) == 0)
					options.maxAllowableOffset = Double.parseDouble(attrs
							.getAttributeValue(index));
				if ("symbol".compareToIgnoreCase(attrName) == 0) {
					// A resource id of 0 means the attribute holds no resource, so no picture
					// renderer is set.
					final int resId = attrs.getAttributeResourceValue(index, 0);
					if (resId != 0x0) {
						final Drawable d = context.getResources().getDrawable(resId);
						r = new SimpleRenderer(new PictureMarkerSymbol(d));
					}
				}
			}

		}

		if (r != null)
			setRenderer(r);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Expiry stops here and resumes only if setExpirationInterval() is called again.
		if (expirationTimer != null)
			expirationTimer.cancel();
	}

	public void refresh() {
		// Refetches with append true, so the graphics are rebuilt from the cache instead of being
		// replaced directly.
		refreshFeatures(true);
	}

	void refreshFeatures(final boolean bAppend) {
		updateStrategy.needsRefresh = true;
		updateStrategy.refreshSnapshot(bAppend);
		Log.i("ArcGIS", "Refresh Features:"+bAppend);
	}

	/**
	 * Update strategy of the ONDEMAND mode. It fetches a buffered area around the view and fetches
	 * again once the view leaves that area.
	 */
	class OnDemandMode extends SnapshotMode {

		private static final long serialVersionUID = 1L;

		private Envelope cachedExtent = null;

		public OnDemandMode(LayerModel m) {
			super(m);
		}

		@Override
		public boolean updateSnapshot() {
			Log.d("ArcGIS.ThreadPool", "FeatureLayer.update:ONDEMAND mode");
			boolean bShown = true;
			final Envelope extent = ArcGISFeatureLayer.this.getExtent();
			// A new fetch starts when a refresh is pending, when nothing has been fetched yet, or
			// when the view has moved outside the fetched area. Returning false then keeps
			// update() from drawing before the new features arrive.
			if (needsRefresh || cachedExtent==null || !envelopeContains(cachedExtent, extent)){
				refreshSnapshot(true);
				bShown= false;
			}
			return bShown;
		}


		@Override
		public void refreshSnapshot(final boolean append) {
			// Unlike SNAPSHOT, pending queries are cancelled and fetching is cleared even when the
			// view has no size yet.
			final Envelope extent = ArcGISFeatureLayer.this.getExtent();
			fetching.getAndSet(false);
			cancelPendingQueries();
			setOffset(0, 0);
			if (getWidth() > 0 && getHeight() > 0 && model != null) {
				Log.d("ArcGIS.ThreadPool", "!! out of buffer");
				// The expanded area is remembered, so later pans inside it need no new fetch.
				cachedExtent= expandExtent(extent);
				needsRefresh = false;
				queryExtent(cachedExtent,append);
			}
		}

		// true if the first envelope contains the second one
		private boolean envelopeContains(Envelope outer, Envelope inner) {
			boolean flag = outer.getXMin()<=inner.getXMin() && outer.getYMin()<=inner.getYMin()
					&& outer.getXMax()>=inner.getXMax() && outer.getYMax()>=inner.getYMax();
			Log.d("ArcGIS.ThreadPool", "in buffer: "+flag);
			return flag;
		}

		// grows the extent by bufferFactor on each side, limited to the working extent
		private Envelope expandExtent(Envelope extent) {
			// A bufferFactor of zero or less fetches only the visible extent.
			if(bufferFactor>0){
				final Envelope workingExtent=getWorkingExtent();
				final Point center = extent.getCenter();
				// The buffered box is (2 × bufferFactor + 1) times the view size, centred on the
				// view. With bufferFactor 1 and a view 100 wide, the box is 300 wide, which adds
				// one view width on each side.
				final double w = (2*bufferFactor + 1)*extent.getWidth();
				final double h = (2*bufferFactor + 1)*extent.getHeight();
				final Envelope box = new Envelope(center, w, h);
				box.normalize();
				// Each side is clipped to the working extent but never pulled inside the view
				// extent itself. Example: view x 100..200, box x 0..300 and working extent x
				// 50..1000 give x 50..300. If the box misses the working extent, the view extent
				// is used without a buffer.
				if (workingExtent.intersect( box ))
					extent = new Envelope(
							Math.min(extent.getXMin(), Math.max(workingExtent.getXMin(), box.getXMin())),
							Math.min(extent.getYMin(), Math.max(workingExtent.getYMin(), box.getYMin())),
							Math.max(extent.getXMax(), Math.min(workingExtent.getXMax(), box.getXMax())),
							Math.max(extent.getYMax(), Math.min(workingExtent.getYMax(), box.getYMax())));
			}
			return extent;
		}

	}
}
