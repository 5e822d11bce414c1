/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): the binder GexinMsgService hands out; it reads kept
 * messages through GexinMsgService.getIGexinMsg.
 */
package unnamed;

import com.igexin.sdk.aidl.GexinMsgService;

public class GexinMsgBinder extends GexinMsgInterface {
	private final GexinMsgService service;

	public GexinMsgBinder(GexinMsgService service) {
		this.service = service;
	}

	@Override
	public byte[] getIGexinMsg(String cdid, String cmsgid) {
		return GexinMsgService.getIGexinMsg(cdid, cmsgid, service);
	}
}
