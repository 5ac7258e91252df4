/*
 * Callback receiving a command's boolean result, plus the ReturnInfo it inherits from
 * BaseCallback.
 */
package de.sydevia.smartdrive.task.util;

public abstract class BooleanAsyncCallback extends BaseCallback {
	public abstract void onSuccess(Boolean result);
}
