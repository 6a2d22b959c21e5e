package com.esri.android.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.Proximity2DResult;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.PathHelper;
import com.esri.core.map.Graphic;
import com.esri.core.map.LayerModel;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.LineSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PaintSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A sub-class of LayerView for rendering com.esri.core.map.Graphic objects. All Graphic objects added to GraphicsLayer can be drawn on Canvas directly or using a Renderer.
 * */
public class GraphicsLayer extends LayerView<LayerModel> {

	private static final long serialVersionUID = 1L;

	/**
	 * The tolerance is in density-independent pixels and is converted once on the first tap. At
	 * density 2.0 it becomes 30 px.
	 */
	final static int tapTolerance = 15;
	private boolean drawGraphics = true;

	private class GraphicTapListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent motionEvent) {

			// -1 means not yet computed. The cast requires the map view's context to be an
			// Activity, otherwise it throws ClassCastException.
			if (tapTolerancePx == -1) {
				DisplayMetrics metrics = new DisplayMetrics();
				Activity activity = (Activity) mapView.getContext();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				tapTolerancePx = (int) (tapTolerance * metrics.density);
			}

			// Passing true stops at the first hit, so the callout belongs to the earliest added
			// graphic within tolerance.
			Graphic[] clickedGraphics = queryGraphics(motionEvent.getX(),
					motionEvent.getY(), tapTolerancePx, true);
			Graphic firstClicked = null;
			if (clickedGraphics != null && clickedGraphics.length > 0)
				firstClicked = clickedGraphics[0];

			/*
			 * if a Graphic with an info template was tapped, show its content
			 * in the callout.
			 */
			if (null != firstClicked && null != firstClicked.getInfoTemplate()) {
				TextView contentView = new TextView(getContext());
				lastInfoContent = firstClicked.getInfoTemplate().getContent(
						firstClicked);
				contentView.setText(lastInfoContent);
				String title = firstClicked.getInfoTemplate().getTitle(
						firstClicked);

				Point point = mapView.toMapPoint(motionEvent.getX(),
						motionEvent.getY());

				Proximity2DResult result2d = GeometryEngine
						.getNearestCoordinate(firstClicked.getGeometry(), point,
								true);

				/*
				 * the callout is placed at the coordinate of the graphic
				 * nearest to the tap.
				 */
				if (!result2d.isEmpty()) {
					mapView.getCallout().show(
							new com.esri.core.geometry.Point((float) result2d
									.getCoordinate().getX(), (float) result2d
									.getCoordinate().getY()), contentView, title);
				}
				// The tap is consumed whenever a graphic with an info template was hit, even if no
				// nearest coordinate was found and no callout was shown.
				return true;
			}
			return false;
		}
	}

	int tapTolerancePx = -1;
	/**
	 * The queue's iteration is weakly consistent, so drawing or querying while other threads add
	 * or remove graphics never throws ConcurrentModificationException.
	 */
	protected final ConcurrentLinkedQueue<Graphic> graphics = new ConcurrentLinkedQueue<Graphic>();
	Renderer<Graphic> renderer;
	String lastInfoContent = null;

	public GraphicsLayer(Context context) {
		super(context, null);
		initGestureDetector();
		createRenderer(context, null, null, null);
	}

	public GraphicsLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetector();
		renderer = createRenderer(context, attrs, null, null);
	}

	public GraphicsLayer(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		initGestureDetector();
		renderer = createRenderer(context, attrs, null, null);
	}

	public GraphicsLayer(Context context, Renderer<Graphic> renderer,
			SpatialReference spatialReference, Envelope extent) {
		super(context, null);
		// createRenderer's return value is ignored here, so the renderer passed in is kept.
		this.renderer = renderer;
		initGestureDetector();
		createRenderer(context, null, spatialReference, extent);
	}

	private void initGestureDetector() {
		gestureListener = new GraphicTapListener();
	}

	// Create a Renderer and LayerModel objects.
	private Renderer<Graphic> createRenderer(Context context, AttributeSet attrs, SpatialReference spatialReference, Envelope extent) {
		dynamicContent = true;
		model = new LayerModel(spatialReference, extent) {
			private static final long serialVersionUID = 1L;
		};
		// Without an extent, the model starts from a zero-size envelope at the origin.
		model.setExtent(extent == null ? new Envelope(0d,0d,0d,0d):extent, 400,
				400, spatialReference);
		Drawable drawable = null;
		Renderer<Graphic> renderer = null;
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				// The attribute name is matched case-insensitively. A resource value of 0 is
				// skipped, and a later matching attribute overrides an earlier one.
				if (("symbol").compareToIgnoreCase(attrs.getAttributeName(i)) == 0) {
					int index = attrs.getAttributeResourceValue(i, 0);
					if (index != 0) {
						// symbol attribute = 0 if it's not in the context of
						// styleable attribute
						// for example defStyle = "styleable/map"
						drawable = context.getResources().getDrawable(index);
						PictureMarkerSymbol symbol = new PictureMarkerSymbol(
								drawable);
						renderer = new SimpleRenderer(symbol);
					}
				}
			}
		}
		return renderer;
	}

	@Override
	public SpatialReference getDefaultSpatialReference() {
		if (model==null || model.getDefaultSpatialReference() == null)
			return mapView == null ? null : mapView.getSpatialReference();
		else
			return model.getDefaultSpatialReference();
	}

	@Override
	protected LayerModel initModel() throws Exception {
		return model; // no internal model
	}

	@Override
	protected void update() {
		drawGraphics = true;
		postInvalidate();
	}


	@Override
	void onZoom(float factor, float pivotX, float pivotY) {
		// Graphics are not drawn while zooming, and update() turns drawing back on.
		drawGraphics = false;
	}

	private static RectF toRectF(Envelope envelope){
		return new RectF((float) envelope.getXMin(), (float) envelope.getYMin(),
				(float) envelope.getXMax(), (float) envelope.getYMax());
	}
	private static RectF toNormalizedRectF(Envelope envelope, Matrix matrix){
		// The caller's envelope is normalized in place before its corners are mapped.
		envelope.normalize();
		float corners[] = new float[4];
		corners[0] = (float) envelope.getXMin();
		corners[1] = (float) envelope.getYMin();
		corners[2] = (float) envelope.getXMax();
		corners[3] = (float) envelope.getYMax();
		matrix.mapPoints(corners);
		return new RectF(corners[0], corners[1], corners[2], corners[3]);
	}

	/**
	 * rendering Geometries with given symbols or with renderer.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (!isInitialized() || (mapView != null && !mapView.mapReady))
			return;
		if (layerVisible && !graphics.isEmpty() && drawGraphics)
			cachedImage = null;

		super.onDraw(canvas);

		// draws the Graphics within this visible area with the points defined
		// by each geometry interpreted as screen coordinates.
		// Each geometry is translated and scaled to the extent of the GraphicsLayer
		// and inverted on y axis
		if (layerVisible && !graphics.isEmpty() && drawGraphics) {

			Matrix matrix = new Matrix();
			// CENTER keeps the aspect ratio and centers the extent. For extent 0..100 by 0..100 in
			// a 200x200 view the scale is 2, so map (0,100) maps to (0,200).
			matrix.setRectToRect(toRectF(getExtent()), new RectF(0, 0,
					viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);

			// Map y grows upward and screen y grows downward. With centerY at 100, the flip about
			// the center turns 200 into 0.
			matrix.postScale(1, -1, centerX, centerY);

			boolean hasRenderer = renderer!=null;
			float pts[] = new float[2];
			for (Graphic graphic : graphics) {
				if (graphic == null || graphic.getGeometry() == null || graphic.getGeometry().isEmpty())
					continue;

				Path path = toPath(graphic.getGeometry(), matrix);
				Symbol symbol = graphic.getSymbol();
				// The graphic's own symbol takes precedence over the renderer's.
				if (!path.isEmpty()) {
					if(symbol!=null)
						drawPathWithSymbol(canvas, path, symbol);
					else if(hasRenderer){
						symbol = renderer.getSymbol(graphic);
						if(symbol!=null)
							drawPathWithSymbol(canvas, path, symbol);
					}
				}
				// A point's path holds only a moveTo, so Path.isEmpty() is true and the branch
				// above skips it. Points are drawn here instead.
				if (graphic.getGeometry() instanceof com.esri.core.geometry.Point) {
					if(symbol == null && hasRenderer)
						symbol = renderer.getSymbol(graphic);
					if(symbol!=null){
						com.esri.core.geometry.Point pt = (com.esri.core.geometry.Point) graphic
							.getGeometry();
						matrix.mapPoints(pts, new float[]{(float)pt.getX(),(float)pt.getY()});
						// Marker and text offsets are added in screen pixels after mapping.
						if(symbol instanceof MarkerSymbol){
							((MarkerSymbol)symbol).drawAt(pts[0]+((MarkerSymbol)symbol).getOffsetX(), pts[1]+((MarkerSymbol)symbol).getOffsetY(), canvas);
						}
						else if(symbol instanceof TextSymbol){
							TextSymbol textSymbol = (TextSymbol)symbol;
							if(textSymbol.getText() != null && textSymbol.getText().trim().length()>0){
								canvas.drawText(textSymbol.getText(), pts[0]+textSymbol.getOffsetX(), pts[1]+textSymbol.getOffsetY(),textSymbol.toPaint(new Paint()));
							}
						}
					}
				}

			}

		}
	}

	private void drawPathWithSymbol(Canvas canvas, Path path, Symbol symbol){
		// The two checks are independent, so a symbol of both kinds is filled and then outlined.
		// The outline paint is forced to STROKE so the outline is not filled.
		if (symbol instanceof PaintSymbol) {
			canvas.drawPath(path, ((PaintSymbol) symbol)
					.toPaint(new Paint()));
		}

		if (symbol instanceof FillSymbol) {
			LineSymbol outlineSymbol = ((FillSymbol)symbol).getOutline();
			if(outlineSymbol != null){
				Paint outlinePaint = outlineSymbol.toPaint(new Paint());
				outlinePaint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path, outlinePaint);
			}
		}
	}

	/**
	 * Converts a length in screen pixels to a length in map units.
	 * @param length in screen pixels.
	 * @return the length in map units
	 */
	public float toMapUnit(double length){
		// At a resolution of 2.5 map units per pixel, 10 px becomes 25 map units.
		return (float)(getResolution()*length);
	}

	public Renderer<Graphic> getRenderer() {
		return renderer;
	}

	public void setRenderer(Renderer<Graphic> renderer) {
		this.renderer = renderer;
	}

	private static final Path toPath(Geometry geometry, Matrix matrix) {
		Path path = new Path();
		Point pt = null;
		float pts[] = new float[2];
		if (geometry instanceof Polygon) {
			PathHelper.appendMultiPath(path, (Polygon) geometry,
					matrix);
			// close() joins the last contour back to its start.
			path.close();
		} else if (geometry instanceof Polyline) {
			PathHelper.appendMultiPath(path, (Polyline) geometry,
					matrix);
		} else if (geometry instanceof com.esri.core.geometry.Point) {
			pt = (com.esri.core.geometry.Point) geometry;

			pts[0] = (float) pt.getX();
			pts[1] = (float) pt.getY();
			matrix.mapPoints(pts);
			path.moveTo(pts[0], pts[1]);
		} else if (geometry instanceof Envelope) {
			path.addRect(toNormalizedRectF((Envelope)geometry, matrix), Path.Direction.CW);
		}

		return path;
	}

	/**
	 * Add the Graphic object to the GraphicsLayer
	 * @param graphic the graphic to be added.
	 * */
	public void addGraphic(Graphic graphic) {
		// The queue rejects null, so adding null throws NullPointerException.
		graphics.add(graphic);
	}

	/**
	 * Adds a collection of Graphic object to the GraphicsLayer
	 * @param graphics
	 * */
	public void addGraphics(Collection<Graphic> graphics) {
		this.graphics.addAll(graphics);
	}

	/**
	 * Adds an array of Graphic object to the GraphicsLayer
	 * @param graphics
	 * */
	public void addGraphics(Graphic[] graphics) {
		// A null array is ignored, but a null element throws NullPointerException.
		if (graphics != null)
			for (Graphic g : graphics)
				this.graphics.add(g);
	}

	/**
	 * Removes a Graphic from the layer.
	 * @param graphic
	 * */
	public void removeGraphic(Graphic graphic) {
		graphics.remove(graphic);
	}

	/**
	 * Removes a collection of Graphic object from the layer.
	 * @param graphics
	 * */
	public void removeGraphics(Collection<Graphic> graphics) {
		this.graphics.removeAll(graphics);
	}

	/**
	 * Removes all graphics from the layer.
	 * */
	public void clear() {
		graphics.clear();
	}

	/**
	 * Do all the given graphics belong to this graphic layer.
	 * @param graphics
	 * @return true if all these graphics have already been added to this layer
	 * */
	public boolean contains(Collection<Graphic> graphics) {
		return this.graphics.containsAll(graphics);
	}

	/**
	 * Does the graphic belongs to this graphic layer.
	 * @param graphic
	 * @return true if this graphic has already been added to this layer
	 * */
	public boolean contains(Graphic graphic) {
		return this.graphics.contains(graphic);
	}

	/**
	 * Returns an array of Graphic objects
	 * @return the Graphic object
	 * @see com.esri.core.map.Graphic
	 * */
	public Graphic[] getGraphics() {
		// The array is a snapshot, and later adds or removes do not change it.
		return graphics.toArray(new Graphic[0]);
	}

	@Override
	void preUpdateNow() {
		drawGraphics = true;
		cachedImage = null;
		setOffset(0, 0);
	}

	@Override
	void onPan(float sx, float sy) {
		if (!isInitialized())
			return;
		// An offset is begun only when no cached image exists.
		if (cachedImage == null)
			beginOffset(0, 0);
		// Graphics are not drawn while panning.
		drawGraphics = false; // not to draw graphics while panning
		model.pan(sx, sy);
		updateExtent(model.getExtent(), model.getResolution(), viewWidth, viewHeight);
		canvasOffsetX -= sx;
		canvasOffsetY -= sy;
	}

	/**
	 * Finds Graphics that are within a given offset from a given screen coordinates.
	 * @param x screen x coordinate
	 * @param y screen y coordinate
	 * @param screenTolerance the tolerance in screen pixel to the given point
	 * @return the found graphics
	 */
	public Graphic[] getGraphics(float x, float y, int screenTolerance) {
		return queryGraphics(x, y, screenTolerance, false);
	}

	Graphic[] queryGraphics(float x, float y, int screenTolerance,
			boolean firstOnly) {
		ArrayList<Graphic> foundGraphics = new ArrayList<Graphic>();
		for (Graphic graphic : graphics) {
			if (graphic == null || graphic.getGeometry() == null || graphic.getGeometry()
					.isEmpty())
				continue;
			// figure out how far the graphic is from the tap
			// convert from screen coords to map coords
			Point tapPoint = mapView.toMapPoint(x, y);
			// get the proximity to the nearest place on this graphic
			Proximity2DResult result2d = GeometryEngine
					.getNearestCoordinate(graphic.getGeometry(), tapPoint, true);
			if (!result2d.isEmpty())
				// the tolerance is converted from pixels to map units
				if (result2d.getDistance() <= (screenTolerance * mapView.getResolution())) {
					foundGraphics.add(graphic);
					if (firstOnly)
						break;
				}
		}
		// When nothing is found the result is an empty array, never null.
		return foundGraphics.toArray(new Graphic[0]);
	}

}
