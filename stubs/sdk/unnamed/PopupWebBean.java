/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): a web message (extra "popupWebBean" of
 * GexinSdkActivity); with a custom URL it replaces the extra "url".
 */
package unnamed;

import java.io.Serializable;

public class PopupWebBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String url;
	private final boolean useCustomUrl;

	public PopupWebBean(String url, boolean useCustomUrl) {
		this.url = url;
		this.useCustomUrl = useCustomUrl;
	}

	public String getUrl() {
		return url;
	}

	public boolean isUseCustomUrl() {
		return useCustomUrl;
	}
}
