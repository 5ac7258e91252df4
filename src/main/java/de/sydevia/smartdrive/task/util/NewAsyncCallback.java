/*
 * Generic callback that reports either a typed result or a failure without any details.
 */
package de.sydevia.smartdrive.task.util;

public abstract class NewAsyncCallback<T> {

	public abstract void onSuccess(T result);
	public abstract void onFailure();
}
