/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): decodes the Base64 image data a popup carries.
 */
package unnamed;

import android.util.Base64;

public class CharDecoder {
	/** flags are android.util.Base64 flags (0 = DEFAULT); bad input throws IllegalArgumentException. */
	public static byte[] decode(char[] data, int flags) {
		return Base64.decode(new String(data), flags);
	}
}
