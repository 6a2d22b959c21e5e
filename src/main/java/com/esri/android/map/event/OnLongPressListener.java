package com.esri.android.map.event;

import java.io.Serializable;

/** 
 * Implement this interface to receive long press events on the MapView.
 */
public interface OnLongPressListener extends Serializable {
  /** 
   * Called when pointer is long pressed on the MapView
   * @param x The screen X coordinate of the location of the long press
   * @param y The screen Y coordinate of the location of the long press
   */
  public void onLongPress(float x, float y);
}
