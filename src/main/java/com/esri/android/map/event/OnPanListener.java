package com.esri.android.map.event;

import java.io.Serializable;

/**
 * This event listener is meant to receive event notification from MapView
 * when map pan actions are performed. 
 * 
 * <p>
 * The pre{Event} methods are called before the action and the post{Event}
 * methods after it, so that you have the ability to act before or after
 * the event occurs.
 * 
 * @see com.esri.android.map.MapView MapView
 * @see OnZoomListener OnZoomListener
 */
public interface OnPanListener extends Serializable {

  /**
   * Called before the map is panned while the pointer moves.
   * @param from_x The screen x coordinate where the drag began.
   * @param from_y The screen y coordinate where the drag began.
   * @param to_x The screen x coordinate of the pointer.
   * @param to_y The screen y coordinate of the pointer.
   */
  public void prePointerMove(float from_x, float from_y, float to_x, float to_y);

  /**
   * Called after the map is panned while the pointer moves.
   * @param from_x The screen x coordinate where the drag began.
   * @param from_y The screen y coordinate where the drag began.
   * @param to_x The screen x coordinate of the pointer.
   * @param to_y The screen y coordinate of the pointer.
   */
  public void postPointerMove(float from_x, float from_y, float to_x, float to_y);

  /**
   * Called before the pan ends with the pointer up.
   * @param from_x The screen x coordinate where the pan started.
   * @param from_y The screen y coordinate where the pan started.
   * @param to_x The screen x coordinate where the pointer was released.
   * @param to_y The screen y coordinate where the pointer was released.
   */
  public void prePointerUp(float from_x, float from_y, float to_x, float to_y);

  /**
   * Called after the pan ends with the pointer up.
   * @param from_x The screen x coordinate where the pan started.
   * @param from_y The screen y coordinate where the pan started.
   * @param to_x The screen x coordinate where the pointer was released.
   * @param to_y The screen y coordinate where the pointer was released.
   */
  public void postPointerUp(float from_x, float from_y, float to_x, float to_y);
}
