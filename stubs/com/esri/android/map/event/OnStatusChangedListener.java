// Stand-in for the mapping SDK's status listener, which can't be had here: written from its callers.
package com.esri.android.map.event;

import android.view.View;

import java.io.Serializable;

/**
 * Implement this interface to learn when the MapView or a layer changes its status.
 */
public interface OnStatusChangedListener extends Serializable {

	/**
	 * The status values, passed between threads as their int code.
	 */
	public enum STATUS {
		/**
		 * Only two statuses here; the mapping SDK's STATUS also has others, such as
		 * INITIALIZATION_FAILED and LAYER_LOADED.
		 */
		CREATED(0), INITIALIZED(1);

		private final int value;

		STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * @return the status with the given code, or null for an unknown code.
		 */
		public static STATUS fromInt(int value) {
			for (STATUS s : values()) {
				if (s.value == value)
					return s;
			}
			return null;
		}
	}

	/**
	 * Called on the UI thread when the status of the source changes.
	 * 
	 * @param source
	 *            the MapView or layer whose status changed.
	 * @param status
	 *            the new status.
	 */
	public void onStatusChanged(View source, STATUS status);
}
