/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): the app's files folder, as GexinSdkActivity sets it.
 */
package unnamed;

import java.io.File;

public class SdkPaths {
	public static File filesDir;
}
