/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): a popup message (extra "popupBean" of GexinSdkActivity).
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PopupBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String title;
	private final String content;
	private final ArrayList<PopupButton> buttons;

	public PopupBean(String title, String content, List<PopupButton> buttons) {
		this.title = title;
		this.content = content;
		this.buttons = new ArrayList<PopupButton>(buttons);
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/** Up to three: positive, neutral, negative. */
	public List<PopupButton> getButtons() {
		return buttons;
	}
}
