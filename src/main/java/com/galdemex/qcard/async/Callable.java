/*
 * Work that AsyncUtil runs in the background; anything it throws is caught and shown as a toast.
 */
package com.galdemex.qcard.async;

public interface Callable<T> {
	public T call() throws Exception;
}
