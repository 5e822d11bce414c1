/*
 * Receives a result from AsyncUtil on the UI thread after the work passed AsyncUtil's checks.
 */
package com.galdemex.qcard.async;

public interface Callback<T> {
	public void onCallback(T pCallbackValue);
}
