package com.esri.android.map.event;

import java.io.Serializable;

/**
 * This event listener is meant to receive event notification from MapView
 * when map zoom actions are performed. 
 * 
 * <p>
 * preAction is called before the zoom and postAction after it, so that you
 * have the ability to act just before or just after the event occurs.
 * 
 * @see com.esri.android.map.MapView MapView
 * @see OnPanListener OnPanListener
 */
public interface OnZoomListener extends Serializable {

	/**
	 * Called before the zoom with the zoom point and factor.
	 */
	public abstract void preAction(float ptx, float pty, double factor);

	/**
	 * Called after the zoom with the same arguments as preAction.
	 */
	public abstract void postAction(float ptx, float pty, double factor);

}
