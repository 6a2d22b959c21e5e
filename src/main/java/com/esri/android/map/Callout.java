package com.esri.android.map;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.esri.core.geometry.Point;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shows a view and an optional title in a frame whose pointer points at a
 * location on a map.
 */
public class Callout {

	/**
	 * Anchor at the upper left corner of the callout.
	 */
	public static final int ANCHOR_POSITION_UPPER_LEFT_CORNER = 0;

	/**
	 * Anchor at the middle point of the upper edge of the callout.
	 */
	public static final int ANCHOR_POSITION_UPPER_MIDDLE = 1;

	/**
	 * Anchor at the upper right corner of the callout.
	 */
	public static final int ANCHOR_POSITION_UPPER_RIGHT_CORNER = 2;

	/**
	 * Anchor at the middle point of the right edge of the callout.
	 */
	public static final int ANCHOR_POSITION_RIGHT_MIDDLE = 3;

	/**
	 * Anchor at the lower right corner of the callout.
	 */
	public static final int ANCHOR_POSITION_LOWER_RIGHT_CORNER = 4;

	/**
	 * Anchor at the middle point of the lower edge of the callout.
	 */
	public static final int ANCHOR_POSITION_LOWER_MIDDLE = 5;

	/**
	 * Anchor at the lower left corner of the callout.
	 */
	public static final int ANCHOR_POSITION_LOWER_LEFT_CORNER = 6;

	/**
	 * Anchor at the middle point of the left edge of the callout.
	 */
	public static final int ANCHOR_POSITION_LEFT_MIDDLE = 7;

	/**
	 * Direction for moving the anchor down.
	 */
	public static final int ANCHOR_MOVE_DOWN = 0;

	/**
	 * Direction for moving the anchor up.
	 */
	public static final int ANCHOR_MOVE_UP = 1;

	/**
	 * Direction for moving the anchor left.
	 */
	public static final int ANCHOR_MOVE_LEFT = 2;

	/**
	 * Direction for moving the anchor right.
	 */
	public static final int ANCHOR_MOVE_RIGHT = 3;

	/**
	 * The anchor is moved automatically so that the callout fits in the map
	 * view.
	 */
	public static final int ANCHOR_POSITION_FLOATING = 9;

	/**
	 * Every public call is forwarded to this view. The identifier its show returns is not passed
	 * on.
	 */
	CalloutInner calloutInner;
	/**
	 * The same view as calloutInner.
	 */
	CalloutInner calloutView;

	/**
	 * Constructs a new Callout for the mapView.
	 * 
	 * @param mapView
	 *            - the mapView that the Callout belongs to
	 */
	public Callout(MapView mapView) {
		calloutInner = new CalloutInner(mapView);
		calloutView = calloutInner;
	}

	/**
	 * @return Point that the callout points at in map coordinates
	 */
	public Point getCoordinates() {
		return calloutInner.getCoordinates();
	}

	/**
	 * @return int that represents the anchor of the pointer of the callout
	 */
	public int getAnchor() {
		return calloutInner.getAnchor();
	}

	/**
	 * @return the int representing the max width of the callout.
	 */
	public int getMaxWidth() {
		return calloutInner.getMaxWidth();
	}

	/**
	 * @return the int representing the max height of the callout.
	 */
	public int getMaxHeight() {
		return calloutInner.getMaxHeight();
	}

	/**
	 * @return [x,y] that represents offset applied to callout content position.
	 */
	public int[] getOffset() {
		return calloutInner.getOffset();
	}

	/**
	 * @param x
	 *            the x offset applied to the content portion of the callout.
	 * @param y
	 *            the y offset applied to the content portion of the callout.
	 */
	public void setOffset(int x, int y) {
		calloutInner.setOffset(x, y);
	}

	/**
	 * @param maxWidth
	 *            the int representing the max width of the callout.
	 */
	public void setMaxWidth(int maxWidth) {
		calloutInner.setMaxWidth(maxWidth);
	}

	/**
	 * @param maxHeight
	 *            the int representing the max height of the callout.
	 */
	public void setMaxHeight(int maxHeight) {
		calloutInner.setMaxHeight(maxHeight);
	}

	/**
	 * @param anchor
	 *            the placement of the pointer of the callout on the frame -
	 *            either: <b>ANCHOR_POSITION_RIGHT_MIDDLE,
	 *            ANCHOR_POSITION_UPPER_MIDDLE, ANCHOR_POSITION_FLOATING,
	 *            ANCHOR_POSITION_LOWER_LEFT_CORNER,<br>
	 *            ANCHOR_POSITION_LOWER_MIDDLE, ANCHOR_POSITION_UPPER_LEFT_CORNER,
	 *            ANCHOR_POSITION_LOWER_RIGHT_CORNER,
	 *            ANCHOR_POSITION_UPPER_RIGHT_CORNER,<br>
	 *            ANCHOR_POSITION_LEFT_MIDDLE,</b>
	 */
	public void setAnchor(int anchor) {
		calloutInner.setAnchor(anchor);
	}

	/**
	 * Show the callout at its current location.
	 */
	public void show() {
		calloutInner.show();
	}

	/**
	 * Show the callout.
	 * 
	 * @param location
	 *            the geographic location to which the pointer should point
	 */
	public void show(Point location) {
		calloutInner.show(location);
	}

	/**
	 * Show the callout.
	 * 
	 * @param location
	 *            the geographic location to which the pointer should point
	 * @param content
	 *            the view to place in the content area (inside the callout
	 *            frame)
	 */
	public void show(Point location, View content) {
		calloutInner.show(location, content);
	}

	/**
	 * Show the callout.
	 * 
	 * @param location
	 *            the geographic location to which the pointer should point
	 * @param content
	 *            the view to place in the content area (inside the callout
	 *            frame)
	 * @param title
	 *            the text to display in the title area of the frame.
	 */
	public void show(Point location, View content, String title) {
		calloutInner.show(location, content, title);
	}

	/**
	 * Hide the callout.
	 */
	public void hide() {
		calloutInner.hide();
	}

	/**
	 * Move the callout to a new location.
	 * 
	 * @param location
	 *            the geographic location to which the pointer should point
	 */
	public void move(Point location) {
		calloutInner.move(location);
	}

	/**
	 * Change the appearance of the callout by applying the attributes defined
	 * at the given styleResource
	 * 
	 * @param styleResource
	 *            a resource reference to a styles xml tag
	 */
	public void setStyle(int styleResource) {
		calloutInner.setStyle(styleResource);
	}

	/**
	 * Change the appearance of the callout by applying the given attributes.
	 * 
	 * @param attributes
	 *            the attributes to be applied
	 */
	public void setStyle(AttributeSet attributes) {
		calloutInner.setStyle(attributes);
	}

	/**
	 * Change the point on the map to which the callout will point, i.e., the
	 * location point that the callout is associated with.
	 * 
	 * @param location
	 *            the point on the map to which the pointer will point
	 */
	public void setCoordinates(Point location) {
		calloutInner.setCoordinates(location);
	}

	/**
	 * Change the view shown in the content area of the callout.
	 * 
	 * @param content
	 *            the new content view
	 */
	public void setContent(View content) {
		calloutInner.setContent(content);
	}

	/**
	 * Change the title of the callout. If the callout is showing, it is
	 * refreshed.
	 * 
	 * @param title
	 *            the new title
	 */
	public void setTitle(String title) {
		calloutInner.setTitle(title);
	}

	/**
	 * @return boolean value indicating if this callout is showing
	 */
	public boolean isShowing() {
		return calloutInner.isShowing();
	}

	/**
	 * Requests a new measurement and layout of the callout.
	 */
	public void refresh() {
		calloutInner.refresh();
	}

	/**
	 * View that draws the callout frame and holds its title and content.
	 */
	protected class CalloutInner extends FrameLayout {

		protected static final int HIDE_MSG = 4;

		private static final int DEFAULT_WIDTH = 150;
		private static final int DEFAULT_MIN_HEIGHT = 60;
		private static final int MIN_CONTENT_WIDTH = 40;
		private static final int MIN_CONTENT_HEIGHT = MIN_CONTENT_WIDTH;
		private static final int DEFAULT_MAX_WIDTH = 300;
		private static final int DEFAULT_MAX_HEIGHT = 150;
		private static final int DEFAULT_ARROW_WIDTH = 5;
		private static final int DEFAULT_PADDING = 5;
		private static final int TITLE_PADDING_BOTTOM = 2;
		private static final int STROKE_WIDTH = 3;
		private static final int ANCHOR_ARROW_SIZE = 5;
		private static final int SIDE_ANCHOR_INSET = 6;
		private static final int HALF_ARROW_GAP = 7;
		private static final int ARROW_INSET = 8;
		private static final int ARROW_OFFSET = 9;
		private static final int ARROW_MARGIN = 10;
		private static final int DEFAULT_ANIMATION_DURATION = 80;

		private int anchor = ANCHOR_POSITION_LOWER_MIDDLE;
		private boolean floatingAnchor = false;
		private int maxWidth = DEFAULT_MAX_WIDTH;
		private int maxHeight = DEFAULT_MAX_HEIGHT;
		private int contentWidth = DEFAULT_WIDTH;
		private int contentHeight = DEFAULT_MIN_HEIGHT;
		private int arrowWidth = DEFAULT_ARROW_WIDTH;
		private int arrowHeight = DEFAULT_ARROW_WIDTH;
		private PointF anchorOffset;
		private RectF bounds = new RectF();
		private Point offset = new Point(0, 0);
		private boolean needsMeasure = false;

		MapView mapView;

		// User provided content
		Point coordinates;
		String title = null;
		View content = null;

		// State
		boolean showing = false;

		// Callout graphics
		private Path path;

		/**
		 * Integer division: 150 / 15 = 10.
		 */
		private float cornerRadius = DEFAULT_WIDTH / 15;

		private int titleColor = Color.BLACK;
		private int titleTextSize = 10;
		private int titleTextStyle = Typeface.NORMAL;
		private android.graphics.Typeface titleTypeface = Typeface.DEFAULT;

		private int backgroundColor = Color.WHITE;
		private int backgroundAlpha = 0xFF;
		private int frameColor = Color.BLACK;
		private boolean flat = true;

		private LinearLayout titleContainer;
		TextView titleView;
		private TextView closeButton;
		private TableLayout table;
		private TableRow titleRow;
		private ScrollView vScrollView;
		private HorizontalScrollView hScrollView;

		private long openedTime;

		final Handler handler = new CalloutInnerHandler(this);

		CalloutInner(MapView view) {
			super(view.getContext());
			this.mapView = view;
			initLayout();
		}

		private void initLayout() {
			// FrameLayout would otherwise skip onDraw and the frame would never be painted.
			setWillNotDraw(false);

			table = new TableLayout(getContext());
			table.setGravity(Gravity.LEFT);
			TableRow.LayoutParams lp = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			table.setLayoutParams(lp);
			table.setPadding(0, 0, 0, 0);

			// scroll views that hold the content; scroll bars appear once the
			// user touches them
			vScrollView = new ScrollView(getContext());
			vScrollView.setWillNotDraw(false);
			vScrollView.setFadingEdgeLength(0);
			vScrollView.setVerticalScrollBarEnabled(false);
			vScrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
			vScrollView.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
			vScrollView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false lets the scroll view still handle the touch.
					vScrollView.setVerticalScrollBarEnabled(true);
					return false;

				}
			});

			hScrollView = new HorizontalScrollView(getContext());
			hScrollView.setFadingEdgeLength(0);
			hScrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
			hScrollView.setHorizontalScrollBarEnabled(false);
			hScrollView.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
			hScrollView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hScrollView.setHorizontalScrollBarEnabled(true);
					return false;

				}
			});
			// The vertical view wraps the horizontal one so content scrolls on both axes.
			vScrollView.addView(hScrollView);
			table.addView(vScrollView);
			addView(table);

			// Ensures a path exists before the first draw.
			buildCalloutPath();
		}

		private int resolveAttribute(AttributeSet attrs, String name, int dflt) {
			// A resource reference is resolved as a colour resource. Otherwise the raw value is
			// parsed as an int.
			int resourceId = attrs.getAttributeResourceValue(null, name, -1);
			if (resourceId > -1) {
				return getContext().getResources().getColor(resourceId);
			}
			return attrs.getAttributeIntValue(null, name, dflt);
		}

		/**
		 * @return Point that the callout points at in map coordinates
		 */
		public Point getCoordinates() {
			// Returns a copy, or null when no location has been set.
			return coordinates == null ? null : new Point(
					coordinates.getX(), coordinates.getY());
		}

		/**
		 * @return int that represents the anchor of the pointer of the callout
		 */
		public int getAnchor() {
			// While floating, this reports FLOATING whatever position the pointer currently has.
			return floatingAnchor ? ANCHOR_POSITION_FLOATING : anchor;
		}

		/**
		 * @return the int representing the max width of the callout.
		 */
		public int getMaxWidth() {
			return maxWidth;
		}

		/**
		 * @return the int representing the max height of the callout.
		 */
		public int getMaxHeight() {
			return maxHeight;
		}

		/**
		 * @return [x,y] that represents offset applied to callout content
		 *         position.
		 */
		public int[] getOffset() {
			// Coordinates are truncated to int.
			return new int[] { (int) offset.getX(), (int) offset.getY() };
		}

		/**
		 * @param x
		 *            the x offset applied to the content portion of the
		 *            callout.
		 * @param y
		 *            the y offset applied to the content portion of the
		 *            callout.
		 */
		public void setOffset(int x, int y) {
			// Takes effect the next time the path is built.
			offset = new Point(x, y);
		}

		/**
		 * @param maxWidth
		 *            the int representing the max width of the callout.
		 */
		public void setMaxWidth(int maxWidth) {
			// Applies at the next measure. The title view's own maximum width is only set when
			// that view is created.
			this.maxWidth = maxWidth;
		}

		/**
		 * @param maxHeight
		 *            the int representing the max height of the callout.
		 */
		public void setMaxHeight(int maxHeight) {
			this.maxHeight = maxHeight;
		}

		/**
		 * Determine if the given identifier is the one returned by the show
		 * call that opened the currently shown callout.
		 * 
		 * @param identifier
		 *            the identifier to compare
		 * @return boolean value indicating if the callout is showing and was
		 *         opened with the identifier provided
		 */
		public boolean wasOpenedBy(long identifier) {
			// The -1 returned by a refused show never matches. Identifiers are millisecond times,
			// so two shows in the same millisecond share one.
			return this.isShowing() && identifier > -1
					&& identifier == openedTime;
		}

		/**
		 * @param anchor
		 *            the placement of the pointer of the callout on the frame -
		 *            either: <b>ANCHOR_POSITION_RIGHT_MIDDLE,
		 *            ANCHOR_POSITION_UPPER_MIDDLE, ANCHOR_POSITION_FLOATING,
		 *            ANCHOR_POSITION_LOWER_LEFT_CORNER,<br>
		 *            ANCHOR_POSITION_LOWER_MIDDLE,
		 *            ANCHOR_POSITION_UPPER_LEFT_CORNER,
		 *            ANCHOR_POSITION_LOWER_RIGHT_CORNER,
		 *            ANCHOR_POSITION_UPPER_RIGHT_CORNER,<br>
		 *            ANCHOR_POSITION_LEFT_MIDDLE,</b>
		 */
		public void setAnchor(int anchor) {
			// The anchor is handed to the handler as message 9 and is not applied here.
			Message message = handler.obtainMessage(9);
			message.arg1 = anchor;
			message.sendToTarget();
		}

		void applyAnchor(int anchor) {
			// Nothing to do when the anchor is unchanged, unless the call is leaving floating
			// mode.
			if (this.anchor == anchor
					&& (anchor == ANCHOR_POSITION_FLOATING || !floatingAnchor)) {
				return;
			}
			// Floating keeps the current anchor as its starting position, and the path is not
			// rebuilt until an overflow shifts it.
			if (anchor == ANCHOR_POSITION_FLOATING) {
				floatingAnchor = true;
				return;
			}
			floatingAnchor = false;
			this.anchor = anchor;
			buildCalloutPath();
			invalidate();
		}

		/**
		 * Show the callout at its current location.
		 */
		public long show() {
			return show(coordinates, content, title);
		}

		/**
		 * Show the callout.
		 * 
		 * @param location
		 *            the geographic location to which the pointer should point
		 */
		public long show(Point location) {
			return show(location, content, title);
		}

		/**
		 * Show the callout.
		 * 
		 * @param location
		 *            the geographic location to which the pointer should point
		 * @param content
		 *            the view to place in the content area (inside the callout
		 *            frame)
		 */
		public long show(Point location, View content) {
			return show(location, content, null);
		}

		/**
		 * Show the callout.
		 * 
		 * @param location
		 *            the geographic location to which the pointer should point
		 * @param content
		 *            the view to place in the content area (inside the callout
		 *            frame)
		 * @param title
		 *            the text to display in the title area of the frame.
		 * @return the time at which the callout was opened, or -1 if the
		 *         location is null
		 */
		public long show(Point location, View content, String title) {
			// A null location returns -1 and leaves title, content and state untouched.
			if (location == null)
				return -1;
			this.coordinates = location;
			this.content = content;
			this.title = title;

			showing = true;
			handler.sendEmptyMessage(3);
			refresh();
			// The identifier is the wall-clock time in milliseconds, taken after the show and
			// refresh messages are posted.
			openedTime = new Date().getTime();
			return openedTime;
		}

		public long animatedShow(Point location, View content, String title) {
			if (!mapView.isLoaded())
				return -1;
			Point pt = mapView.toScreenPoint(location);
			// Scales from zero around the screen point so the callout grows out of it. Returns -1
			// and shows nothing while the map is not loaded.
			ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1, (float) pt.getX(), (float) pt.getY());
			grow.setDuration(DEFAULT_ANIMATION_DURATION);
			startAnimation(grow);
			return show(location, content, title);
		}

		/**
		 * Hide the callout.
		 */
		public void hide() {
			// Only clears the flag. The view stays attached and draw skips it.
			if (this.isShowing()) {
				showing = false;
				handler.sendEmptyMessage(HIDE_MSG);
				postInvalidate();
			}
		}

		public void animatedHide() {
			// While the map is not loaded nothing is hidden, not even without animation.
			if (!mapView.isLoaded())
				return;
			if (this.isShowing()) {
				Point pt = mapView.toScreenPoint(coordinates);
				ScaleAnimation shrink = new ScaleAnimation(1, 0, 1, 0, (float)pt.getX(), (float)pt.getY());
				shrink.setDuration(DEFAULT_ANIMATION_DURATION);
				startAnimation(shrink);
				postInvalidate();
				shrink.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Hiding waits for the end of the shrink so the callout stays drawn while
						// it animates.
						CalloutInner.this.hide();
					}
				});
			}
		}

		/**
		 * Move the callout to a new location.
		 * 
		 * @param location
		 *            the geographic location to which the pointer should point
		 */
		public void move(Point location) {
			Message msg = handler.obtainMessage(5);
			Bundle data = new Bundle();
			// The point travels as two doubles under these keys. A null location throws here, on
			// the caller's thread.
			data.putDouble("lon", (location).getX());
			data.putDouble("lat", (location).getY());
			msg.setData(data);
			msg.sendToTarget();
		}

		void moveTo(double x, double y) {
			// Coordinates are set first so the anchor check tests the new point.
			setCoordinates(new Point(x, y));
			updateAnchorPosition();
			mapView.requestLayout();
		}

		boolean updateAnchorPosition() {
			// Only a floating anchor is moved. Each call shifts at most one step per axis,
			// horizontal first, and the path is rebuilt only when a shift happened.
			boolean changed = false;
			if (!mapView.isLoaded() || coordinates == null) {
				return changed;
			}

			if (floatingAnchor) {
				// make sure that the callout fits in the mapView
				Point coord = mapView.toScreenPoint(coordinates);
				Rect arrowRect = getAnchorRect();
				// Overflow past the right edge moves the pointer toward the frame's right side,
				// which puts the frame further left of the point. The other three checks mirror
				// this.
				if (coord.getX() + arrowRect.right > mapView.viewWidth) {
					changed = shiftAnchor(ANCHOR_MOVE_RIGHT);
				} else if (coord.getX() + arrowRect.left < 0) {
					changed = shiftAnchor(ANCHOR_MOVE_LEFT);
				}
				if (coord.getY() + arrowRect.bottom > mapView.viewHeight) {
					changed |= shiftAnchor(ANCHOR_MOVE_DOWN);
				} else if (coord.getY() + arrowRect.top < 0) {
					changed |= shiftAnchor(ANCHOR_MOVE_UP);
				}
			}
			if (changed)
				buildCalloutPath();
			return changed;
		}

		/**
		 * Change the appearance of the callout by applying the attributes
		 * defined at the given styleResource
		 * 
		 * @param styleResource
		 *            a resource reference to a styles xml tag
		 */
		public void setStyle(int styleResource) {
			Message message = handler.obtainMessage(6);
			message.arg1 = styleResource;
			message.sendToTarget();
		}

		/**
		 * Change the appearance of the callout by applying the given
		 * attributes.
		 * 
		 * @param attributes
		 *            the attributes to be applied
		 */
		public void setStyle(AttributeSet attributes) {
			Message message = handler.obtainMessage(6);
			message.obj = attributes;
			message.sendToTarget();
		}

		void applyStyleAttributes(AttributeSet styleAttrs) {
			// Null restores the same values as the field initialisers.
			if (styleAttrs == null) {
				backgroundColor = Color.WHITE;
				backgroundAlpha = 0xFF;
				frameColor = Color.BLACK;
				flat = true;
				titleColor = Color.BLACK;
				titleTextSize = 10;
				titleTextStyle = Typeface.NORMAL;
				titleTypeface = Typeface.DEFAULT;
				cornerRadius = DEFAULT_WIDTH / 15;
				setAnchor(ANCHOR_POSITION_LOWER_MIDDLE);
			} else {
				// Attributes are looked up with a null namespace, so only unprefixed names match.
				backgroundColor = resolveAttribute(styleAttrs, "backgroundColor",
						Color.WHITE);
				backgroundAlpha = styleAttrs.getAttributeIntValue(null, "backgroundAlpha",
						0xFF);
				frameColor = resolveAttribute(styleAttrs, "frameColor", Color.BLACK);
				flat = styleAttrs.getAttributeBooleanValue(null, "flat", true);
				titleColor = resolveAttribute(styleAttrs, "titleTextColor",
						Color.BLACK);
				titleTextSize = styleAttrs.getAttributeIntValue(null, "titleTextSize",
								10);
				titleTextStyle = styleAttrs.getAttributeIntValue(null, "titleTextStyle",
								Typeface.NORMAL);
				titleTypeface = Typeface.create(styleAttrs
						.getAttributeValue(null, "titleTextTypeface"),
						Typeface.NORMAL);

				cornerRadius = styleAttrs.getAttributeIntValue(null, "cornerCurve",
						DEFAULT_WIDTH / 15);
				// Capped at 40, which bounds the minimum frame at 80 × 80.
				cornerRadius = cornerRadius > 40 ? 40 : cornerRadius;
				// The anchor goes through the handler, so it takes effect after the other style
				// fields.
				setAnchor(styleAttrs.getAttributeIntValue(null, "anchor", ANCHOR_POSITION_LOWER_MIDDLE));
			}
		}

		void applyStyleResource(int styleResource) {
			// -1 resets every style field to the defaults.
			if (styleResource != -1) {
				XmlResourceParser parser = getContext().getResources().getXml(styleResource);
				// Set when the document ends without a calloutViewStyle tag. The ended parser holds
				// no attributes, so the defaults apply.
				boolean ended = false;
					try {
						// advance to the callout style start tag
						for (;;parser.next()) {
							// Advances the parser to the calloutViewStyle start tag. On a parse
							// error the exception is printed and the attributes are read wherever
							// the parser stopped.
							if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
								ended = true;
								break;
							}
							if(parser.getEventType() == XmlPullParser.START_TAG && 
									parser.getName().equals("calloutViewStyle")) {
								break;
						}}
					}
					catch (XmlPullParserException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				// Reads the attributes of the tag the parser is on, so this must come after the
				// loop.
				AttributeSet attrs = Xml.asAttributeSet(parser);
				applyStyleAttributes(ended ? null : attrs);
				relayout();
			} else {
				applyStyleAttributes((AttributeSet) null);
				relayout();
			}
		}

		/**
		 * Change the point on the map to which the callout will point, i.e.,
		 * the location point that the callout is associated with.
		 * 
		 * @param location
		 *            the point on the map to which the pointer will point
		 */
		public void setCoordinates(Point location) {
			coordinates = location;
		}

		/**
		 * Change the view shown in the content area of the callout.
		 * 
		 * @param newContent
		 *            the new content view
		 */
		public void setContent(View newContent) {
			content = newContent;
			// The view tree itself is updated in onMeasure.
			if (isShowing()) {
				refresh();
			}
		}

		void setContentView(View newContent) {
			hScrollView.removeAllViews();
			if (newContent != null)
				hScrollView.addView(newContent, new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		private void ensureTitleRow() {
			if (titleRow == null) {
				titleRow = new TableRow(getContext());
				titleRow.setPadding(0, 0, 0, TITLE_PADDING_BOTTOM);
				// Index 0 places the title row above the scroll area.
				table.addView(titleRow, 0);
			}
		}

		private void removeTitleRow() {
			if (titleRow != null) {
				table.removeView(titleRow);
				titleRow = null;
			}
		}

		/**
		 * Change the title of the callout. If the callout is showing, it is
		 * refreshed.
		 * 
		 * @param newTitle
		 *            the new title
		 */
		public void setTitle(String newTitle) {
			title = newTitle;
			if (isShowing()) {
				refresh();
			}
		}

		void updateTitleView() {
			ensureTitleRow();

			if (titleView == null) {
				titleContainer = new LinearLayout(getContext());
				titleContainer.setOrientation(LinearLayout.VERTICAL);
				// Weight 10 against the close button's 0 gives the title all spare width.
				TableRow.LayoutParams titleParams = new TableRow.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 10);
				titleContainer.setLayoutParams(titleParams);
				titleContainer.setPadding(0, 0, 0, 0);

				titleView = new TextView(getContext());
				titleView.setPadding(0, 0, DEFAULT_ARROW_WIDTH * 2, TITLE_PADDING_BOTTOM);
				titleView.setGravity(Gravity.TOP);
				titleView.setMaxWidth(maxWidth);
				// One line that scrolls sideways instead of wrapping.
				titleView.setLines(1);
				titleView.setHorizontallyScrolling(true);
				titleView.setMovementMethod(ScrollingMovementMethod
						.getInstance());
				titleContainer.addView(titleView, new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				GradientDrawable gradient = new GradientDrawable(
						GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
								Color.LTGRAY, Color.LTGRAY, Color.GRAY });
				// One-pixel gradient divider under the title.
				View divider = new View(getContext());
				TableRow.LayoutParams lp = new TableRow.LayoutParams(
						LayoutParams.FILL_PARENT, 1);
				divider.setLayoutParams(lp);
				divider.setBackgroundDrawable(gradient);
				titleContainer.addView(divider);
				titleRow.addView(titleContainer, 0);
			}
			titleView.setText(title);
			titleView.setTypeface(titleTypeface, titleTextStyle);
			titleView.setTextSize(titleTextSize);
			titleView.setTextColor(titleColor);
		}

		void removeTitleView() {
			// The row is kept while the close button still uses it.
			if (closeButton == null) {
				removeTitleRow();
			} else {
				titleRow.removeView(titleContainer);
			}
			titleContainer = null;
			titleView = null;
		}

		void setCloseListener(OnClickListener listener) {
			if (closeButton != null) {
				closeButton.setOnClickListener(listener);
			} else {
				ensureTitleRow();
				// Without a title, a weighted placeholder at index 0 pushes the button right and
				// keeps index 1 valid.
				if (titleView == null) {
					TextView placeholder = new TextView(getContext());
					placeholder.setLayoutParams(new TableRow.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, 10));
					titleRow.addView(placeholder, 0);
				}
				closeButton = new TextView(getContext());
				closeButton.setText("x");
				closeButton.setTextSize(10);
				// As wide as one line is high.
				closeButton.setWidth(closeButton.getLineHeight());
				closeButton.setPadding(0, 0, 0, TITLE_PADDING_BOTTOM);
				closeButton.setTextColor(Color.BLACK);
				closeButton.setGravity(Gravity.CENTER);
				closeButton.setHighlightColor(Color.RED);

				TableRow.LayoutParams lp = new TableRow.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						0);

				lp.gravity = Gravity.RIGHT;
				closeButton.setLayoutParams(lp);

				float[] outerRadii = new float[8];
				Arrays.fill(outerRadii, 4);
				RectF inset = new RectF(1, 1, 1, 1);
				float[] innerRadii = new float[8];
				Arrays.fill(innerRadii, 4);
				ShapeDrawable background = new ShapeDrawable(new RoundRectShape(
						outerRadii, inset, innerRadii));
				background.setIntrinsicHeight(15);
				Paint paint = background.getPaint();
				background.setBounds(ANCHOR_ARROW_SIZE, ANCHOR_ARROW_SIZE,
						ANCHOR_ARROW_SIZE, ANCHOR_ARROW_SIZE);
				paint.setColor(Color.LTGRAY);
				closeButton.setBackgroundDrawable(background);

				// add the close button _next_to_ the title
				titleRow.addView(closeButton, 1);
				closeButton.setOnClickListener(listener);
			}
		}

		void removeCloseButton() {
			// The row is kept while the title still uses it.
			if (titleView == null) {
				removeTitleRow();
			} else {
				titleRow.removeView(closeButton);
			}
			closeButton = null;
			invalidate();

		}

		/**
		 * @return boolean value indicating if this callout is showing
		 */
		public boolean isShowing() {
			return showing;
		}

		/**
		 * Requests a new measurement and layout of the callout.
		 */
		public void refresh() {
			handler.sendEmptyMessage(10);
		}

		/**
		 * Moves the content to the current screen point of the coordinates, e.g. during a pan.
		 */
		void reposition() {
			onLayout(false, getLeft(), getTop(), getRight(), getBottom());
			invalidate();
		}

		void relayout() {
			requestLayout();
			updateAnchorPosition();
			// Forces the next measure to resize the frame.
			needsMeasure = true;
			invalidate();
		}

		@Override
		public void draw(Canvas canvas) {

			// Skips the frame and the children alike while hidden or without a location.
			if (!showing || coordinates == null) {
				return;
			}
			super.draw(canvas);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			if (title != null) {
				updateTitleView();
			} else {
				removeTitleView();
			}
			// Children are rebuilt on every pass. After removeAllViews the previous content view
			// has no parent again and is re-added. A content view attached to some other parent is
			// not shown.
			hScrollView.removeAllViews();
			if (content != null) {
				if (content.getParent() == null)
					hScrollView.addView(
							content,
							new FrameLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT));
			}
			// Set here so the resize block below runs on every measure pass.
			needsMeasure = true;

			int count = getChildCount();
			int maxChildWidth = 0;
			int maxChildHeight = 0;
			boolean updatePath = updateAnchorPosition();

			// Twice the corner radius so both arcs fit, but never less than 40.
			int minW = (int) (2 * cornerRadius);
			int minH = (int) (2 * cornerRadius);
			arrowWidth = DEFAULT_ARROW_WIDTH;
			// Height of the chord where a horizontal line arrowWidth inside the corner meets the
			// arc: sqrt(r² − (r − w)²). With the default radius 10 and width 5 this is sqrt(75) ≈
			// 8.66, floored to 8. A radius smaller than the width makes the root NaN, the int cast
			// gives 0, and the next line raises it to arrowWidth.
			arrowHeight = (int) Math.floor(Math.sqrt(Math.pow(cornerRadius, 2)
					- Math.pow((cornerRadius - arrowWidth), 2)));
			arrowHeight = arrowHeight < arrowWidth ? arrowWidth
					: arrowHeight;

			// Pointer room on both sides: 16 high and 10 wide with the default radius.
			int paddingH = arrowHeight * 2;
			int paddingW = arrowWidth * 2;

			minW = minW < MIN_CONTENT_WIDTH ? MIN_CONTENT_WIDTH : minW;
			minH = minH < MIN_CONTENT_HEIGHT ? MIN_CONTENT_HEIGHT : minH;
			int scrollWidth = 0;
			int scrollHeight = 0;
			// The scroll area is as wide as the wider of content and title and as high as the
			// content, each capped at maxWidth or maxHeight.
			if (hScrollView.getChildCount() > 0) {
				View contentView = hScrollView.getChildAt(0);
				measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
				scrollWidth = Math.min(maxWidth, contentView.getMeasuredWidth());
				scrollHeight = Math
						.min(maxHeight, contentView.getMeasuredHeight());
				if (titleView != null) {
					measureChild(titleView, widthMeasureSpec, heightMeasureSpec);
					scrollWidth = Math.max(
							Math.min(maxWidth, titleView.getMeasuredWidth()),
							scrollWidth);
				}
			} else if (titleView != null) {
				measureChild(titleView, widthMeasureSpec, heightMeasureSpec);
				scrollWidth = Math.min(titleView.getMeasuredWidth(), maxWidth);
				// With only a title, the scroll area collapses to 1 pixel and the title row
				// supplies the height.
				scrollHeight = 1;
			} else {
				// With neither title nor content, a 40 × 40 empty area keeps the frame drawable.
				scrollWidth = MIN_CONTENT_WIDTH;
				scrollHeight = MIN_CONTENT_HEIGHT;
			}
			vScrollView.setLayoutParams(new LinearLayout.LayoutParams(
					scrollWidth, scrollHeight));
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					// Pointer room is reserved on both sides when measuring the table.
					measureChildWithMargins(child, widthMeasureSpec,
							paddingW * 2, heightMeasureSpec, paddingH * 2);
					maxChildHeight = maxChildHeight > child.getMeasuredHeight() ? maxChildHeight : child
							.getMeasuredHeight();
					maxChildWidth = maxChildWidth > child.getMeasuredWidth() ? maxChildWidth : child
							.getMeasuredWidth();
				}
			}

			// if the measured height or width of the children is different from
			// callout height or width, then adjust so that the callout fits
			// the child views
			if (needsMeasure) {
				// contentHeight is the measured child height maxChildHeight plus paddingH, the room kept for
				// the pointer. With maxChildHeight 50 and paddingH 16 it becomes 66. A maxChildHeight above maxHeight 150
				// gives 166, and a total below minH (at least 40) is raised to minH. The width
				// follows the same rule with paddingW.
				if (maxChildHeight != contentHeight - paddingH) {
					if (maxChildHeight > maxHeight) {
						contentHeight = maxHeight + paddingH;
					} else if ((maxChildHeight + paddingH) < minH) {
						contentHeight = minH;
					} else {
						contentHeight = maxChildHeight + paddingH;
					}
					updatePath = true;
				}
				if (maxChildWidth != contentWidth - paddingW) {
					if (maxChildWidth > maxWidth) {
						contentWidth = maxWidth + paddingW;
					} else if ((maxChildWidth + paddingW) < minW) {
						contentWidth = minW;
					} else {
						contentWidth = maxChildWidth + paddingW;
					}
					updatePath = true;
				}
				if (updatePath) {
					buildCalloutPath();
				}
				needsMeasure = false;
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			if (showing && mapView.isLoaded()) {
				final Point coord = mapView.toScreenPoint(coordinates);
				final Point anchorPoint = getAnchorPoint();
				// The children start at the screen point minus the pointer tip, plus anchorOffset
				// so they sit inside the frame rather than on its outline.
				final int leftOffset = (int) ((anchorOffset.x + coord.getX()) - anchorPoint
						.getX());
				final int topOffset = (int) ((anchorOffset.y + coord.getY()) - anchorPoint
						.getY());
				final int count = getChildCount();
				for (int i = 0; i < count; i++) {
					final View child = getChildAt(i);
					if (child.getVisibility() != GONE) {
						// Children are narrower and shorter than the frame by twice the pointer
						// size. For example, contentWidth 160 with arrowWidth 5 gives 150.
						int right = leftOffset + contentWidth - arrowWidth * 2;
						int bottom = topOffset + contentHeight - arrowHeight * 2;

						child.layout(leftOffset, topOffset, right, bottom);
					}
				}
			}
		}

		@Override
		public void onDraw(Canvas canvas) {
			if (!mapView.isLoaded()) {
				return;
			}

			bringToFront();

			final Point coord = mapView.toScreenPoint(coordinates);
			final Point anchorPoint = getAnchorPoint();
			final Point topLeft = new Point(coord.getX() - anchorPoint.getX(),
					coord.getY() - anchorPoint.getY());

			canvas.save();

			// Places the path so its pointer tip lands on the callout's screen point.
			canvas.translate((float)topLeft.getX(), (float)topLeft.getY());

			// Fill in the background color
			Paint paint = new Paint();
			paint.reset();
			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			// Must follow setColor, because setColor replaces the alpha with the colour's own.
			paint.setAlpha(backgroundAlpha);
			canvas.drawPath(path, paint);

			// Draw the frame shadow if the callout is not "flat"
			if (!flat) {
				paint.reset();
				paint.setStyle(Paint.Style.STROKE);
				paint.setAntiAlias(true);
				paint.setColor(Color.GRAY);
				paint.setStrokeWidth(STROKE_WIDTH);
				paint.setStrokeMiter(1);
				paint.setShadowLayer(1, 1, 1, Color.BLACK);
				canvas.drawPath(path, paint);
			}
			// apply the frame color
			paint.reset();
			paint.setColor(frameColor);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setStrokeMiter(1);
			canvas.drawPath(path, paint);

			canvas.restore();
		}

		private void buildCalloutPath() {
			if (path == null) {
				path = new Path();
			} else {
				path.reset();
			}
			// The outline is built in the order of the anchor constants. Even edge indices are
			// rounded corners and odd ones are straight sides, so the segment whose index equals
			// anchor is the one the pointer replaces. The closing side from leftLower back to
			// start is drawn by close(), not by the loop.
			PointF start = new PointF(0, cornerRadius);
			PointF upperLeft = new PointF(cornerRadius, 0);
			PointF upperRight = new PointF(contentWidth - cornerRadius, 0);
			PointF rightUpper = new PointF(contentWidth, cornerRadius);
			PointF rightLower = new PointF(contentWidth, contentHeight
					- cornerRadius);
			PointF lowerRight = new PointF(contentWidth - cornerRadius,
					contentHeight);
			PointF lowerLeft = new PointF(cornerRadius, contentHeight);
			PointF leftLower = new PointF(0, contentHeight - cornerRadius);

			PointF[] edges = { start, upperLeft, upperRight, rightUpper,
					rightLower, lowerRight, lowerLeft, leftLower };

			// Each pointer case replaces this with the negated top-left of the outline including
			// the pointer. Offsetting the path by it then moves that corner to the origin: for
			// ANCHOR_POSITION_UPPER_MIDDLE the tip at (halfWidth, -20) is shifted down by 20 to (halfWidth, 0).
			// An anchor outside 0..7 draws no pointer and keeps this starting value.
			PointF anchorPoint = new PointF(75, 30);

			path.moveTo(start.x, start.y);

			for (int i = 0; i < edges.length; i++) {

				if (i == anchor) {
					float halfHeight = (contentHeight / 2.0F);
					float halfWidth = (contentWidth / 2.0F);
					switch (anchor) {
					case ANCHOR_POSITION_UPPER_LEFT_CORNER:
						path.lineTo(-10, -10);
						path.lineTo(upperLeft.x, upperLeft.y);
						anchorPoint = new PointF(-10, -10);
						break;
					case ANCHOR_POSITION_UPPER_MIDDLE:
						path.lineTo(halfWidth - 10, 0);
						path.lineTo(halfWidth, -20);
						path.lineTo(halfWidth + 10, 0);
						path.lineTo(upperRight.x, upperRight.y);
						anchorPoint = new PointF(0, -20);
						break;
					case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
						path.lineTo(contentWidth + 10, -10);
						path.lineTo(rightUpper.x, rightUpper.y);
						anchorPoint = new PointF(0, -10);
						break;
					case ANCHOR_POSITION_RIGHT_MIDDLE:
						path.lineTo(contentWidth, halfHeight - 10);
						path.lineTo(contentWidth + 20, halfHeight);
						path.lineTo(contentWidth, halfHeight + 10);
						path.lineTo(rightLower.x, rightLower.y);
						anchorPoint = new PointF(0, 0);
						break;
					case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
						path.lineTo(contentWidth + 10, contentHeight + 10);
						path.lineTo(lowerRight.x, lowerRight.y);
						anchorPoint = new PointF(0, 0);
						break;
					case ANCHOR_POSITION_LOWER_MIDDLE:
						path.lineTo(halfWidth + 10, contentHeight);
						path.lineTo(halfWidth, contentHeight + 20);
						path.lineTo(halfWidth - 10, contentHeight);
						path.lineTo(lowerLeft.x, lowerLeft.y);
						anchorPoint = new PointF(0, 0);
						break;
					case ANCHOR_POSITION_LOWER_LEFT_CORNER:
						path.lineTo(-10, contentHeight + 10);
						path.lineTo(leftLower.x, leftLower.y);
						anchorPoint = new PointF(-10, 0);
						break;
					case ANCHOR_POSITION_LEFT_MIDDLE:
						path.lineTo(0, halfHeight + 10);
						path.lineTo(-20, halfHeight);
						path.lineTo(0, halfHeight - 10);
						path.lineTo(start.x, start.y);
						anchorPoint = new PointF(-20, 0);
						break;
					default:
						break;
					}

				} else if (i < edges.length - 1) {
					if (i % 2 != 0) {
						path.lineTo(edges[i + 1].x, edges[i + 1].y);
					} else {
						// rounded corner between this edge point and the next
						float top = Math.min(edges[i].y, edges[i + 1].y);
						float bottom = Math.max(edges[i].y, edges[i + 1].y);
						float left = Math.min(edges[i].x, edges[i + 1].x);
						float right = Math.max(edges[i].x, edges[i + 1].x);

						// Each arc uses an oval twice the corner's size, with the box between the
						// two edge points as one quarter of it. For i == 2 with width 150 and
						// radius 10, the points (140,0) and (150,10) give the box 140..150 ×
						// 0..10. It is widened to 130..150 × 0..20, centred on (140,10). The sweep
						// starts at -90 (top) and ends at (150,10).
						float startAngle = 0;
						switch (i) {
						case 2:
							startAngle = -90f;
							left -= right - left;
							bottom += bottom - top;
							break;
						case 4:
							startAngle = 0f;
							left -= right - left;
							top -= bottom - top;
							break;
						case 6:
							startAngle = 90f;
							right += right - left;
							top -= bottom - top;
							break;
						case 0:
							startAngle = -180f;
							right += right - left;
							bottom += bottom - top;
						}
						path.arcTo(new RectF(left, top, right, bottom), startAngle, 90f);
					}
				}
			}
			path.close();

			// Shifts the outline by the 3-pixel shadow stroke when not flat, so the stroke stays
			// inside the bounds.
			final int inset = flat ? 0 : STROKE_WIDTH;
			final int bottomInset = flat ? 0 : STROKE_WIDTH;

			// Content origin relative to the shifted outline. For LOWER_MIDDLE, flat, with zero
			// offset and the default pointer sizes, this is (5, 8).
			anchorOffset = new PointF(0 - anchorPoint.x + (float) offset.getX()
					+ inset + arrowWidth, 0 - anchorPoint.y + (float) offset.getY()
					+ bottomInset + arrowHeight);

			// Measured before path.offset. getAnchorPoint and getAnchorRect read only its width
			// and height, so the shift does not change them. The negative inset then grows it by
			// the stroke width on each side.
			path.computeBounds(bounds, false);

			bounds.inset(-inset, -bottomInset);

			path.offset(inset + (0 - anchorPoint.x + (float) offset.getX()), 0 - anchorPoint.y + (float) offset.getY()
					+ bottomInset);
		}

		/**
		 * Cycle Anchor position
		 * 
		 * @param direction
		 *            int direction to cycle the anchor
		 * @return true, if successful, otherwise false if not moved
		 */
		private boolean shiftAnchor(int direction) {
			// Moves one step around the frame. A middle position with no step left jumps to the
			// opposite middle, so RIGHT_MIDDLE moving left becomes LEFT_MIDDLE. Returns false when
			// already at that side, for example any upper position moving up.
			boolean changed = true;
			switch (direction) {

			case ANCHOR_MOVE_UP:
				switch (anchor) {
				case ANCHOR_POSITION_RIGHT_MIDDLE:
					anchor = ANCHOR_POSITION_UPPER_RIGHT_CORNER;
					break;
				case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
					anchor = ANCHOR_POSITION_RIGHT_MIDDLE;
					break;
				case ANCHOR_POSITION_LOWER_MIDDLE:
					anchor = ANCHOR_POSITION_UPPER_MIDDLE;
					break;
				case ANCHOR_POSITION_LOWER_LEFT_CORNER:
					anchor = ANCHOR_POSITION_LEFT_MIDDLE;
					break;
				case ANCHOR_POSITION_LEFT_MIDDLE:
					anchor = ANCHOR_POSITION_UPPER_LEFT_CORNER;
					break;
				default:
					changed = false;
				}
				break;
			case ANCHOR_MOVE_LEFT:
				switch (anchor) {
				case ANCHOR_POSITION_UPPER_MIDDLE:
					anchor = ANCHOR_POSITION_UPPER_LEFT_CORNER;
					break;
				case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
					anchor = ANCHOR_POSITION_UPPER_MIDDLE;
					break;
				case ANCHOR_POSITION_RIGHT_MIDDLE:
					anchor = ANCHOR_POSITION_LEFT_MIDDLE;
					break;
				case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
					anchor = ANCHOR_POSITION_LOWER_MIDDLE;
					break;
				case ANCHOR_POSITION_LOWER_MIDDLE:
					anchor = ANCHOR_POSITION_LOWER_LEFT_CORNER;
					break;
				default:
					changed = false;
				}
				break;
			case ANCHOR_MOVE_DOWN:
				switch (anchor) {
				case ANCHOR_POSITION_UPPER_MIDDLE:
					anchor = ANCHOR_POSITION_LOWER_MIDDLE;
					break;
				case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
					anchor = ANCHOR_POSITION_RIGHT_MIDDLE;
					break;
				case ANCHOR_POSITION_RIGHT_MIDDLE:
					anchor = ANCHOR_POSITION_LOWER_RIGHT_CORNER;
					break;
				case ANCHOR_POSITION_LEFT_MIDDLE:
					anchor = ANCHOR_POSITION_LOWER_LEFT_CORNER;
					break;
				case ANCHOR_POSITION_UPPER_LEFT_CORNER:
					anchor = ANCHOR_POSITION_LEFT_MIDDLE;
					break;
				default:
					changed = false;
				}
				break;
			case ANCHOR_MOVE_RIGHT:
				switch (anchor) {
				case ANCHOR_POSITION_UPPER_LEFT_CORNER:
					anchor = ANCHOR_POSITION_UPPER_MIDDLE;
					break;
				case ANCHOR_POSITION_UPPER_MIDDLE:
					anchor = ANCHOR_POSITION_UPPER_RIGHT_CORNER;
					break;
				case ANCHOR_POSITION_LOWER_LEFT_CORNER:
					anchor = ANCHOR_POSITION_LOWER_MIDDLE;
					break;
				case ANCHOR_POSITION_LOWER_MIDDLE:
					anchor = ANCHOR_POSITION_LOWER_RIGHT_CORNER;
					break;
				case ANCHOR_POSITION_LEFT_MIDDLE:
					anchor = ANCHOR_POSITION_RIGHT_MIDDLE;
					break;
				default:
					changed = false;
				}
				break;

			}
			return changed;
		}

		Point getAnchorPoint() {
			// Pointer tip inside bounds, measured from its top-left. Stays null for an anchor
			// outside 0..7, and onDraw and onLayout use it without a check.
			Point tip = null;
			switch (this.anchor) {
			case ANCHOR_POSITION_UPPER_LEFT_CORNER:
				tip = new Point(0, 0);
				break;
			case ANCHOR_POSITION_UPPER_MIDDLE:
				tip = new Point(bounds.width() / 2, 0);
				break;
			case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
				tip = new Point(bounds.width(), 0);
				break;
			case ANCHOR_POSITION_RIGHT_MIDDLE:
				tip = new Point(bounds.width(), bounds.height() / 2);
				break;
			case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
				tip = new Point(bounds.width(), bounds.height());
				break;
			case ANCHOR_POSITION_LOWER_MIDDLE:
				tip = new Point(bounds.width() / 2, bounds.height());
				break;
			case ANCHOR_POSITION_LOWER_LEFT_CORNER:
				tip = new Point(0, bounds.height());
				break;
			case ANCHOR_POSITION_LEFT_MIDDLE:
				tip = new Point(0, bounds.height() / 2);
				break;
			}

			return tip;
		}

		Rect getAnchorRect() {
			// Area the callout covers relative to the screen point. For LOWER_MIDDLE with bounds
			// 160 × 80 it is (-80, -80, 80, 0): above the point and centred. Any other anchor
			// value leaves it empty, so no overflow is detected.
			Rect rect = new Rect();
			switch (this.anchor) {
			case ANCHOR_POSITION_LOWER_LEFT_CORNER:
				rect = new Rect(0, (int) -bounds.height(),
						(int) bounds.width(), 0);
				break;
			case ANCHOR_POSITION_UPPER_LEFT_CORNER:
				rect = new Rect(0, 0, (int) bounds.width(),
						(int) bounds.height());
				break;
			case ANCHOR_POSITION_UPPER_MIDDLE:
				rect = new Rect(-((int) bounds.width() / 2), 0,
						(int) bounds.width() / 2, (int) bounds.height());
				break;
			case ANCHOR_POSITION_LOWER_MIDDLE:
				rect = new Rect(-(int) bounds.width() / 2,
						(int) -bounds.height(), (int) bounds.width() / 2, 0);
				break;
			case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
				rect = new Rect(-(int) bounds.width(),
						(int) -bounds.height(), 0, 0);
				break;
			case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
				rect = new Rect(-(int) bounds.width(), 0, 0,
						(int) bounds.height());
				break;
			case ANCHOR_POSITION_LEFT_MIDDLE:
				rect = new Rect(0, -(int) bounds.height() / 2,
						(int) bounds.width(), (int) (bounds.height() / 2));
				break;
			case ANCHOR_POSITION_RIGHT_MIDDLE:
				rect = new Rect(-(int) bounds.width(),
						-(int) bounds.height() / 2, 0,
						(int) (bounds.height() / 2));
				break;
			}
			return rect;
		}
	}
}
