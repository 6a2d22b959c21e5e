package com.esri.android.map.event;

import java.io.Serializable;

/** 
 * Implement this interface to receive single tap events on the MapView.
 * 
 * <p>
 * A single tap indicates that you have placed a pointer on the screen and
 * released it again. Use {@link OnLongPressListener} to receive long press
 * events.
 * 
 * @see OnLongPressListener OnLongPressListener
 */
public interface OnSingleTapListener extends Serializable {

  /** 
   * Called when pointer is released from MapView after a single tap.
   * @param x The screen X coordinate of the location of the single tap
   * @param y The screen Y coordinate of the location of the single tap
   */
  public void onSingleTap(float x, float y);
}
