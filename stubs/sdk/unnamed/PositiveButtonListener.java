/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): the popup's positive button, its first button.
 */
package unnamed;

import com.igexin.sdk.GexinSdkActivity;

public class PositiveButtonListener extends PopupButtonListener {
	public PositiveButtonListener(GexinSdkActivity activity, PopupBean popupBean) {
		super(activity, popupBean, 0);
	}
}
