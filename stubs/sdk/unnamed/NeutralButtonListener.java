/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): the popup's neutral button, its second button.
 */
package unnamed;

import com.igexin.sdk.GexinSdkActivity;

public class NeutralButtonListener extends PopupButtonListener {
	public NeutralButtonListener(GexinSdkActivity activity, PopupBean popupBean) {
		super(activity, popupBean, 1);
	}
}
