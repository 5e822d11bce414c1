/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): what a popup button does. It reports the button's
 * action (the broadcast GexinSdkActivity builds) instead of the default one the popup reports
 * when it closes otherwise, and closes the popup.
 */
package unnamed;

import android.content.DialogInterface;

import com.igexin.sdk.GexinSdkActivity;

abstract class PopupButtonListener implements DialogInterface.OnClickListener {
	private final GexinSdkActivity activity;
	private final PopupBean popupBean;
	private final int index;

	PopupButtonListener(GexinSdkActivity activity, PopupBean popupBean, int index) {
		this.activity = activity;
		this.popupBean = popupBean;
		this.index = index;
	}

	public void onClick(DialogInterface dialog, int which) {
		PopupButton button = popupBean.getButtons().get(index);
		GexinSdkActivity.setCanSendBroadcast(activity, false);
		activity.sendBroadcast(GexinSdkActivity.createIntent(activity,
				GexinSdkActivity.getGroupId(activity), GexinSdkActivity.getMsgId(activity),
				button.getDoActionId()));
		activity.finish();
	}
}
