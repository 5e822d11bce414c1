/*
 * Stand-in for the Baidu location SDK, which cannot be had here: the listener the SDK calls when
 * the device's position changes.
 */
package com.baidu.location;

public interface LocationChangedListener {
	void onLocationChanged();
}
