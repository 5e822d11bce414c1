/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): a pushed message as the SDK keeps it in memory
 * (GexinMsgService.pushMessageMap). The app only hands it on, so it has no members.
 */
package unnamed;

public class PushMessage {
}
