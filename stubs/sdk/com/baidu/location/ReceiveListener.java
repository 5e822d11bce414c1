/*
 * Stand-in for the Baidu location SDK, which cannot be had here: the listener that receives the
 * SDK's answer to LocationClient.getLocation(), as JSON text.
 */
package com.baidu.location;

public interface ReceiveListener {
	void onReceive(String strData);
}
