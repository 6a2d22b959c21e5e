// Stand-in for the mapping SDK's task listener, which can't be had here: written from its callers.
package com.esri.core.tasks;

/**
 * Receives the end of a task: a status (1 means success) with the result, or an error.
 */
public interface TaskListener<V> {

	public void onCompletion(short status, V result);

	public void onError(Throwable e);
}
