package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A handler and distributor for gestures on a map.
 * 
 * Simplify {@link android.view.GestureDetector}.
 * 
 */
public class MapGestureDetector {

	/**
	 * 
	 */
	private static final long serialVersion = 1;

	/**
	 * Gives notifications on gestures performed on the MapView.
	 */
	public interface OnGestureListener {
		/**
		 * Notified when a double tap occurs.
		 * 
		 */
		public boolean onDoubleTap(MotionEvent point);

		/**
		 * Notified when two pointers go up within the tap timeout, each having
		 * moved less than the tap distance since going down.
		 * 
		 */
		public void onMultiPointersSingleTap(MotionEvent points);

		/**
		 * Notified of a long-press. This event happens when a single finger is
		 * held down for a minimum amount of time. It is up to the client to
		 * determine how the element at the point of long-press is identified.
		 * 
		 * @param point
		 *            a reference to the [x, y] point of the event.
		 */
		public void onLongPress(MotionEvent point);

		/**
		 * Notified of a confirmed single-tap, that is a tap not followed by a
		 * second tap within the double-tap timeout. It is up to the client to
		 * determine how the identified feature is distinguished.
		 * 
		 * @param point
		 *            a reference to the pixels' point of the event.
		 * 
		 */
		public boolean onSingleTap(MotionEvent point);

		/**
		 * Notified of a drag during the scrolling gesture. Callback invoked
		 * while the user moves a finger across the screen.
		 * 
		 * @param from
		 *            a reference to the previous event of the drag.
		 * @param to
		 *            a reference to the current event of the drag.
		 *            
		 */
		public boolean onDragPointerMove(MotionEvent from, MotionEvent to);

		/**
		 * Notified of a drag-up gesture. Callback invoked when
		 * the user moves a finger across the screen and then
		 * lifts it from the screen, therefore completing the
		 * scrolling gesture.
		 * 
		 * @param from
		 *            the event before the last move of the drag.
		 * @param to
		 *            the last move event of the drag.
		 *            
		 */
		public boolean onDragPointerUp(MotionEvent from, MotionEvent to);

		/**
		 * Notified when a second pointer goes down. This is triggered when
		 * a pinch is initiated.
		 * 
		 */
		public boolean onPinchPointersDown(MotionEvent points);

		/**
		 * Notified on the move of the pointers of a pinch.
		 * 
		 */
		public boolean onPinchPointersMove(MotionEvent points);

		/**
		 * Notified when a pointer of a pinch goes up. This is
		 * triggered when the pinch ends.
		 * 
		 */
		public boolean onPinchPointersUp(MotionEvent points);
	}

	final GestureDetector gestureDetector;

	final GestureRelay gestureRelay;

	final OnGestureListener listener;

	final Handler handler = new Handler();

	private int tapTimeout;

	private int doubleTapTimeout;

	private int maxTapDistanceSquared;

	private long lastEventTime = 0;

	private long pressDuration = 0;

	boolean multiPointer = false;

	boolean dragging = false;

	boolean touching = false;

	private MotionEvent dragFromEvent;

	private MotionEvent dragToEvent;

	private float downX, downY;

	private float pinchDownX0, pinchDownY0, pinchDownX1, pinchDownY1,
			pinchCenterX, pinchCenterY;

	private MotionEvent previousEvent;

	/**
	 * Creates the Handler on the calling thread, so construction needs a thread with a Looper. The
	 * GestureDetector uses this Handler for its delayed long-press and confirmed-single-tap
	 * callbacks.
	 */
	public MapGestureDetector(Context context, OnGestureListener gestureListener) {
		gestureRelay = new GestureRelay();
		gestureDetector = new GestureDetector(context, gestureRelay, handler);
		listener = gestureListener;
		initTimeouts(context);
	}

	private void initTimeouts(Context context) {
		// A maxTapDistanceSquared of 10000 means a pointer counts as not moving if it stays within
		// 100 px (100 * 100).
		tapTimeout = ViewConfiguration.getTapTimeout();
		doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		// squared pixel distance a pointer may move and still count as a tap
		maxTapDistanceSquared = 10000;
	}

	/**
	 * Once an event has more than one pointer, single-pointer events are ignored until an up event
	 * with one pointer or a cancel clears multiPointer. That final up therefore never reaches
	 * handleSinglePointer.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int pointers = event.getPointerCount();

		boolean result = false;
		if (pointers > 1) {
			// Set before handling so GestureRelay.onLongPress sees it during the same event.
			multiPointer = true;// may fail if uneven up/down numbers
			result |= handleMultiPointer(action, event);
		} else if (pointers == 1 && !multiPointer) {
			result |= handleSinglePointer(action, event);
		}

		// Internal multiPointer tuner
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
			// A pointer-up on a two-pointer event still reports two pointers, so the flag survives
			// until the last finger lifts. A cancel ends the gesture whatever its pointer count.
			if (pointers == 1 || action == MotionEvent.ACTION_CANCEL) {
				multiPointer = false;
			}
		}
		return result;
	}

	private boolean handleMultiPointer(int action, MotionEvent event) {
		boolean result = false;
		// Clearing touching suppresses any long press the GestureDetector is still timing from the
		// first finger.
		touching = false;

		// Read before the switch because getX(1) needs two pointers, which the caller guarantees.
		// On an up event these are the lift positions used by the tap test.
		float movingPinchX0 = event.getX(0), movingPinchY0 = event.getY(0), movingPinchX1 = event
				.getX(1), movingPinchY1 = event.getY(1);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
			if (event.getPointerCount() > 1) {
				pinchDownX0 = event.getX(0);
				pinchDownY0 = event.getY(0);
				pinchDownX1 = event.getX(1);
				pinchDownY1 = event.getY(1);

				pinchCenterX = (int) ((pinchDownX0 + pinchDownX1) / 2);
				pinchCenterY = (int) ((pinchDownY0 + pinchDownY1) / 2);

				// Listeners get copies from obtain, so they may keep them after this event is
				// dispatched.
				result |= listener.onPinchPointersDown(MotionEvent.obtain(event));
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves are forwarded only while a center with both coordinates above zero is stored.
			// The center is set on pointer-down and zeroed on pointer-up.
			if (pinchCenterX > 0 && pinchCenterY > 0) {
				// drawing center
				if (event.getPointerCount() > 1) {
					result |= listener.onPinchPointersMove(MotionEvent
							.obtain(event));
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
			if (event.getPointerCount() > 1) {
				result |= listener.onPinchPointersUp(MotionEvent
						.obtain(event));

				// tapping threshold
				long timeInterval = event.getEventTime()
						- event.getDownTime();
				// Timed from the first pointer's down time, so the whole two-finger gesture must
				// fit within tapTimeout.
				if (timeInterval < tapTimeout) {
					float dx0 = pinchDownX0 - movingPinchX0;
					float dy0 = pinchDownY0 - movingPinchY0;
					float dx1 = pinchDownX1 - movingPinchX1;
					float dy1 = pinchDownY1 - movingPinchY1;

					// not moving too much
					if (dx0 * dx0 + dy0 * dy0 < maxTapDistanceSquared
							&& dx1 * dx1 + dy1 * dy1 < maxTapDistanceSquared) {
						listener.onMultiPointersSingleTap(MotionEvent
								.obtain(event));
					}
				}
				// Zeroing the center stops later moves from being forwarded until a new
				// pointer-down.
				pinchDownX0 = 0;
				pinchDownY0 = 0;
				pinchDownX1 = 0;
				pinchDownY1 = 0;
				pinchCenterX = 0;
				pinchCenterY = 0;
			}
			break;
		}
		return result;
	}

	private boolean handleSinglePointer(int action, MotionEvent event) {
		boolean result = false;

		float x = event.getX();
		float y = event.getY();
		// downX and downY hold the previous up position, so this is the distance between two
		// successive lifts, used for double-tap detection.
		float dx = downX - x;
		float dy = downY - y;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			dragging = false;

			previousEvent = MotionEvent.obtain(event);
			dragFromEvent = MotionEvent.obtain(event);
			dragToEvent = MotionEvent.obtain(event);

			result = true;
			break;

		case MotionEvent.ACTION_MOVE:
			// The first move only arms dragging. With down, move A, move B, the first report is
			// onDragPointerMove(down, B); A is never reported.
			if (dragging) {
				dragFromEvent = MotionEvent.obtain(previousEvent);
				dragToEvent = MotionEvent.obtain(event); // panning
				// feedback
				// to
				// where
				// the
				// map
				// will
				// go
				result |= listener.onDragPointerMove(dragFromEvent,
						dragToEvent);
				previousEvent = MotionEvent.obtain(event);
			}
			dragging = true;

			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			// double tap
			// don't trigger double tap for single tap + drift
			long eventTime = event.getEventTime();
			// pressDuration and lastEventTime still describe the previous press here. A quick
			// earlier tap, then this lift within doubleTapTimeout and within 100 px, counts as a
			// double tap: the drag is dropped without onDragPointerUp.
			if (pressDuration < tapTimeout
					&& eventTime - lastEventTime < doubleTapTimeout
					&& dx * dx + dy * dy < maxTapDistanceSquared) {
				dragging = false;
			} else if (dragging && eventTime - event.getDownTime() > 100) {// distinguish
				// short
				// slides
				// from
				// normal one-touch
				// actions
				result |= listener.onDragPointerUp(dragFromEvent,
						dragToEvent);
				dragging = false;
				dragFromEvent = null;
				dragToEvent = null;
				previousEvent = null;
			}
			// Recorded after the test so the next lift is compared against this one.
			lastEventTime = eventTime;
			pressDuration = eventTime - event.getDownTime();
			downX = x;
			downY = y;
			break;
		}
		// Only single-pointer events reach the GestureDetector, so double tap, long press and
		// confirmed single tap never fire from multi-touch.
		return result | gestureDetector.onTouchEvent(event);
	}

	/**
	 * receives callbacks
	 */
	class GestureRelay implements GestureDetector.OnDoubleTapListener,
			GestureDetector.OnGestureListener {
		/**
		 * Only double tap, long press and confirmed single tap are relayed. The other callbacks
		 * return false and leave the event unconsumed.
		 */
		public boolean onDoubleTap(MotionEvent point) {
			return listener.onDoubleTap(point);
		}

		public boolean onDoubleTapEvent(MotionEvent point) {
			return false;
		}

		public boolean onDown(MotionEvent point) {
			return false;
		}

		public boolean onFling(MotionEvent from, MotionEvent to, float xv,
				float yv) {
			return false;
		}

		public void onLongPress(MotionEvent point) {
			// touching is set only by a single-pointer down and is cleared by any multi-pointer
			// event.
			if (!multiPointer && touching) {
				listener.onLongPress(point);
			}
		}

		public boolean onScroll(MotionEvent from, MotionEvent to, float xv,
				float yv) {
			return false;
		}

		public void onShowPress(MotionEvent point) {
			return;
		}

		public boolean onSingleTapConfirmed(MotionEvent point) {
			return listener.onSingleTap(point);
		}

		public boolean onSingleTapUp(MotionEvent point) {
			return false;
		}
	}

}
