package com.esri.android.map.event;

import java.io.Serializable;

/**
 * This event listener is meant to receive event notification from MapView
 * when map pinch actions are performed. 
 *
 * <p>
 * The pre{Event} methods are called before the action and the post{Event}
 * methods after it.
 * 
 * @see com.esri.android.map.MapView MapView
 * @see OnZoomListener OnZoomListener
 */
public interface OnPinchListener extends Serializable {

  /**
   * Called before pointers are pressed down on a MapView.
   * @param point1_x The x-coordinate pixel location of the first pointer location.
   * @param point1_y The y-coordinate pixel location of the first pointer location.
   * @param point2_x The x-coordinate pixel location of the second pointer location.
   * @param point2_y The y-coordinate pixel location of the second pointer location.
   * @param zoomFactor The zoom factor of the pinch.
   */
  public void prePointersDown(float point1_x, float point1_y, float point2_x, float point2_y, double zoomFactor);
  
  /**
   * Called after pointers are pressed down on a MapView.
   * @param point1_x The x-coordinate pixel location of the first pointer location.
   * @param point1_y The y-coordinate pixel location of the first pointer location.
   * @param point2_x The x-coordinate pixel location of the second pointer location.
   * @param point2_y The y-coordinate pixel location of the second pointer location.
   * @param zoomFactor The zoom factor of the pinch.
   */
  public void postPointersDown(float point1_x, float point1_y, float point2_x, float point2_y, double zoomFactor);

  /**
   * Called before pointers are moved on a MapView.
   * @param point1_x The x-coordinate pixel location of the first pointer location.
   * @param point1_y The y-coordinate pixel location of the first pointer location.
   * @param point2_x The x-coordinate pixel location of the second pointer location.
   * @param point2_y The y-coordinate pixel location of the second pointer location.
   * @param zoomFactor The zoom factor of the pinch.
   */
  public void prePointersMove(float point1_x, float point1_y, float point2_x, float point2_y, double zoomFactor);

  /**
   * Called after pointers are moved on a MapView.
   * @param point1_x The x-coordinate pixel location of the first pointer location.
   * @param point1_y The y-coordinate pixel location of the first pointer location.
   * @param point2_x The x-coordinate pixel location of the second pointer location.
   * @param point2_y The y-coordinate pixel location of the second pointer location.
   * @param zoomFactor The zoom factor of the pinch.
   */
  public void postPointersMove(float point1_x, float point1_y, float point2_x, float point2_y, double zoomFactor);

  /**
   * Called before pointers are released from a MapView.
   * @param point1_x The x-coordinate pixel location of the first pointer location.
   * @param point1_y The y-coordinate pixel location of the first pointer location.
   * @param point2_x The x-coordinate pixel location of the second pointer location.
   * @param point2_y The y-coordinate pixel location of the second pointer location.
   * @param zoomFactor The zoom factor of the pinch.
   */
  public void prePointersUp(float point1_x, float point1_y, float point2_x, float point2_y, double zoomFactor);

  /**
   * Called after pointers are released from a MapView.
   * @param point1_x The x-coordinate pixel location of the first pointer location.
   * @param point1_y The y-coordinate pixel location of the first pointer location.
   * @param point2_x The x-coordinate pixel location of the second pointer location.
   * @param point2_y The y-coordinate pixel location of the second pointer location.
   * @param zoomFactor The zoom factor of the pinch.
   */
  public void postPointersUp(float point1_x, float point1_y, float point2_x, float point2_y, double zoomFactor);
}
