/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): the popup's negative button, its third button.
 */
package unnamed;

import com.igexin.sdk.GexinSdkActivity;

public class NegativeButtonListener extends PopupButtonListener {
	public NegativeButtonListener(GexinSdkActivity activity, PopupBean popupBean) {
		super(activity, popupBean, 2);
	}
}
