// Stand-in for the mapping SDK's callback interface, which can't be had here: written from its callers.
package com.esri.core.map;

/**
 * Receives the result of an asynchronous request, or its error.
 */
public interface CallbackListener<T> {

	public void onCallback(T result);

	public void onError(Throwable e);
}
