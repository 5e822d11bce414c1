/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): a button of a popup message, with its label and the
 * id of the action it reports.
 */
package unnamed;

import java.io.Serializable;

public class PopupButton implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String text;
	private final String doActionId;

	public PopupButton(String text, String doActionId) {
		this.text = text;
		this.doActionId = doActionId;
	}

	public String getText() {
		return text;
	}

	/** A number, as text. */
	public String getDoActionId() {
		return doActionId;
	}
}
