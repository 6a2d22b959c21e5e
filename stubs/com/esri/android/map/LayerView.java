// Stand-in for the mapping SDK's layer base class, which can't be had here: written from its
// callers (MapView, TiledLayer, GraphicsLayer, DynamicLayer and the callbacks of this package).
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.LayerModel;

/**
 * A view drawing one layer of the MapView. The layer's model holds its extent and resolution; the
 * view keeps the screen side: the view size, the canvas offset of a pan in progress and the images
 * shown while new content loads.
 * <p>
 * The MapView adds a layer, runs initLayer (which builds the model through initModel) on a worker
 * thread, then sets its extent with setMapExtent and asks for update. Pans arrive through moveBy
 * (hooks pan and onPan) and end with onPanFinished; zooms arrive through zoomAt (hooks onZoom,
 * zoomTo, onZoomed); pinches through startPinch, scaleAt and endPinch (hook scaleLayer).
 */
public abstract class LayerView<T extends LayerModel> extends View {

	protected T model;
	MapView mapView;
	private String url;
	String cacheId;
	int layerId;
	private volatile boolean initialized = false;

	/** View size in pixels, and its center: the pixel the model's zoom offsets are measured from. */
	int viewWidth;
	int viewHeight;
	float centerX;
	float centerY;
	float originX;
	float originY;

	/**
	 * Pixels the content drawn so far has moved since it was drawn; onDraw translates the canvas by
	 * them. offsetOriginX is NaN while no offset session (beginOffset) is open.
	 */
	float canvasOffsetX;
	float canvasOffsetY;
	float offsetOriginX = Float.NaN;
	float offsetOriginY = Float.NaN;

	/** A picture of the layer taken by beginOffset, drawn at the canvas offset. */
	Bitmap cachedImage;
	/** A picture of the layer taken by prepareTransition, drawn scaled to the current extent. */
	Bitmap previewImage;
	private Envelope previewExtent;

	boolean drawingEnabled = true;
	boolean waitForAllTiles = false;
	boolean dynamicContent = false;
	boolean layerVisible = true;
	final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	final Paint layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	GestureDetector.SimpleOnGestureListener gestureListener;
	OnStatusChangedListener statusListener;
	Animation.AnimationListener animationListener;
	private final Handler statusHandler = new Handler(Looper.getMainLooper(),
			new LayerViewStatusCallback(this));
	private Handler extentHandler;

	public LayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds the model of the layer. Runs on a worker thread, so it may block (e.g. on a service).
	 */
	protected abstract T initModel() throws Exception;

	void initLayer() throws Exception {
		model = initModel();
		initialized = true;
		notifyStatus(OnStatusChangedListener.STATUS.INITIALIZED);
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * A layer whose extent was set before the map laid it out (layers initialise on worker
	 * threads) had no size for its first update; it updates once it has one.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldw == 0 && oldh == 0 && viewWidth > 0 && initialized)
			update();
	}

	void notifyStatus(OnStatusChangedListener.STATUS status) {
		Message msg = statusHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("status", status.getValue());
		msg.setData(b);
		statusHandler.sendMessage(msg);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
		this.cacheId = Integer.toHexString(getUrlHashCode());
	}

	public int getUrlHashCode() {
		return url == null ? 0 : url.hashCode();
	}

	/** Does nothing: every layer here keeps its cache the same way. */
	public void setLongLifeCache(boolean longLifeCache) {
	}

	public void clearCache() {
		cachedImage = null;
		previewImage = null;
	}

	public Envelope getExtent() {
		return model == null ? null : model.getExtent();
	}

	public Envelope getFullExtent() {
		return model == null ? null : model.getFullExtent();
	}

	public Point getCenter() {
		return model == null ? null : model.getCenter();
	}

	public double getResolution() {
		return model == null ? Double.NaN : model.getResolution();
	}

	/**
	 * @return the spatial reference the layer is shown in, or its own until the map sets one.
	 */
	public SpatialReference getSpatialReference() {
		if (model == null)
			return null;
		SpatialReference sr = model.getSpatialReference();
		return sr != null ? sr : model.getDefaultSpatialReference();
	}

	public SpatialReference getDefaultSpatialReference() {
		return model == null ? null : model.getDefaultSpatialReference();
	}

	/**
	 * The handler that receives the extent after every change (the MapView gives it to its base
	 * layer).
	 */
	void setExtentHandler(Handler handler) {
		this.extentHandler = handler;
	}

	/**
	 * Shows the map at a center and resolution on a view of the given size. May run on a worker
	 * thread.
	 */
	void setMapExtent(Point center, double resolution, int width, int height,
			SpatialReference sr) {
		if (model == null)
			return;
		viewWidth = width;
		viewHeight = height;
		centerX = originX = width / 2f;
		centerY = originY = height / 2f;
		double oldResolution = model.getResolution();
		model.setExtent(center, resolution, width, height, sr);
		// content drawn at another resolution no longer fits the new grid
		if (model.getResolution() != oldResolution)
			resetTiles(centerX, centerY,
					(float) (oldResolution / model.getResolution()));
		cachedImage = null;
		canvasOffsetX = canvasOffsetY = 0;
		offsetOriginX = offsetOriginY = Float.NaN;
		updateExtent(model.getExtent(), model.getResolution(), width, height);
	}

	/**
	 * Reports a new extent to the extent handler, with the keys MapViewExtentCallback reads.
	 */
	void updateExtent(Envelope extent, double resolution, int width, int height) {
		if (extentHandler == null || extent == null)
			return;
		Message msg = extentHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putDouble("resolution", resolution);
		b.putInt("width", width);
		b.putInt("height", height);
		b.putDouble("xmin", extent.getXMin());
		b.putDouble("ymin", extent.getYMin());
		b.putDouble("xmax", extent.getXMax());
		b.putDouble("ymax", extent.getYMax());
		msg.setData(b);
		extentHandler.sendMessage(msg);
	}

	public Point toMapPoint(float x, float y) {
		return toMap(x, y);
	}

	public Point toMapPoint(Point screenPoint) {
		return toMap(screenPoint.getX(), screenPoint.getY());
	}

	private Point toMap(double x, double y) {
		Envelope e = getExtent();
		if (e == null)
			return null;
		double r = getResolution();
		return new Point(e.getXMin() + x * r, e.getYMax() - y * r);
	}

	public Point toScreenPoint(Point mapPoint) {
		Envelope e = getExtent();
		if (e == null)
			return null;
		double r = getResolution();
		return new Point((mapPoint.getX() - e.getXMin()) / r,
				(e.getYMax() - mapPoint.getY()) / r);
	}

	/** Redraws the layer for its current extent. */
	protected void update() {
		postInvalidate();
	}

	/** Called before update once a pan or zoom has ended. */
	void preUpdateNow() {
	}

	/** Stops the loading of content that is no longer needed. */
	public void cancelPendingTasks() {
	}

	void refresh() {
	}

	/** Drops content kept for reuse that no longer fits after a change of scale by factor. */
	void resetTiles(float pivotX, float pivotY, float factor) {
	}

	// Pan

	void moveBy(float dx, float dy) {
		pan(dx, dy);
		onPan(dx, dy);
		postInvalidate();
	}

	void pan(float dx, float dy) {
	}

	void onPan(float dx, float dy) {
	}

	void onPanFinished() {
		preUpdateNow();
		update();
	}

	/**
	 * Opens an offset session: the layer as drawn now is kept as cachedImage and shown moved by the
	 * canvas offset, which starts at (x, y).
	 */
	void beginOffset(float x, float y) {
		cachedImage = snapshot();
		offsetOriginX = x;
		offsetOriginY = y;
		canvasOffsetX = x;
		canvasOffsetY = y;
	}

	/** Ends an offset session and sets the canvas offset. */
	protected void setOffset(float x, float y) {
		offsetOriginX = offsetOriginY = Float.NaN;
		canvasOffsetX = x;
		canvasOffsetY = y;
		postInvalidate();
	}

	// Zoom

	/** Zooms to a resolution keeping the map point under the screen point (x, y) in place. */
	void zoomAt(float x, float y, double resolution) {
		onZoom((float) (getResolution() / resolution), x, y);
		zoomTo(x, y, resolution);
	}

	void onZoom(float factor, float pivotX, float pivotY) {
	}

	void zoomTo(float x, float y, double resolution) {
		if (!isInitialized())
			return;
		double oldResolution = getResolution();
		model.zoom(x - originX, y - originY, resolution);
		updateExtent(model.getExtent(), model.getResolution(), viewWidth,
				viewHeight);
		onZoomed(oldResolution, x, y);
	}

	/**
	 * Animates the change from the old resolution around (x, y); at its end dynamic layers redraw
	 * and the animation listener hears of it.
	 */
	void onZoomed(double oldResolution, float x, float y) {
		float s = (float) (getResolution() / oldResolution);
		ScaleAnimation animation = new ScaleAnimation(s, 1, s, 1, x, y);
		animation.setDuration(MapView.animationDuration / 2);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				if (dynamicContent) {
					preUpdateNow();
					update();
				}
				if (animationListener != null)
					animationListener.onAnimationEnd(a);
			}
		});
		startAnimation(animation);
	}

	/** Keeps the layer as drawn now as previewImage, shown until new content replaces it. */
	void prepareTransition(float x, float y) {
		Bitmap image = snapshot();
		previewExtent = getExtent();
		previewImage = image;
	}

	// Pinch

	void startPinch(float x, float y) {
		setPivotX(x);
		setPivotY(y);
	}

	/** Shows the layer scaled by the pinch so far, without changing the model. */
	void scaleAt(float x, float y, float scale) {
		onZoom(scale, x, y);
		setScaleX(scale);
		setScaleY(scale);
	}

	void endPinch(float x, float y, float scale) {
		setScaleX(1);
		setScaleY(1);
		scaleLayer(x, y, scale);
	}

	void scaleLayer(float pivotX, float pivotY, float factor) {
		if (!isInitialized())
			return;
		model.zoom(pivotX - originX, pivotY - originY, getResolution() / factor);
		updateExtent(model.getExtent(), model.getResolution(), viewWidth,
				viewHeight);
		if (dynamicContent) {
			preUpdateNow();
			update();
		}
	}

	// Drawing

	private Bitmap snapshot() {
		if (viewWidth <= 0 || viewHeight <= 0)
			return null;
		Bitmap image = Bitmap.createBitmap(viewWidth, viewHeight,
				Bitmap.Config.ARGB_8888);
		draw(new Canvas(image));
		return image;
	}

	/**
	 * Draws the preview mapped from its extent to the current one, then translates the canvas by
	 * the canvas offset, where the cached image and the subclass's content are drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap preview = previewImage;
		Envelope from = previewExtent;
		Envelope e = getExtent();
		double r = getResolution();
		if (preview != null && from != null && e != null && r > 0) {
			canvas.drawBitmap(preview, null, new RectF(
					(float) ((from.getXMin() - e.getXMin()) / r),
					(float) ((e.getYMax() - from.getYMax()) / r),
					(float) ((from.getXMax() - e.getXMin()) / r),
					(float) ((e.getYMax() - from.getYMin()) / r)), paint);
		}
		canvas.translate(canvasOffsetX, canvasOffsetY);
		Bitmap cached = cachedImage;
		if (cached != null)
			canvas.drawBitmap(cached, 0, 0, layerPaint);
	}
}
