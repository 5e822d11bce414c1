/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): the screen size popups are scaled to, and the folder
 * of popup images (set by MessageManager.initialize).
 */
package unnamed;

public class SdkConfig {
	public static int screenHeight;
	public static int screenWidth;
	public static String imageDir;
}
