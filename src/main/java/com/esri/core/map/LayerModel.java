package com.esri.core.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.io.Serializable;

public abstract class LayerModel implements Serializable {
	private static final long serialVersionUID = 1L;
	// setExtent variables
	Envelope extent;
	Point center;
	
	int screenHalfWidth = 200;
	int screenHalfHeight = 200;
	int screenWidth = 400;
	int screenHeight = 400;
	double resolution = Double.NaN;
	SpatialReference spatialReference;
	
	/**
	 * default spatial reference of layer data
	 */
	final SpatialReference defaultSpatialReference;
	Envelope fullExtent;

	/**
	 * Default Constructor
	 */
	public  LayerModel() {
			defaultSpatialReference = null;
			fullExtent = null;
	}


	/**
	 * Basic Constructor of the LayerModel class.
	 * 
	 * @param defaultSR
	 *            The default spatial reference of the layer data.
	 * @param defaultEnvelope
	 *            The full extent of the layer.
	 */
	public  LayerModel(SpatialReference defaultSR, Envelope defaultEnvelope) {
		defaultSpatialReference = defaultSR;
		this.setFullExtent(defaultEnvelope);
	}

	public void setExtent(Envelope newExtent, int width, int height,
			SpatialReference sr) {
		 // Resolution is map units per pixel. For example, an envelope 1000 units wide on 400 px
		 // gives 2.5. A null extent passes NaN, which keeps the current resolution.
		 setExtent(newExtent == null ? null : newExtent.getCenter(), newExtent == null ? Double.NaN : newExtent.getWidth()/width, width, height, sr);
	}

	public void setExtent(Point newCenterPoint, double newResolution, int width, int height,
			SpatialReference sr) {
		resolution = Double.isNaN(newResolution)? resolution : newResolution;
		setScreenSize(width, height);
		this.spatialReference = sr;
		// The height comes from the screen, not from the envelope. For example, 400 x 300 px at
		// 2.5 gives 1000 x 750 units.
		extent = new Envelope(newCenterPoint, width * resolution, height * resolution);
		center = extent.getCenter();
	}
	
	/**
	 * Resizes the extent to a new screen size at the current resolution.
	 * 
	 * @param newWidth
	 * @param newHeight
	 */
	public void resize(int newWidth, int newHeight){
		//resize envelope to new screen size
		double width = newWidth * resolution;
		double height = newHeight * resolution;
		// Keeps the upper-left corner (xmin, ymax) fixed and grows or shrinks the extent to the
		// right and downward.
		extent.setXMax(width + extent.getXMin());
		extent.setYMin(extent.getYMax() - height);
		center = extent.getCenter();
		
		setScreenSize(newWidth, newHeight);
	}
	
	public void centerAt(Point pt){
		extent.centerAt(pt);
		center = extent.getCenter();
	}
	
	/**
	 * get a copy of the extent of map
	 * @return copy of the extent, or null
	 */
	public Envelope getExtent() {
		// A copy, so callers cannot move the model's extent. getCenter returns the stored point
		// itself.
		if (extent == null) {
			return null;
		}
		return new Envelope(extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax());
	}

	public Point getCenter() {
		return center;
	}

	/**
	 * This method is to pan the layer.
	 * 
	 * @param pdx
	 *            The number of pixel distance apart in X-dimension that the
	 *            source pixel is located from the destination pixel.
	 * @param pdy
	 *            The number of pixel distance apart in Y-dimension that the
	 *            source pixel is located from the destination pixel.
	 */
	public void pan(float pdx, float pdy) {
		// Screen y grows downward while map y grows upward, hence -pdy. For example, (10, 10) px
		// at resolution 2 moves the extent by (+20, -20).
		extent.offset(pdx * resolution, -pdy * resolution);
		center = extent.getCenter();
	}
	/**
	 * Moves the center by the pixel offset and scales the extent from the old
	 * to the new resolution.
	 * 
	 * @param pdx
	 * @param pdy
	 * @param oldResolution
	 * @param newResolution
	 */
	void applyZoom(float pdx, float pdy, double oldResolution,
			double newResolution) {
		if (pdx != 0.0f || pdy != 0.0f) // do auto-pan
		{
			// Keeps the map point under pixel offset (pdx, pdy) from the screen center fixed. For
			// example, offset 100 px while zooming from 2 to 1 moves the center x by +100 units,
			// so that point stays at x + 200.
			double factor = newResolution - oldResolution;
			center.setX(center.getX() - pdx * factor);
			center.setY(center.getY() + pdy * factor);
		}

		// A NaN or zero old resolution makes the extent NaN or infinite. The extent and center
		// must already be set.
		double scaleChange = newResolution / oldResolution;
		extent.centerAt(center, extent.getWidth() * scaleChange, extent.getHeight()
				* scaleChange);
		this.resolution = newResolution;
	}
	
	/**
	 * 
	 * @param pdx
	 * @param pdy
	 * @param targetResolution
	 * @return the resolution after zooming
	 */
	public double zoom(float pdx, float pdy, double targetResolution) {
		applyZoom(pdx, pdy, resolution, targetResolution);
		return resolution;
	}

	public SpatialReference getDefaultSpatialReference() {
		return defaultSpatialReference;
	}
	
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
	
	public void setScreenSize(int width, int height) {
		// Halves use integer division, so 401 gives 200.
		screenHalfWidth = width / 2;
		screenHalfHeight = height / 2;
		screenWidth = width;
		screenHeight = height;
	}
	
	public void setResolution(double res) {
		resolution = res;
		if (extent != null && !Double.isNaN(res)) {
			// Derives the screen size from the extent at the new resolution, truncated toward
			// zero.
			setScreenSize((int) (extent.getWidth()/ res), (int) (extent.getHeight()/ res));
		}
	}
	
	public double getResolution() {
		return resolution;
	}


	public void setFullExtent(Envelope fullExtent) {
		this.fullExtent = fullExtent;
		// Normalizes the caller's own envelope, not a copy.
		if (fullExtent != null)
			fullExtent.normalize();
	}


	public Envelope getFullExtent() {
		return fullExtent;
	}
}
