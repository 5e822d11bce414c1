/*
 * Stand-in for the Umeng feedback SDK, which cannot be had here: how a developer's reply to
 * feedback is announced.
 */
package com.umeng.fb;

public enum NotificationType {
	/**
	 * The real enum also has NotificationBar.
	 */
	AlertDialog
}
