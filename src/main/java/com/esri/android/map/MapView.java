package com.esri.android.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnMapExtentChangedListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.mapservice.MapServiceTask;
import com.esri.core.internal.tasks.mapservice.MapServiceParameters;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.catalog.BaseMap;
import com.esri.core.internal.catalog.Item;
import com.esri.core.internal.catalog.WebMap;
import com.esri.core.internal.catalog.WebMapLayer;
import com.esri.core.internal.service.MapServiceInfo;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * A container of the layers providing the geometry.
 */
public class MapView extends ViewGroup implements
		ViewGroup.OnHierarchyChangeListener {

	/**
	 * Size of the external tile cache, in KB.
	 */
	public static long EXTERNAL_TILE_CACHE_SIZE = 50000; // 50000 KB

	/**
	 * A boolean to indicate whether to enable external tile cache to cache
	 * tiles into the external storage.
	 */
	public static boolean EXTERNAL_TILE_CACHE_ENABLED = true;

	/**
	 * MapView external cache directory name.
	 */
	public static String EXTERNAL_CACHE_DIR_NAME = "ArcGIS";
	/**
	 * Cache size used for the cached map tiles before they are written to
	 * external storage, in KB.
	 */
	public static long CONTEXT_TILE_CACHE_SIZE = 5000; // 5000 KB

	/**
	 * Estimated size of one tile file in KB, used to convert tile cache size
	 * to file number.
	 */
	public static int TILE_FILE_KB_SIZE = 50;

	int centerX;
	int centerY;
	int viewWidth;
	int viewHeight;

	/**
	 * Fling length in milliseconds. flingScale caps the fling offset in pixels.
	 */
	static int animationDuration = 500;
	static int defaultDuration = 500;
	static float flingScale = 30f;
	/**
	 * Parses initExtent in the default locale, so the decimal separator follows that locale.
	 */
	static NumberFormat numberFormat = NumberFormat.getInstance();

	/**
	 * Changed on the UI thread and read by the layers' workers, so each loop reads a snapshot.
	 */
	final CopyOnWriteArrayList<LayerView<?>> layers = new CopyOnWriteArrayList<LayerView<?>>();

	/**
	 * Set before loading by restoreState, centerAt and zoomTo, and read by the base layer's extent
	 * setup. A pendingResolution of -1 means none; only values above 0 are used.
	 */
	Point pendingCenter = null;
	double pendingResolution = -1;

	SpatialReference spatialReference = null;

	/**
	 * Released by the first onSizeChanged. Layer setup waits on it so viewWidth and viewHeight are
	 * set before any resolution is computed. Later size changes leave it at zero.
	 */
	transient CountDownLatch sizeLatch = new CountDownLatch(1);
	Envelope initialExtent = null;
	Envelope webMapExtent = null;
	final ResolutionController resolutionController = new ResolutionController();

	BaseLayerHolder baseLayerHolder = null;

	/**
	 * Written on a worker thread in initLayerExtent and read on the UI thread.
	 */
	volatile boolean loaded = false;
	/**
	 * Set with loaded, once the base layer has its extent; graphics layers draw only after that.
	 */
	volatile boolean mapReady = false;
	LocationService locationService;
	Callout callout = null;
	private float pinchCenterX;
	private float pinchCenterY;
	Drawable gpsSymbol;
	private int calloutStyleRes = -1;
	boolean showCalloutPending = false;
	final transient Handler statusHandler = new Handler(new MapViewStatusCallback(this));
	final transient Handler extentHandler = new Handler(new MapViewExtentCallback(this));

	OnZoomListener zoomListener = null;
	OnPanListener panListener = null;
	OnLongPressListener longPressListener = null;
	OnPinchListener pinchListener = null;
	OnSingleTapListener singleTapListener = null;
	OnStatusChangedListener statusListener = null;
	OnMapExtentChangedListener extentListener = null;

	public MapView(Context context) {
		super(context);
		init(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Initializes the MapView with an ArcGIS WebMap.
	 * 
	 * @param context
	 *            Context, the Android Activity or Service.
	 * @param webMapId
	 *            String, the URL of the web map.
	 * @param portalUrl
	 *            String, passed on to the WebMap together with the URL.
	 * @param oAuthToken
	 *            String, the OAuth token for a private web map. For a public
	 *            web map, pass in null.
	 */
	public MapView(Context context, String webMapId, String portalUrl, String oAuthToken) {
		super(context);
		init(context, null);
		this.initWebMap(context, webMapId, portalUrl, oAuthToken);
	}

	/**
	 * Initializes the MapView.
	 * 
	 * @param context
	 *            Context, the Android Activity or Service.
	 * */
	private void init(Context context, AttributeSet attrs) {
		notifyStatus(OnStatusChangedListener.STATUS.CREATED);
		setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		setAnimationCacheEnabled(false);

		this.setOnTouchListener(new MapOnTouchListener(context, this));
		this.setOnHierarchyChangeListener(this);
		this.setBackgroundColor(Color.DKGRAY);

		// Attributes are parsed first so the callout below can take the style they name.
		parseAttributes(context, attrs);

		callout = new Callout(this);
		if (calloutStyleRes != -1) {
			callout.setStyle(calloutStyleRes);
		}
	}

	private void parseAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				// Expects "xmin ymin xmax ymax" separated by single spaces, for example "-180 -90
				// 180 90".
				if ("initExtent".compareToIgnoreCase(attrs.getAttributeName(i)) == 0) {
					String str = attrs.getAttributeValue(i);
					if (str != null) {
						str = str.trim();
						if (str.length() > 0) {
							String[] array = str.split(" ");
							try {
								double xmin = numberFormat.parse(array[0])
										.doubleValue();
								double ymin = numberFormat.parse(array[1])
										.doubleValue();
								double xmax = numberFormat.parse(array[2])
										.doubleValue();
								double ymax = numberFormat.parse(array[3])
										.doubleValue();
								initialExtent = new Envelope(xmin, ymin, xmax,
										ymax);
								initialExtent.normalize();
							} catch (ParseException e) {
								Log.e("ArcGIS",
										"Can not parse MapView.initExtent from xml",
										e);
							}
						}
					}
				}

				if ("gpsSymbol".equalsIgnoreCase(attrs.getAttributeName(i))) {
					// -1 means the attribute names no resource.
					int gpsSymbolRes = attrs.getAttributeResourceValue(i, -1);
					if (gpsSymbolRes != -1)
						gpsSymbol = getContext().getResources().getDrawable(
								gpsSymbolRes);
				}

				if ("calloutStyle".equalsIgnoreCase(attrs.getAttributeName(i))) {
					this.calloutStyleRes = attrs.getAttributeResourceValue(i,
							-1);
				}

				if ("url".equalsIgnoreCase(attrs.getAttributeName(i))) {
					initWebMap(context, attrs.getAttributeValue(i), null, null);
				}
			}
		}

	}

	void onPointerMove(float fromx, float fromy, float tox, float toy) {
		float dx = fromx - tox;
		float dy = fromy - toy;
		if (!loaded)
			return;
		if (panListener == null) {
			panMap(dx, dy);
		} else {
			panListener.prePointerMove(fromx, fromy, tox, toy);
			panMap(dx, dy);
			panListener.postPointerMove(fromx, fromy, tox, toy);
		}
	}

	void panMap(float dx, float dy) {
		// A zero offset skips moving layers and the callout, but the view is still invalidated.
		float[] dxdy = baseLayerHolder.identityOffset(dx, dy);
		if (!(dxdy[0] == 0 && dxdy[1] == 0)) {
			for (LayerView<?> lv : layers) {
				lv.moveBy(dxdy[0], dxdy[1]);
			}
			if (this.callout != null && this.callout.isShowing()) {
				this.callout.calloutInner.reposition();
				this.callout.refresh();
			}
		}
		postInvalidate();
	}

	void refreshLayers() {
		if (!loaded)
			return;
		for (LayerView<?> lv : layers) {
			lv.onPanFinished();
		}
		updateResolution();
	}

	/**
	 * Passes -1 when there is no base layer, which setResolution ignores.
	 */
	final void updateResolution() {
		resolutionController
				.setResolution(baseLayerHolder == null ? -1
						: baseLayerHolder.layer.getResolution());
		if (this.callout != null && this.callout.isShowing()) {
			this.callout.refresh();
		}
	}

	/**
	 * zoomInStep lowers the resolution, so fewer map units fall on each pixel.
	 */
	void zoomInAt(float x, float y) {
		if (!loaded)
			return;
		zoomAt(x, y, resolutionController.zoomInStep());
	}

	/**
	 * Zoom in the map by one level around the center of the map.
	 * */
	public void zoomin() {
		if (!loaded)
			return;
		float[] centerScreenPoint = baseLayerHolder.getScreenCenter();
		zoomInAt(centerScreenPoint[0], centerScreenPoint[1]);
	}

	/**
	 * zoomOutStep raises the resolution, capped at maxResolution.
	 */
	void zoomOutAt(float x, float y) {
		if (!loaded)
			return;
		zoomAt(x, y, resolutionController.zoomOutStep());
	}

	/**
	 * Zoom out the map by one level around the center of the map.
	 * */
	public void zoomout() {
		if (!loaded)
			return;
		float[] centerScreenPoint = baseLayerHolder.getScreenCenter();
		zoomOutAt(centerScreenPoint[0], centerScreenPoint[1]);
	}

	/**
	 * An open callout is hidden for the zoom and reshown by the base layer's animation listener.
	 * Listener calls wrap both the layer zooms and the resolution sync.
	 */
	private void zoomAt(float x, float y, double r) {
		if (this.callout != null && this.callout.isShowing()) {
			this.callout.hide();
			this.showCalloutPending = true;
		}
		if (zoomListener == null) {
			for (LayerView<?> lv : layers) {
				lv.zoomAt(x, y, r);
			}
			updateResolution();
		} else {
			zoomListener.preAction(x, y, r);
			for (LayerView<?> lv : layers) {
				lv.zoomAt(x, y, r);
			}
			updateResolution();
			zoomListener.postAction(x, y, r);
		}
	}

	/**
	 * Every child inflated from XML fills the map.
	 */
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		Log.d("ArcGIS.LifeCycle", "map.onChildViewAdded");
		if (child instanceof LayerView<?>) {
			final LayerView<?> layerView = (LayerView<?>) child;
			layerView.mapView = this;
			initLayer(layerView);
			layers.add(layerView);
		}
		if (this.locationService != null && this.locationService.isStarted()) {
			bringChildToFront(this.locationService.locationServiceInner);
		}
	}

	/**
	 * Feature layers always qualify. Any other layer qualifies unless it is the location service
	 * layer or a graphics layer without a default spatial reference.
	 */
	private final static boolean isBaseLayerCandidate(LayerView<?> layerView) {
		return layerView instanceof ArcGISFeatureLayer
				|| !(layerView instanceof LocationService.LocationServiceInner)
				&& !(layerView instanceof GraphicsLayer && layerView
						.getDefaultSpatialReference() == null);
	}

	private void initWebMap(Context context, String webMapId, String portalUrl,
			String oAuthToken) {
		Log.d("ArcGIS.LifeCycle", "initWebMap ");
		WebMapLoader loader = new WebMapLoader(context);
		loader.execute(new String[] { webMapId, portalUrl, oAuthToken });
	}

	/**
	 * The check for an empty holder and its assignment share one lock, so only the first candidate
	 * becomes the base layer even when layers are added from several threads. The rest runs on
	 * TaskExecutors.executor because initLayerExtent blocks on latches. Every Throwable is caught
	 * and logged, so failures never reach the caller.
	 */
	private void initLayer(final LayerView<?> layerView) {
		boolean isBaseLayer = isBaseLayerCandidate(layerView);
		if (isBaseLayer) {
			synchronized (this) {
				isBaseLayer = baseLayerHolder == null;
				baseLayerHolder = isBaseLayer ? new BaseLayerHolder(layerView)
						: baseLayerHolder;
			}
		}
		final boolean isBaseLayerCandidate = isBaseLayer;

		TaskExecutors.executor.submit(new Callable<LayerView<?>>() {
			@Override
			public LayerView<?> call() {
				try {
					Log.d("ArcGIS.LifeCycle", "map.initLayer");
					if (!layerView.isInitialized()) {
						try {
							layerView.initLayer();
						} catch (Exception e) {
							Log.e("ArcGIS",
									"Failed to initialize the layer:"
											+ layerView.getUrl(), e);
						}
					}
					// After a tiled layer initializes, its zoom levels are known, so the merged
					// list is rebuilt.
					if (layerView instanceof ArcGISTiledMapServiceLayer) {
						resolutionController.loadResolutions();
					}
					
					if (isBaseLayerCandidate) {
						spatialReference = layerView
								.getDefaultSpatialReference();
						Log.d("ArcGIS.LifeCycle", "map spatialreference:"
								+ spatialReference.getID());
					}
					initLayerExtent(layerView, isBaseLayerCandidate);
				} catch (Throwable e) {
					Log.d("ArcGIS", "Failed to initialize the MapView.", e);
				}
				return layerView;
			}
		});
	}

	/**
	 * Initializes the layer's extent when the layer is added to the MapView.
	 * <p>
	 * The base layer takes the pending center, the initial extent, the web map
	 * extent or its own full extent, in that order.
	 * <p>
	 * Other layers wait for the base layer and take the center and resolution
	 * of the MapView.
	 * 
	 * @param layerView
	 *            LayerView, The layer being added to the MapView.
	 * @throws InterruptedException
	 *             when interrupted while waiting for the size or the base
	 *             layer.
	 * */
	void initLayerExtent(LayerView<?> layerView,
			final boolean isBaseLayerCandidate) throws InterruptedException {
		final LayerView<?> lv = layerView;

		if (sizeLatch != null) {
			Log.d("ArcGIS.LifeCycle", "--- wait for onSizeChangeSignal");
			sizeLatch.await();
		}

		if (isBaseLayerCandidate) {
			Point pcenter = pendingCenter;
			Log.d("ArcGIS.LifeCycle", "initLayerExtent baselayer");
			if (pcenter == null && initialExtent != null) {
				pcenter = initialExtent.getCenter();
				resolutionController.setResolution(initialExtent.getWidth()
						/ viewWidth);
			} else if (pcenter == null && webMapExtent != null) {
				Envelope extent = webMapExtent;
				if (lv.getSpatialReference().getID() != 4326) {
					SpatialReference wgs84 = SpatialReference.create(4326);
					SpatialReference destRef = lv.getSpatialReference();
					Point lowerLeft = (Point) GeometryEngine.project(
							extent.getLowerLeft(), wgs84, destRef);
					Point upperRight = (Point) GeometryEngine.project(
							extent.getUpperRight(), wgs84, destRef);
					extent = new Envelope(lowerLeft.getX(), lowerLeft.getY(),
							upperRight.getX(), upperRight.getY());
				}
				pcenter = extent.getCenter();
				resolutionController.setResolution(extent.getWidth()
						/ viewWidth);
			}

			if (pcenter == null) {
				pcenter = baseLayerHolder.layer.getCenter();
				Envelope envelope = baseLayerHolder.layer.getFullExtent();
				if (!(envelope == null || envelope.isEmpty())) {
					resolutionController.setResolution(envelope.getWidth()
							/ viewWidth);
				}
			} else {
				// use the resolution kept by restoreState, if any
				if (pendingResolution > 0) {
					resolutionController.setResolution(pendingResolution);
				}
			}
			// Falls back to the layer's own resolution when nothing above produced a positive one.
			if (resolutionController.getResolution() <= 0) {
				resolutionController
						.setResolution(baseLayerHolder.layer.getResolution());
			}

			// Extent, update and resolution sync happen before the latch opens, so waiting layers
			// read the base layer's final center and resolution. loaded is set only after that.
			baseLayerHolder.layer.setMapExtent(pcenter,
					resolutionController.getResolution(), viewWidth,
					viewHeight, spatialReference);
			baseLayerHolder.layer.update();
			updateResolution();
			Log.d("ArcGIS.LifeCycle", "!!! baselayer initLayerExtent done");
			baseLayerHolder.loadedLatch.countDown();
			this.loaded = true;
			this.mapReady = true;
			notifyStatus(OnStatusChangedListener.STATUS.INITIALIZED);
			if (locationService != null)
				locationService.locationServiceInner.onMapLoaded();
		} else {
			// Non-base layers block here until the base layer has set its extent, then copy its
			// center and resolution.
			if (baseLayerHolder.loadedLatch != null) {
				Log.d("ArcGIS.LifeCycle",
						"--- wait for baselayer initLayerExtent done");
				baseLayerHolder.loadedLatch.await();
			}

			Log.d("ArcGIS.LifeCycle", "initLayerExtent non-base-layer");
			lv.setMapExtent(getCenter(), getResolution(), viewWidth, viewHeight,
					spatialReference);
			lv.update();
		}
	}

	/**
	 * When the base layer is removed, the first remaining candidate takes its place. The holder
	 * and its already-released latch are kept, so later layers do not wait again.
	 */
	@Override
	public void onChildViewRemoved(View parent, View child) {
		Log.d("ArcGIS.LifeCycle", "map.onChildViewRemoved");
		if (child instanceof LayerView) {
			layers.remove(child);
			LayerView<?> removedLayer = (LayerView<?>) child;
			if (baseLayerHolder != null && baseLayerHolder.layer == removedLayer) {
				synchronized (layers) {
					for (LayerView<?> lv : layers) {
						if (isBaseLayerCandidate(lv)) {
							baseLayerHolder.replaceLayer(lv);
							break;
						}
					}
				}
			}
			// Rebuilt after removal from layers, so the removed layer's levels drop out.
			if (removedLayer instanceof ArcGISTiledMapServiceLayer) {
				resolutionController.loadResolutions();
			}
			removedLayer.mapView = null;
		}
	}

	/**
	 * Children are measured against the map's own spec. The map's size ignores them: an exact or
	 * match_parent spec gives the spec size, while wrap_content shrinks to the padding.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			if (child.getVisibility() != GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		}

		int maxWidth = 0;
		int maxHeight = 0;

		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();

		int widthSize = resolveSize(maxWidth, widthMeasureSpec);
		int heightSize = resolveSize(maxHeight, heightMeasureSpec);
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d("ArcGIS.LifeCycle", "map.onLayout");

		int count = super.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int childLeft = getPaddingLeft();
				int childTop = getPaddingTop();
				child.layout(childLeft, childTop,
						childLeft + child.getMeasuredWidth(), childTop
								+ child.getMeasuredHeight());
			}
		}
	}

	/**
	 * Get the state of the MapView, e.g. to restore it after an orientation
	 * change.
	 * 
	 * @return String, a string of current map state, or an empty string if
	 *         the map is not loaded.
	 */
	public String retainState() {
		String rs = "";
		if (!isLoaded()) {
			return rs;
		}
		updateResolution();
		Log.d("ArcGIS.LifeCycle", "map.retainState");
		StringBuilder sb = new StringBuilder();
		com.esri.core.geometry.Point pcenter = getCenter();
		sb.append(pcenter.getX()).append(" ").append(pcenter.getY());
		double resolution = getResolution();
		sb.append(" ").append(resolution).append(" ")
				.append((locationService == null || !locationService
						.isStarted()) ? 0 : 1);
		Log.d("ArcGIS.LifeCycle",
				"backup center: " + pcenter.getX() + "," + pcenter.getY());
		Log.d("ArcGIS.LifeCycle", "backup resolution: " + resolution);
		return sb.toString();
	}

	/**
	 * Restore the MapView state from a string returned by retainState().
	 * 
	 * @param state
	 *            String, string of map state.
	 * */
	public void restoreState(String state) {
		Log.d("ArcGIS.LifeCycle", "map.restoreState");
		if (state != null && state.trim().length() > 0) {
			String[] stateStrs = state.split(" ");
			if (stateStrs != null && stateStrs.length == 4) {
				double cx = Double.parseDouble((stateStrs[0]));
				double cy = Double.parseDouble((stateStrs[1]));
				pendingResolution = Double.parseDouble(stateStrs[2]);
				if (Integer.parseInt(stateStrs[3]) == 1) {
					getLocationService().start();
				}
				Log.d("ArcGIS.LifeCycle", "retrieve center: " + cx + "," + cy);
				Log.d("ArcGIS.LifeCycle", "retrieve resolution: "
						+ pendingResolution);
				pendingCenter = new Point(cx, cy);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.d("ArcGIS.LifeCycle", "map.onSizechanged");
		this.centerX = w / 2;
		this.centerY = h / 2;
		this.viewWidth = w;
		this.viewHeight = h;
		Log.d("ArcGIS.LifeCycle", "!!! onSizeChangedSignal");
		sizeLatch.countDown();
	}

	void onPointerUp(float fromx, float fromy, float tox, float toy) {
		if (!loaded)
			return;
		if (panListener == null) {
			finishPan(fromx, fromy, tox, toy);
		} else {
			panListener.prePointerUp(fromx, fromy, tox, toy);
			finishPan(fromx, fromy, tox, toy);
		}
	}

	private void finishPan(final float fromx, final float fromy, final float tox, final float toy) {
		final float dx = fromx - tox;
		final float dy = fromy - toy;

		// Movements of 2 pixels or less refresh at once without a fling.
		if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
			PanAnimation panAnimation = new PanAnimation(dx, dy);
			if (panListener != null) {
				// Android keeps one listener per animation. This one replaces the listener set in
				// PanAnimation, so it repeats clearAnimation and refreshLayers before
				// postPointerUp.
				panAnimation
						.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationEnd(Animation animation) {
								clearAnimation();
								refreshLayers();
								panListener.postPointerUp(fromx, fromy, tox,
										toy);
							}
						});
			}
			startAnimation(panAnimation);
		} else {
			refreshLayers();
			if (panListener != null) {
				panListener.postPointerUp(fromx, fromy, tox, toy);
			}
		}
	}

	void onPinchDown(float x1, float y1, float x2, float y2) {
		if (!loaded)
			return;
		// The pinch center is fixed when the pinch starts, used for the whole gesture, and reset
		// to 0 when it ends.
		pinchCenterX = (x1 + x2) / 2f;
		pinchCenterY = (y1 + y2) / 2f;
		if (pinchListener == null) {
			notifyPinchCenter(pinchCenterX, pinchCenterY);
		} else {
			pinchListener.prePointersDown(x1, y1, x2, y2, 1f);
			notifyPinchCenter(pinchCenterX, pinchCenterY);
			pinchListener.postPointersDown(x1, y1, x2, y2, 1f);
		}
	}

	private void notifyPinchCenter(float cx, float cy) {
		for (LayerView<?> lv : layers) {
			lv.startPinch(cx, cy);
		}
	}

	void onPinchMove(float x1, float y1, float x2, float y2, float scale) {
		if (!loaded)
			return;
		if (pinchListener == null) {
			scaleLayers(pinchCenterX, pinchCenterY, scale);
		} else {
			pinchListener.prePointersMove(x1, y1, x2, y2, scale);
			scaleLayers(pinchCenterX, pinchCenterY, scale);
			pinchListener.postPointersMove(x1, y1, x2, y2, scale);
		}
	}

	private void scaleLayers(float cx, float cy, float scale) {
		for (LayerView<?> lv : layers) {
			lv.scaleAt(cx, cy, scale);
		}
		postInvalidate();
	}

	void onPinchUp(float x1, float y1, float x2, float y2, float scale) {
		if (!loaded)
			return;
		if (pinchListener == null) {
			finishScale(pinchCenterX, pinchCenterY, scale);
		} else {
			pinchListener.prePointersUp(x1, y1, x2, y2, scale);
			finishScale(pinchCenterX, pinchCenterY, scale);
			pinchListener.postPointersUp(x1, y1, x2, y2, scale);
		}
		pinchCenterX = pinchCenterY = 0;
	}

	private void finishScale(float cx, float cy, float scale) {
		for (LayerView<?> lv : layers) {
			lv.endPinch(cx, cy, scale);
		}
		updateResolution();
	}

	/**
	 * Get the current map center.
	 * 
	 * @return Point representing the center of the current map view.
	 */
	public com.esri.core.geometry.Point getCenter() {
		// Before any base layer exists this returns pendingCenter, which may be null.
		return baseLayerHolder == null ? pendingCenter
				: baseLayerHolder.layer.getCenter();
	}

	/**
	 * Gets the map resolution. This starts to function when the MapView has
	 * layers.
	 * 
	 * @return the map resolution. Returns NaN (Not a Number) if no layer has
	 *         been added to the MapView yet.
	 * */
	public double getResolution() {
		return baseLayerHolder == null ? Double.NaN
				: baseLayerHolder.layer.getResolution();
	}

	/**
	 * Get the spatial reference of the MapView. The spatial reference is taken
	 * from the base layer of the MapView.
	 * 
	 * @return the spatial reference of the spatial extent. Returns null if no
	 *         layer has been added to the MapView yet.
	 * */
	public SpatialReference getSpatialReference() {
		return this.spatialReference;
	}

	/**
	 * Adds a layer to the MapView
	 * <p>
	 * The first layer being added to the MapView functions as the base map and
	 * other layers only function when the base map is added. When the base map
	 * is removed, the next layer shifts up to be the base map.
	 * 
	 * @param layerView
	 *            LayerView, the layer to add to the MapView.
	 * 
	 * */
	public void addLayer(LayerView<?> layerView) {
		addView(layerView);
	}

	/**
	 * Adds a series of layers to the MapView
	 * <p>
	 * The order of layers in the array is the drawing order when added to the
	 * MapView, from bottom to the top.
	 * 
	 * <p>
	 * The first layer being added to the MapView functions as the base map and
	 * other layers only function when the base map is added. When the base map
	 * is removed, the next layer shifts up to be the base map.
	 * 
	 * @param layerViews
	 *            LayerView[], the layers to add to the MapView.
	 * 
	 * */
	public void addLayers(LayerView<?>[] layerViews) {
		if (layerViews != null)
			for (LayerView<?> lv : layerViews) {
				addLayer(lv);
			}

	}

	/**
	 * Adds a layer to the MapView at the given index.
	 * <p>
	 * The first layer being added to the MapView functions as the base map and
	 * other layers only function when the base map is added. When the base map
	 * is removed, the next layer shifts up to be the base map.
	 * 
	 * @param layerView
	 *            LayerView, the layer to add to the MapView.
	 * @param index
	 *            int, the index at which the specified layer is to be inserted.
	 *            -1 means the end of the list.
	 */
	public void addLayer(LayerView<?> layerView, int index) {
		addView(layerView, index);
	}

	/**
	 * Removes a layer from the MapView.
	 * 
	 * @param index
	 *            int, the position of the layer to remove.
	 * 
	 * */
	public void removeLayer(int index) {
		removeViewAt(index);
	}

	/**
	 * Removes all the layers from MapView, including the base map.
	 * */
	public void removeAll() {
		removeAllViews();
	}

	/**
	 * Removes a layer from MapView by its id.
	 * 
	 * @param id
	 *            int, the id of the layer to be removed.
	 * 
	 * */
	public void removeLayerById(int id) {
		final View v = this.findViewById(id);
		if (v != null && v instanceof LayerView<?>) {
			removeView(v);
		}
	}

	/**
	 * Gets a layer from the MapView by its id.
	 * 
	 * @param id
	 *            int, the id of the layer.
	 * @return LayerView, the layer whose id is the input integer.
	 * 
	 * */
	public LayerView<?> getLayerById(int id) {
		final View v = this.findViewById(id);
		return ((v != null && v instanceof LayerView<?>) ? (LayerView<?>) v
				: null);
	}

	/**
	 * @return LayerView[], all the layers added to the MapView.
	 */
	public LayerView<?>[] getLayers() {
		// The location service layer is left out. Order follows drawing order, bottom first.
		final int count = getChildCount();
		ArrayList<LayerView<?>> viewList = new ArrayList<LayerView<?>>();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof LayerView<?> &&
					!(child instanceof LocationService.LocationServiceInner)) {
				viewList.add((LayerView<?>) child);
			}
		}
		return viewList.toArray(new LayerView<?>[0]);
	}

	/**
	 * Re-orders a layer from the MapView by its id.
	 * 
	 * @param id
	 *            int, the id of the layer to be moved.
	 * @param index
	 *            int, the index of the specific layer resides in the layer list
	 * 
	 * */
	public void reorderLayer(int id, int index) {
		// Removing and re-adding runs onChildViewRemoved and onChildViewAdded. A moved base layer
		// hands its role to another candidate and is set up again.
		final View v = this.findViewById(id);
		if (v != null && v instanceof LayerView<?>) {
			removeView(v);
			addView(v, index);
		}
	}

	/**
	 * Get current map extent. The map extent is in the units of the spatial
	 * reference of the map. Use getSpatialReference() to get the spatial
	 * reference information of the map extent.
	 * 
	 * @return the spatial extent the screen shows. Returns the initial extent
	 *         if no layer has been added to the MapView yet.
	 * */
	public Envelope getExtent() {
		return baseLayerHolder == null ? initialExtent
				: baseLayerHolder.layer.getExtent();
	}

	/**
	 * Set the map extent.
	 * 
	 * @param extent
	 *            the spatial extent that should show on the screen, in the
	 *            spatial reference of the map. Use getSpatialReference() to
	 *            get the spatial reference information of the map extent.
	 * */
	public void setExtent(Envelope extent) {
		zoomTo(extent);
	}

	/**
	 * Point map view to an extent. Before the map is loaded, the extent is
	 * kept as the initial extent.
	 * 
	 * @param extent
	 *            the spatial extent that should show on the screen, in the
	 *            spatial reference of the map. Use getSpatialReference() to
	 *            get the spatial reference information of the map extent.
	 */
	public void zoomTo(Envelope extent) {
		// Before loading, the extent becomes the initial extent and replaces one given in XML.
		// Resolution is width over viewWidth, or 0 while the size is unknown.
		if (!loaded) {
			this.initialExtent = extent;
			this.initialExtent.normalize();
			return;
		}
		Point pcenter = extent.getCenter();
		double resolution = viewWidth > 0 ? extent.getWidth() / viewWidth : 0;
		SpatialReference srf = getSpatialReference();
		for (LayerView<?> lv : layers) {
			lv.cancelPendingTasks();
			lv.setMapExtent(pcenter, resolution, viewWidth, viewHeight, srf);
			lv.update();
		}
		updateResolution();
	}

	/**
	 * Centers the map at a point and changes the map resolution by a factor.
	 * 
	 * @param focusPoint
	 *            the map point taking as the new center
	 * @param factor
	 *            the factor for resolution change. A value great than 1 means
	 *            zoom in and a value less than 1 means zoom out. e.g. 1.1 means
	 *            the map is zoomed in by 10%, 0.9 means the map is zoomed out
	 *            by 10%
	 */
	public void zoomTo(Point focusPoint, float factor) {
		if (!loaded) {
			pendingCenter = focusPoint;
			return;
		}
		// The factor divides the resolution: 10 with a factor of 2 gives 5. Before loading only
		// the center is kept and the factor is dropped.
		double resolution = getResolution() / factor;
		SpatialReference srf = getSpatialReference();
		for (LayerView<?> lv : layers) {
			lv.cancelPendingTasks();
			lv.setMapExtent(focusPoint, resolution, viewWidth, viewHeight, srf);
			lv.update();
		}
		updateResolution();
	}

	/**
	 * Centers the map at a point without changing the map resolution.
	 * 
	 * @param pcenter
	 *            the map point taking as the new center
	 */
	public void centerAt(final Point pcenter) {
		Log.d("Live", "loaded" + loaded);
		if (!loaded) {
			pendingCenter = pcenter;
			return;
		}
		SpatialReference srf = getSpatialReference();
		for (LayerView<?> lv : layers) {
			lv.cancelPendingTasks();
			lv.setMapExtent(pcenter, getResolution(), viewWidth, viewHeight, srf);
			lv.update();
		}
		updateResolution();
	}

	/**
	 * Converts a point from map coordinates to screen coordinates. The point
	 * and the spatial reference of the result will be in the units of the base
	 * map.
	 * <p>
	 * 
	 * @param point
	 *            the map point to be converted
	 * @return screen coordinates from the specified map coordinates.
	 */
	public com.esri.core.geometry.Point toScreenPoint(
			com.esri.core.geometry.Point point) {
		// null until a base layer exists.
		return baseLayerHolder == null ? null : baseLayerHolder.layer
				.toScreenPoint(point);

	}

	/**
	 * Converts a point from screen coordinates to map coordinates. The point
	 * and the spatial reference of the result will be in the units of the base
	 * map.
	 * <p>
	 * 
	 * @param point
	 *            the screen point to be converted
	 * @return map coordinates from the specified screen coordinates
	 */
	public com.esri.core.geometry.Point toMapPoint(
			com.esri.core.geometry.Point point) {
		return baseLayerHolder == null ? null : baseLayerHolder.layer
				.toMapPoint(point);

	}

	/**
	 * Converts from screen coordinates to map coordinates. The point and the
	 * spatial reference of the result will be in the units of the base map.
	 * <p>
	 * 
	 * @param x
	 *            , the x coordinate in screen
	 * @param y
	 *            , the y coordinate in screen
	 * @return map point converted from the specified screen coordinates.
	 */
	public com.esri.core.geometry.Point toMapPoint(float x, float y) {
		return baseLayerHolder == null ? null : baseLayerHolder.layer
				.toMapPoint(x, y);
	}

	/**
	 * Get the callback for the zooming actions.
	 * 
	 * @return the zooming listener. Returns null when no zoom listener has been set.
	 * */
	public OnZoomListener getOnZoomListener() {
		return this.zoomListener;
	}

	/**
	 * Set the callback for the zooming actions.
	 * 
	 * @param listener
	 *            the zooming listener.
	 * */
	public void setOnZoomListener(OnZoomListener listener) {
		this.zoomListener = listener;
	}

	/**
	 * Get the callback for the panning actions.
	 * 
	 * @return the panning listener. Returns null when no panning listener has
	 *         been set.
	 * */
	public OnPanListener getOnPanListener() {
		return this.panListener;
	}

	/**
	 * Set the callback for the panning actions.
	 * 
	 * @param listener
	 *            the panning listener.
	 * */
	public void setOnPanListener(OnPanListener listener) {
		this.panListener = listener;
	}

	/**
	 * Get the callback for the Long Press actions.
	 * 
	 * @return the long press listener. Returns null when no long press listener
	 *         has been set.
	 * */
	public OnLongPressListener getOnLongPressListener() {
		return this.longPressListener;
	}

	/**
	 * Set the callback for the long press actions.
	 * 
	 * @param listener
	 *            the long press listener.
	 * */
	public void setOnLongPressListener(OnLongPressListener listener) {
		this.longPressListener = listener;
	}

	/**
	 * Get the callback for the pinch actions.
	 * 
	 * @return the pinch listener. Returns null when no pinch listener has been
	 *         set.
	 * */
	public OnPinchListener getOnPinchListener() {
		return this.pinchListener;
	}

	/**
	 * Set the callback for the pinch actions.
	 * 
	 * @param listener
	 *            the pinch listener.
	 * */
	public void setOnPinchListener(final OnPinchListener listener) {
		this.pinchListener = listener;
	}

	/**
	 * Get the callback for the single tap actions.
	 * 
	 * @return Returns null when no single tap listener has been set.
	 * */
	public OnSingleTapListener getOnSingleTapListener() {
		return this.singleTapListener;
	}

	/**
	 * Set the callback for the single tap actions.
	 * 
	 * @param listener
	 *            the single tap listener.
	 * */
	public void setOnSingleTapListener(final OnSingleTapListener listener) {
		this.singleTapListener = listener;
	}
	
	/**
	*
	* Listener for the status change of the MapView.
	* 
	* */
	public OnStatusChangedListener getOnStatusChangedListener() {
		return this.statusListener;
	}

	/**
	 * Set the listener for the MapView status change.
	 * 
	 * @param listener
	 *            the listener to set.
	 * */
	public void setOnStatusChangedListener(final OnStatusChangedListener listener) {
		this.statusListener = listener;
	}

	public OnMapExtentChangedListener getOnExtentChangedListener() {
		return this.extentListener;
	}

	public void setOnExtentChangedListener(
			final OnMapExtentChangedListener listener) {
		this.extentListener = listener;
	}

	/**
	 * The status is posted through statusHandler as an int under the key "status".
	 */
	void notifyStatus(OnStatusChangedListener.STATUS status) {
		Message msg = statusHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("status", status.getValue());
		msg.setData(bundle);
		statusHandler.sendMessage(msg);
	}

	/**
	 * Returns whether the map is loaded and initialized.
	 * 
	 * @return true if loaded and initialized, false otherwise.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Gets the location service of the MapView to change symbol, start, stop
	 * the GPS receiver.
	 * 
	 * @return the location service.
	 */
	public com.esri.android.map.LocationService getLocationService() {
		// Created once, on first call. A map that is already loaded is reported at once, because
		// initLayerExtent only informs a service that exists when loading finishes.
		if (locationService == null) {
			locationService = new com.esri.android.map.LocationService(this);
			if (this.gpsSymbol != null)
				locationService.setSymbol(new PictureMarkerSymbol(
						this.gpsSymbol));
			if (isLoaded()) {
				locationService.locationServiceInner.onMapLoaded();
			}
		}
		return this.locationService;
	}

	/**
	 * Gets the callout which can be shown or hidden.
	 * 
	 * @return the callout.
	 */
	public Callout getCallout() {
		return this.callout;
	}

	/**
	 * Tracks the map resolution. It is stepped when any tiled layer supplies zoom levels;
	 * otherwise it moves freely by factors of 2.
	 */
	final class ResolutionController {

		private int index = -1;
		private final ArrayList<Double> resolutions = new ArrayList<Double>();
		double currentResolution = -1, maxResolution = Double.MAX_VALUE,
				minResolution = -1;
		boolean stepped = false;

		/**
		 * Halves the resolution, or steps to the next finer level. The index stops at 0.
		 */
		double zoomInStep() {
			if (stepped) {
				int curIdx = index - 1;
				index = curIdx <= 0 ? 0 : curIdx;
				currentResolution = resolutions.get(index);
			} else {
				currentResolution *= 0.5;
			}
			return currentResolution;
		}

		/**
		 * Doubles the resolution, or steps to the next coarser level. The index stops at the last
		 * entry, and the result is capped at maxResolution.
		 */
		double zoomOutStep() {
			if (stepped) {
				int curIdx = index + 1;
				index = curIdx >= resolutions.size() ? curIdx - 1 : curIdx;
				currentResolution = resolutions.get(index);
			} else {
				currentResolution *= 2;
			}
			currentResolution = currentResolution > maxResolution ? maxResolution
					: currentResolution;
			return currentResolution;
		}

		/**
		 * Values of zero or below are ignored, so the -1 passed when there is no base layer leaves
		 * the current value unchanged. In stepped mode the index moves to the nearest level, but
		 * the exact value is kept. With levels 1, 2 and 4 and an input of 2.9, the index becomes 1
		 * (distance 0.9 against 1.1) and currentResolution stays 2.9.
		 */
		void setResolution(double resolution) {
			if (resolution <= 0)
				return;
			if (stepped) {
				int currentIndex = index;
				// A large start distance, so the first level always becomes the nearest so far.
				double nearestDistance = Integer.MAX_VALUE;
				int curIdx = 0;
				for (Double res : resolutions) {
					final double distance = Math.abs(res - resolution);
					if (distance < nearestDistance) {
						nearestDistance = distance;
						currentIndex = curIdx;
					}
					curIdx++;
				}
				index = currentIndex;

				currentResolution = (resolution > 0)
						&& !Double.isNaN(resolution) ? resolution : resolutions
						.get(index);
			} else {
				currentResolution = resolution;
			}
		}

		/**
		 * Limits a pinch scale so that zooming in never goes below minResolution. With resolution
		 * 2, minResolution 1 and scale 4, the result 0.5 is too fine, so the scale becomes 2.
		 * Scales that zoom out are returned unchanged.
		 */
		public float adjustScale(float scale) {
			final double scaledResolution = getResolution() / scale;
			if (!(scaledResolution > currentResolution)
					&& scaledResolution < minResolution) {
				scale = (float) (getResolution() / minResolution);
			}
			return scale;
		}

		/**
		 * In stepped mode, an unset or NaN value falls back to the level at index. It is NaN while
		 * no level has been chosen.
		 */
		double getResolution() {
			if (stepped) {
				currentResolution = (currentResolution <= 0 || Double
						.isNaN(currentResolution)) ? index < 0 ? Double.NaN
						: resolutions.get(index) : currentResolution;
			}
			return currentResolution;
		}

		/**
		 * Merges the zoom levels of every tiled layer into one list. A level is dropped when its
		 * ratio to an existing level is at least tileWidth / (tileWidth + 1). For 256-pixel tiles
		 * that is 256/257, about 0.9961, so levels within about 0.4% of each other count as one.
		 * An empty result switches the controller to free halving and doubling with no bounds.
		 */
		void loadResolutions() {
			synchronized (resolutions) {
				resolutions.clear();
				for (LayerView<?> lv : layers) {
					if (lv instanceof ArcGISTiledMapServiceLayer) {
						ArcGISTiledMapServiceLayer tiledLayer = (ArcGISTiledMapServiceLayer) lv;
						double threshold = tiledLayer.getTileWidth()
								/ (tiledLayer.getTileWidth() + 1.0);
						for (Double res : tiledLayer
								.getResolutions()) {
							if (!isCloseToExisting(res, threshold)) {
								this.resolutions.add(res);
							}
						}
					}
				}
				if (resolutions.isEmpty()) {
					this.stepped = false;
					this.minResolution = -1;
					this.maxResolution = Double.MAX_VALUE;
				} else {
					this.stepped = true;

					// Sorted ascending, so index 0 is the finest resolution and the last entry the
					// coarsest. minResolution and maxResolution are read from the two ends.
					Collections.sort(resolutions);

					this.minResolution = resolutions.get(0);
					this.maxResolution = resolutions.get(resolutions.size() - 1);
				}
			}
		}

		/**
		 * Null and NaN count as close, so they never enter the list. The ratio is always smaller
		 * over larger, so it lies in (0, 1].
		 */
		private boolean isCloseToExisting(Double res, double threshold) {
			if (res == null || Double.isNaN(res))
				return true;

			double resVal = res;
			if (resolutions.contains(res))
				return true;
			for (Double r : resolutions) {
				double smaller = Math.min(r, resVal);
				double larger = Math.max(r, resVal);
				double ratio = smaller / larger;
				if (ratio >= threshold && ratio <= 1)
					return true;
			}
			return false;
		}
	}

	/**
	 * Holds the layer that defines the map's center, resolution and spatial reference. loadedLatch
	 * is released once, by the base layer's extent setup, and outlives replaceLayer. layer is
	 * volatile because worker threads read it.
	 */
	final class BaseLayerHolder {
		final CountDownLatch loadedLatch = new CountDownLatch(1);
		volatile LayerView<?> layer;

		public BaseLayerHolder(LayerView<?> layer) {
			this.layer = layer;
			this.layer.setExtentHandler(extentHandler);
			attachAnimationListener();
		}

		public void replaceLayer(LayerView<?> layer) {
			this.layer = layer;
			this.layer.setExtentHandler(extentHandler);
			attachAnimationListener();
		}

		// shows the callout again after a zoom animation of the base layer
		private void attachAnimationListener() {
			// Replaces the layer's animation listener. It reshows a callout that zoomAt hid, once
			// the zoom animation ends.
			this.layer.animationListener = new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (showCalloutPending) {
						getCallout().show();
						showCalloutPending = false;
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {

				}
			};
		}

		public Point identityPoint(final Point pt) {
			return pt;
		}

		public float[] identityOffset(float x, float y) {
			return new float[] { x, y };
		}

		public float identityScale(float scale) {
			return scale;
		}

		public float adjustScale(float scale) {
			return resolutionController.adjustScale(scale);
		}

		public float[] getScreenCenter() {
			return new float[] { centerX, centerY };
		}

	}

	/**
	 * The fling is scaled so its larger component is at most flingScale pixels. For dx = 90 and dy
	 * = -30 the factor is 3, giving 30 and -10. Offsets already within 30 pixels keep a factor of
	 * 1.
	 */
	class PanAnimation extends Animation {
		float dx, dy;

		public PanAnimation(float dx, float dy) {
			float factor = Math.max(Math.abs(dx / flingScale), Math.abs(dy
					/ flingScale));
			factor = factor > 1 ? factor : 1;
			this.dx = dx / factor;
			this.dy = dy / factor;

			setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					MapView.this.clearAnimation();
					MapView.this.refreshLayers();
				}
			});
			this.setDuration(animationDuration);
			this.setFillEnabled(false);
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			// f falls from 1 to 0, so each frame pans a shrinking step and the fling comes to rest
			// at animationDuration.
			final float f = 1.0f - interpolatedTime;
			panMap(dx * f, dy * f);
		}
	}

	/**
	 * params are the web map URL, the portal URL and the token, in that order; the first must
	 * parse as a URL. Any Throwable yields null, and no layers are added. Layers are added on the
	 * UI thread in onPostExecute.
	 */
	class WebMapLoader extends AsyncTask<String, Integer, ArrayList<LayerInfo>> {
		Context context;

		public WebMapLoader(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected ArrayList<LayerInfo> doInBackground(String... params) {
			try {
				ArrayList<LayerInfo> layerInfoList = null;

				WebMap webMap = new WebMap(new URL(params[0]), params[1],
						params[2]);
				Item webMapItem = webMap.getInfo();

				MapView.this.webMapExtent = webMapItem.getExtent();

				BaseMap baseMap = webMap.getBaseMap();

				ArrayList<String> urls = new ArrayList<String>();
				// The reference basemap layer is held back and appended after the operational
				// layers, so it draws above them. Only the last visible reference layer is kept.
				WebMapLayer refLayer = collectLayerUrls(urls,
						baseMap.getBaseMapLayers());
				collectLayerUrls(urls, webMap.getOperationalLayers());

				if (refLayer != null) {
					urls.add(refLayer.getUrl().toExternalForm());
				}

				if (!urls.isEmpty()) {

					// Only URLs containing "/MapServer" are queried, at most 3 at once. queryCount counts
					// submissions, so take() runs exactly that many times. The pool ends its threads
					// once the submitted queries are done.
					ExecutorService pool = Executors.newFixedThreadPool(3);
					CompletionService<MapServiceInfo> completionService = new ExecutorCompletionService<MapServiceInfo>(
							pool);
					int queryCount = 0;
					for (String urlEntry : urls) {
						if (urlEntry.contains("/MapServer")) {
							Log.d("ArcGIS.LifeCycle", "    tiled layer? "
									+ urlEntry);
							queryCount++;
							final MapServiceParameters parameters = new MapServiceParameters(
									urlEntry);
							completionService.submit(new MapServiceTask(parameters));
						}
					}
					pool.shutdown();

					final HashMap<String, Boolean> layerDetails = new HashMap<String, Boolean>();
					while (queryCount-- > 0) {
						MapServiceInfo details = completionService.take().get();
						if (details != null) {
							// Keyed by the URL the service reports. The lookup below uses the web
							// map's URL string, so only an exact match is kept.
							layerDetails.put(
									details.getUrl(),
									details.getTileInfo() != null ? Boolean.TRUE
											: Boolean.FALSE);
						}
					}
					// Type codes: 0 tiled, 1 dynamic, 2 feature. onPostExecute switches on the
					// same codes. Unmatched URLs are logged and skipped.
					layerInfoList = new ArrayList<LayerInfo>();
					for (String urlEntry : urls) {
						Boolean isTiled = layerDetails.get(urlEntry);
						if (isTiled != null) {
							Log.d("ArcGIS.LifeCycle",
									"--> add webmap.maplayer: " + urlEntry);
							layerInfoList.add(new LayerInfo(urlEntry, isTiled
									.booleanValue() ? 0 : 1));
						} else if (urlEntry.contains("/FeatureServer")) {
							Log.d("ArcGIS.LifeCycle",
									"--> add webmap.featurelayer: " + urlEntry);
							layerInfoList.add(new LayerInfo(urlEntry, 2));
						} else {
							Log.d("ArcGIS.LifeCycle",
									"XXX Unsupported webmap.layer: "
											+ urlEntry);
							Log.w("ArcGIS",
									new UnsupportedOperationException(
											"WebMap.Layer:" + urlEntry));
						}
					}
				}
				return layerInfoList;

			} catch (Throwable t) {
				Log.e("ArcGIS", "Can not init the MapView from:" + params[0], t);
			}
			return null;
		}

		WebMapLayer collectLayerUrls(ArrayList<String> layerUrls,
				List<WebMapLayer> mapLayers) {
			WebMapLayer refLayer = null;
			if (mapLayers != null) {
				// Invisible layers are skipped. An OpenStreetMap or Bing layer throws and ends the
				// whole load.
				for (WebMapLayer layer : mapLayers) {
					if (layer.isVisible()) {
						String layerType = layer.getType();
						if (layerType != null) {
							String lcType = layerType.toLowerCase();
							if (lcType.equals("openstreetmap")
									|| lcType.startsWith("bingmaps")) {
								throw new UnsupportedOperationException(
										"The layer type in the WebMap is not supported by MapView:"
												+ layer.getType());
							}
						}
						if (layer.isReference()) {
							refLayer = layer;
						} else {
							layerUrls.add(layer.getUrl()
									.toExternalForm());
						}
					}
				}
			}
			return refLayer;
		}

		@Override
		protected void onPostExecute(ArrayList<LayerInfo> result) {
			if (result != null) {
				for (LayerInfo layerInfo : result) {
					switch (layerInfo.layerType) {
					case 0:
						MapView.this.addLayer(new ArcGISTiledMapServiceLayer(
								this.context, layerInfo.url));
						break;
					case 1:
						MapView.this.addLayer(new ArcGISDynamicMapServiceLayer(
								this.context, layerInfo.url));
						break;
					case 2:
						MapView.this.addLayer(new ArcGISFeatureLayer(
								this.context, layerInfo.url,
								ArcGISFeatureLayer.MODE.SNAPSHOT));
						break;
					}
				}
			}

		}
	}

	/**
	 * layerType uses the codes 0 tiled, 1 dynamic and 2 feature.
	 */
	static class LayerInfo {
		String url;
		int layerType;

		public LayerInfo(String url, int layerType) {
			this.url = url;
			this.layerType = layerType;
		}
	}
}
