/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): the interface of the binder GexinMsgService hands
 * out, which reads a kept message back.
 */
package unnamed;

import android.os.Binder;

public abstract class GexinMsgInterface extends Binder {
	public abstract byte[] getIGexinMsg(String cdid, String cmsgid);
}
