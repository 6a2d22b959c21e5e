package com.esri.android.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A OnTouchListener and OnGestureListener for the MapView. Supported gestures
 * include drag, pinch, double tap, two-pointer tap, long press and single tap.
 * The map is navigated by responding to scroll, scale and select events.
 * 
 * @see MapView
 * 
 */
public class MapOnTouchListener implements View.OnTouchListener,
		MapGestureDetector.OnGestureListener {

	/**
	 * 
	 */
	private static final long serialVersion = 1;

	/**
	 * Listens the motion events for gestures
	 */
	final MapGestureDetector gestureDetector;

	/**
	 * The MapOnTouchListener should be available to view for notifications.
	 */
	final MapView mapView;

	private float initialPinchDistance;

	private boolean calloutWasShowing = false;

	/**
	 * Create an OnTouchListener for the mapView
	 * 
	 * @param context
	 * @param mapView
	 *            a reference to the MapView object this listener should be
	 *            interacting with.
	 * 
	 */
	public MapOnTouchListener(Context context, MapView mapView) {
		gestureDetector = new MapGestureDetector(context, this);
		this.mapView = mapView;
	}

	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/* GESTURE HANDLING */

	public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
		mapView.onPointerMove(from.getX(), from.getY(), to.getX(), to.getY());
		return true;
	}

	public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
		mapView.onPointerUp(from.getX(), from.getY(), to.getX(), to.getY());
		return true;
	}

	public boolean onPinchPointersDown(MotionEvent points) {
		// Hide the callout
		if (mapView.getCallout().isShowing()) {
			mapView.getCallout().hide();
			calloutWasShowing = true;
		}

		mapView.onPinchDown(points.getX(0), points.getY(0), points.getX(1),
				points.getY(1));
		return true;
	}

	public boolean onPinchPointersMove(MotionEvent points) {
		float scale = 1;
		float fromX = points.getX(0), fromY = points.getY(0);
		float toX = points.getX(1), toY = points.getY(1);

		scale = computePinchScale(fromX, fromY, toX, toY);

		this.mapView.onPinchMove(fromX, fromY, toX, toY, scale);

		return true;
	}

	/**
	 * Responds to the end of a multi-touch event.
	 * <P>
	 * The scale factor is computed from the pointer positions and passed to
	 * the map view together with the pointer coordinates. A callout hidden
	 * when the pinch began is shown again.
	 * </P>
	 * 
	 * @param points
	 *            the event holding both pointers
	 */
	public boolean onPinchPointersUp(MotionEvent points) {
		float scale = 1;
		float x0 = points.getX(0), y0 = points.getY(0);
		float x1 = points.getX(1), y1 = points.getY(1);

		scale = computePinchScale(x0, y0, x1, y1);

		this.mapView
				.onPinchUp(x0, y0, x1, y1, scale);

		// Zeroing makes the next pinch capture a fresh initial distance on its first scale
		// computation.
		initialPinchDistance = 0;

		// Show the callout
		if (this.calloutWasShowing) {
			this.mapView.getCallout().show();
			this.calloutWasShowing = false;
		}
		return true;
	}

	/**
	 * Distances are |dx| + |dy|. The first call of a pinch stores that value as the initial
	 * distance. Example: initial 100 + 0 = 100, now 60 + 20 = 80, giving scale 0.8. A distance of
	 * 10 gives 0.1, which is raised to 0.2.
	 */
	private float computePinchScale(float fromX, float fromY, float toX,
			float toY) {
		// * Compute the scale factor using fromX, fromY, toX, toY.
		initialPinchDistance = initialPinchDistance > 0 ? initialPinchDistance
				: (Math.abs(toX - fromX) + Math.abs(toY - fromY));

		float scale = 1.0f;
		float newDist = Math.abs(toX - fromX) + Math.abs(toY - fromY);
		scale = 0.2f;
		// 0.2 is a minimal scaling factor
		if (initialPinchDistance > 0) {
			scale = newDist / initialPinchDistance;
		}

		if (scale <= 0.2) {
			scale = 0.2f;
		}

		return mapView.baseLayerHolder.adjustScale(scale);
	}

	/**
	 * Respond to a double tap operation. The map will zoom in at the point
	 * where the gesture occurred.
	 * 
	 * @param point
	 *            the point in screen coordinates where the double tap occurred.
	 */
	public boolean onDoubleTap(MotionEvent point) {
		// zoom in
		this.mapView.zoomInAt(point.getX(), point.getY());
		return true;
	}

	public void onMultiPointersSingleTap(MotionEvent points) {
		// A two-finger tap zooms out.
		this.mapView.zoomout();
	}

	public void onLongPress(MotionEvent point) {
		// without a listener, the layers get the event, topmost first
		if (mapView.longPressListener == null) {
			// Iterates a snapshot array from top to bottom. Long presses are delivered through
			// each layer's onSingleTapUp, and delivery stops at the first layer that returns true.
			LayerView[] synchronizedLayers = mapView.layers
					.toArray(new LayerView[0]);

			for (int i = synchronizedLayers.length - 1; i >= 0; i--) {
				LayerView layer = synchronizedLayers[i];
				if (layer.gestureListener == null) {
					continue;
				}

				if (layer.gestureListener.onSingleTapUp(point)) {
					break;
				}
			}
		}
		else {
			mapView.longPressListener
					.onLongPress(point.getX(), point.getY());
		}
	}

	public boolean onSingleTap(MotionEvent point) {
		// without a listener, the layers get the event, topmost first
		if (mapView.singleTapListener == null) {
			LayerView[] synchronizedLayers = mapView.layers
					.toArray(new LayerView[0]);

			for (int i = synchronizedLayers.length - 1; i >= 0; i--) {
				LayerView layer = synchronizedLayers[i];
				if (layer.gestureListener == null) {
					continue;
				}

				if (layer.gestureListener.onSingleTapUp(point)) {
					return true;
				}
			}
			// Reached only when no layer consumed the tap.
			if (mapView.getCallout().isShowing()) {
				mapView.getCallout().calloutView.animatedHide();
			}
			return true;
		}
		mapView.singleTapListener
				.onSingleTap(point.getX(), point.getY());
		return true;
	}

}
