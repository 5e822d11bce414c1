/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): Back on a popup closes it and its screen, which then
 * reports the popup's default action.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.igexin.sdk.GexinSdkActivity;

public class PopupKeyListener implements DialogInterface.OnKeyListener {
	private final GexinSdkActivity activity;

	public PopupKeyListener(GexinSdkActivity activity) {
		this.activity = activity;
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_UP) {
			dialog.dismiss();
			activity.finish();
		}
		return true;
	}
}
