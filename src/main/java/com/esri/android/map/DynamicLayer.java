/*
 * A map layer that shows one image per view, fetched from its model, rather than tiles. update
 * asks the model for an image of the view's size on the shared thread pool and cancels any earlier
 * request. The returned bytes are decoded into a bitmap that onDraw paints at the view origin.
 * Each request carries an ImageCallback that remembers the resolution at request time, so an image
 * arriving after a zoom is dropped. pendingTask and imageCallback are shared between the UI thread
 * and the worker. Panning moves the model and accumulates canvas offsets until the next update
 * resets them.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.esri.core.internal.concurrent.ThreadPool;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DynamicLayerModel;
import com.esri.core.tasks.TaskListener;

import java.io.InterruptedIOException;
import java.util.concurrent.Future;

/**
 * A sub-class of LayerView for image layers.
 * */
public abstract class DynamicLayer extends LayerView<DynamicLayerModel> {
	private static final long serialVersionUID = 1L;
	/**
	 * The callback of the newest request. It is replaced on each update and cleared on zoom, and
	 * listeners compare against it to know whether they are still current.
	 */
	ImageCallback imageCallback = null;

	/**
	 * Future of the request in flight. A listener clears it only if that listener's callback is
	 * still the current imageCallback.
	 */
	Future<?> pendingTask = null;


	public DynamicLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	public DynamicLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs);
	}

	private void setup(Context context, AttributeSet attrs) {
		dynamicContent = true;
	}

	@Override
	protected void preUpdateNow() {
		if (Float.isNaN(offsetOriginX))
			beginOffset(0, 0);
	}

	@Override
	protected void update() {
		// The new image is drawn at the view origin, so offsets built up by panning must start
		// again from zero.
		canvasOffsetX = 0;
		canvasOffsetY = 0;
		if (viewWidth > 0 && viewHeight > 0) {
			if (!isInitialized())
				return;
			// Captures the resolution now, so onCallback can reject bytes that arrive after the
			// scale has changed.
			imageCallback = new ImageCallback(model.getResolution());
			requestImage(viewWidth, viewHeight, imageCallback);
		}
	}

	/* request export image to the model */
	void requestImage(final int width, final int height,
			final ImageCallback callback) {

		final String url = getUrl();
		if (pendingTask != null) {
			// Cancelling with interruption lets the old worker's callback see the interrupt and
			// log at debug level instead of as an error.
			pendingTask.cancel(true);
		}
		pendingTask = ThreadPool.executor.submit(new Runnable() {

			/* request a Image */
			@Override
			public void run() {
				CallbackTaskListener<byte[]> listener = new CallbackTaskListener<byte[]>(
						url, callback);
				try {
					// state 1 marks a completed request
					listener.onCompletion((short) 1,
							model.getImage(width, height));
				} catch (Throwable e) {
					listener.onError(e);
				}
			}
		});

	}

	@Override
	public void cancelPendingTasks() {
		try {
			if (pendingTask != null)
				pendingTask.cancel(true);
			pendingTask = null;
		} catch (NullPointerException e) {
		}

	}

	@Override
	void onZoom(float factor, float pivotX, float pivotY) {
		// With the callback gone, an image still in flight is no longer drawn, and its listener
		// will not clear pendingTask, because the identity check fails.
		imageCallback = null;
	}

	@Override
	void onPan(float sx, float sy) {
		if (!isInitialized())
			return;
		model.pan(sx, sy);
		// The layer's extent is refreshed from the panned model. The canvas offsets below shift
		// what is already drawn until the next image arrives.
		updateExtent(model.getExtent(), model.getResolution(), viewWidth, viewHeight);
		canvasOffsetX -= sx;
		canvasOffsetY -= sy;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isInitialized())
			return;
		// a freshly loaded image replaces the cached one
		if (imageCallback != null && layerVisible && imageCallback.bitmap != null)
			cachedImage = null;

		super.onDraw(canvas);

		if (layerVisible && imageCallback != null) {
			try {
				imageCallback.draw(canvas);
			} catch (NullPointerException e) {
			}
		}
	}

	class CallbackTaskListener<V> implements TaskListener<V> {
		private final CallbackListener<V> callback;

		public CallbackTaskListener(String url, CallbackListener<V> callback) {
			this.callback = callback;
		}

		@Override
		public void onError(Throwable e) {
			Log.e("ArcGIS", "pending task on error:", e);
			callback.onError(e);
			// Identity comparison: only the listener for the current request may clear
			// pendingTask, so a late result never discards a newer future.
			if (callback == imageCallback)
				pendingTask = null;
		}

		@Override
		public void onCompletion(short status, V result) {
			// Only status 1 delivers a result. Either way the pending task reference is cleared,
			// unless a newer request has replaced this one.
			if (status == 1)
				callback.onCallback(result);
			if (callback == imageCallback)
				pendingTask = null;
		}

	}

	class ImageCallback implements CallbackListener<byte[]> {

		Bitmap bitmap = null;
		private final double resolution;

		ImageCallback(double resolution){
			this.resolution = resolution;
		}

		@Override
		public void onError(Throwable e) {
			if (e instanceof InterruptedException
					|| e instanceof InterruptedIOException) {
				Log.d("ArcGIS.ThreadPool", "XXXXX" + layerId + ", Interrupted");
			} else {
				Log.e("ArcGIS", "ImageCallback.onError", e);
			}
		}

		@Override
		public void onCallback(byte[] bytes) {
			// A worker cancelled through pendingTask keeps its interrupt flag, so its now-stale
			// bytes are skipped here.
			if (Thread.currentThread().isInterrupted()) {
				Log.d("ArcGIS.ThreadPool", "XXXXX" + layerId
						+ ", onCallback");
				return;
			}
			// Exact equality of doubles: an image requested at resolution 10.0 is discarded if the
			// model has since moved to 5.0.
			if (this.resolution == model.getResolution()) {
				try {
					bitmap = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length, bitmapOptions);
					// postInvalidate is the variant that is allowed off the UI thread, which is
					// where this callback runs.
					postInvalidate();
				} catch (Exception e) {
					onError(e);
				}
			} else {
				Log.d("ArcGIS.TileCache", "Out of bounds request:"+ this.resolution +"," +model.getResolution()+"<-----------");
			}
		}

		public void draw(Canvas canvas) {
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, 0, 0, layerPaint);
			}
		}

	}

}
