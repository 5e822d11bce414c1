/*
 * Stand-in for the Umeng feedback SDK's feedback screen, which cannot be had here (nor its
 * server): a plain, empty screen that Back closes.
 */
package com.umeng.fb.ui;

import android.app.Activity;

public class SendFeedback extends Activity {
}
