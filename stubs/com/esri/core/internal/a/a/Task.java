// Part of the stand-ins for the mapping SDK's feature service tasks, which can't be had here: the
// common run-and-report step of the edit and attachment tasks.
package com.esri.core.internal.a.a;

import com.esri.core.tasks.TaskListener;

import java.util.concurrent.Callable;

/**
 * Runs a request on an executor and reports to its listener: status 1 with the result, or the
 * error.
 */
abstract class Task<V> implements Callable<V> {
	private final TaskListener<V> listener;

	Task(TaskListener<V> listener) {
		this.listener = listener;
	}

	abstract V run() throws Exception;

	@Override
	public V call() {
		V result;
		try {
			result = run();
		} catch (Throwable e) {
			listener.onError(e);
			return null;
		}
		listener.onCompletion((short) 1, result);
		return result;
	}
}
