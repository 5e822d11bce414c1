/*
 * Static helpers used across the app: lenient parsing that falls back to zero or false, checks for
 * nicknames, emails, mobile numbers and passwords, display strings for prize levels, prices and
 * order statuses, version checks against a server range, Android intents and unit conversion, and
 * a login signature. getLoginSign takes its device id from saveDeviceId when the application has
 * none, builds a key through as and ac, and hands both to encrypt, which AES-encrypts and
 * Base64-encodes. saveDeviceId stores whatever id it finds in Preference, so later calls get the
 * same value.
 */
package com.galdemex.qcard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.WeiboParam;
import com.galdemex.qcard.preference.Preference;

import java.io.File;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CommUtil {
	/**
	 * Null or non-numeric input returns 0, so callers cannot tell a real "0" from a parse failure.
	 */
	public static int parseInt(String numStr) {
		int num = 0;
		try {
			num = Integer.parseInt(numStr);
		} catch (NumberFormatException ex) {
			num = 0;
		}
		return num;
	}
	
	/**
	 * Values 1 to 9 map to the matching Chinese prize-level label; any other value gives an empty
	 * string.
	 */
	public static String getLevel(int level){
		return level ==1?"一等奖":
			level==2?"二等奖":
				level==3?"三等奖":
					level==4?"四等奖":
						level==5?"五等奖":
							level==6?"六等奖":
								level==7?"七等奖":
									level==8?"八等奖":
										level==9?"九等奖":"";
	}
	
	/**
	 * The amount is taken in fen, hundredths of a yuan: 1205 gives yuan 12 and fen 5, and the
	 * padding branch yields "￥12.05". The int casts drop fractional fen.
	 */
	public static String getPrice(float point){
		int yuan = (int) (point / 100);
		int fen = (int) (point % 100);
		
		if(fen<10){
			return "￥"+yuan+".0" + fen;
		}else {
			return "￥"+yuan+"." + fen;
		}
	}

	/**
	 * True only when external storage is mounted read-write; read-only media report a different
	 * state.
	 */
	public static boolean checkSDCard(){
		String status = Environment.getExternalStorageState();
		return status.equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Same fallback as parseInt: null or unparseable input gives 0.
	 */
	public static long parseLong(String numStr) {
		long num = 0;
		try {
			num = Long.parseLong(numStr);
		} catch (NumberFormatException ex) {
			num = 0;
		}
		return num;
	}

	/**
	 * Accepts y, yes or true in any letter case; null and every other string give false.
	 */
	public static  boolean parseBoolean(String str){
		boolean value = false;
		try {
			if(str == null){
				value = false;
			}else if (str.equalsIgnoreCase("y") || str.equalsIgnoreCase("yes")
					|| str.equalsIgnoreCase("true")) {
				value = true;
			}else {
				value = false;
			}
		} catch (NumberFormatException ex) {
			value = false;
		}
		return value;
	}
	
	public static boolean isNick(String nick){
		if (nick == null)
			return false;
		if (nick.length() > 20)
			return false;
		int chinese = 0;
		int len = nick.length();
		for (int i = 0; i < len; i++) {
			// Chars from 0x4E00 to 0x9FBB count as Chinese; every other char counts toward
			// english.
			if (nick.charAt(i) >= 0x4E00 && nick.charAt(i) <= 0x9FBB) {
				chinese++;
			}
		}
		int english = len - chinese;
		// Chinese chars weigh double through chinese + len, so the weighted length must be 3 to
		// 20. For example, "张三" gives chinese 2, len 2 and weight 4, so it passes; "abc" fails the
		// four-char minimum for names with no Chinese.
		if ((chinese == 0 && english < 4) || (chinese == 1 && english == 0)
				|| (chinese + len > 20 || chinese + len < 3))
			return false;
		return true;
	}
	
	public static boolean isEmail(String email) {
		boolean valid = true;
		// The pattern is anchored with ^ and $, so find() succeeds only when the whole string
		// matches.
		final String regex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		final Pattern pattern = Pattern.compile(regex);
		final Matcher mat = pattern.matcher(email);
		if (!mat.find()) {
			valid = false;
		}
		return valid;
	}

	/**
	 * matches() must cover the whole input, so this requires exactly 11 digits starting with 13,
	 * 15 or 18.
	 */
	public static boolean isMobile(String mobile) {
		Pattern pattern = Pattern.compile("1[358]\\d{9}");
		Matcher matcher = pattern.matcher(mobile);
		return matcher.matches();
	}
	
	public static boolean isPassword(String password) {
		// Only the length is checked: 6 to 16 chars inclusive. Null is rejected.
		if(password == null || password.length() < 6 || password.length()>16){
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * Emits a JSON array with one {field_name, val} object per entry, in the map's iteration
	 * order.
	 */
	public static String map2Json(Map<String, String> map){
		StringBuilder json = new StringBuilder("[");
		Set<Entry<String, String>> entrySet = map.entrySet();
		for (Entry<String, String> entry : entrySet) {
			String jsonitem = "{\"field_name\":\""+entry.getKey()+"\", \"val\":\""+entry.getValue()+"\"},";
			json.append(jsonitem);
		}
		// Removes the comma after the last object. An empty map adds no comma, so the result is
		// "[]".
		int index = json.lastIndexOf(",");
		if(index != -1)
			json.deleteCharAt(index);
		json.append("]");
		return json.toString();
	}
	
	/**
	 * Groups server status codes into labels: 10–50 pending review, 55 and 60 in delivery, 70
	 * delivered, 80 and 90 cancelled, anything else still processing.
	 */
	public static String getOrderStatusName(int status){
		String statusName = "";
		switch (status) {
		case 10:
		case 20:
		case 30:
		case 40:
		case 50:
			statusName = "待审核";
			break;
		case 55:
		case 60:
			statusName = "配送中";
			break;
		case 70:
			statusName = "配送成功";
			break;
		case 80:
		case 90:
			statusName = "订单已取消";
			break;
		default:
			statusName = "系统正在处理中";
			break;
		}
		return statusName;
	}
	
	/**
	 * True for exactly the codes that getOrderStatusName labels explicitly. This separates a real
	 * status from that method's default label.
	 */
	public static boolean isOrderStatus(int status){
		boolean known = true;
		switch (status) {
		case 10:
		case 20:
		case 30:
		case 40:
		case 50:
		case 55:
		case 60:
		case 70:
		case 80:
		case 90:
			known = true;
			break;
		default:
			known = false;
			break;
		}
		return known;
	}
	
	/**
	 * Builds a JSON object of username, password, device id and the current millisecond time,
	 * encrypts it with a key built from the int array, and returns the Base64 text, or null if
	 * encryption throws.
	 */
	public static String getLoginSign(String username, String password){
		String timestamp = System.currentTimeMillis() + "";
		String deviceId = QCardApplication.getInstance().getPhoneDeviceId();
		// An empty id or "0" counts as missing, the same test saveDeviceId uses before it looks up
		// and stores a new id.
		if(deviceId == null || deviceId.equals("") || deviceId.equals("0")){
			deviceId = CommUtil.saveDeviceId();
		}
		String paramjson = "{\"username\":\""+username+"\",\"password\":\""+password+"\",\"device\":\""+deviceId+"\",\"date\":\""+timestamp+"\"}";
		
		try {
			// key placeholder: each code holds two key chars, low byte first
			int[] ciphertext = {0, 0, 0, 0, 0, 0, 0};
			String key = new String();
			int high = 0;
			int low = 0;
			String lowstring = "";
			String highstring = "";
			for (int i = 0; i < ciphertext.length; i++) {
				// For example, 16706 gives high 65 and low 66, which are appended as "BA".
				high = ciphertext[i]/256;
				low = ciphertext[i]%256;
				// as parses the decimal string back to an int and casts it to a char, so this
				// round trip only turns each byte into its char.
				lowstring = as(low+"");
				highstring = as(high+"");
				key = key+lowstring+highstring;
			}
			String sign = encrypt(key, paramjson);
			return sign;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 把数字转成字符
	 */
	public static String as(String numericString){
		 StringBuffer buf = new StringBuffer();
		 // Integer.parseInt throws NumberFormatException on non-numeric input; unlike parseInt
		 // above, there is no fallback here.
		 buf.append(ac(Integer.parseInt(numericString)));
		 return buf.toString();
	}

	/**
	 * 把字符码转成字符
	 */
	public static char ac(int currentInteger) {
		// The cast keeps only the low 16 bits, so values above 65535 wrap.
		return (char)currentInteger;
	}
	
	/**
	 * The key is the seed's UTF-8 bytes cut or zero-padded to exactly 16, giving AES-128. A longer
	 * seed loses its tail; a shorter one gets trailing zero bytes.
	 */
	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] rawKey = seed.getBytes("utf-8");
		byte[] rawKeyLen16 = new byte[16];
		System.arraycopy(rawKey, 0, rawKeyLen16, 0, Math.min(rawKey.length, 16));
		byte[] result = encrypt(rawKeyLen16, cleartext.getBytes("utf-8"));
		return Base64Util.encodeToString(result);
	}

	/**
	 * Output length is the input rounded up to the next multiple of 16, with a full padding block
	 * when the input is already aligned. No IV is used, so the same key and text always give the
	 * same output.
	 */
	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}
	
	/**
	 * Expects exactly three &-separated key=value pairs in a fixed order: token, token secret,
	 * user id. Only positions are checked, not key names. Any other pair count returns null. A
	 * pair that does not split into exactly two parts leaves that field of the getInstance()
	 * object unchanged.
	 */
	public static WeiboParam parseWeiboAsscessToken(String accessToken){
		WeiboParam instance = null;
		if(accessToken != null){
			String[] results = accessToken.split("&");
			if(results != null && results.length == 3){
				instance = WeiboParam.getInstance();
				String[] params = results[0].split("=");
				if(params != null && params.length == 2){
					instance.oauthToken = params[1];
				}
				
				params = results[1].split("=");
				if(params != null && params.length == 2){
					instance.oauthTokenSecret = params[1];
				}
				
				params = results[2].split("=");
				if(params != null && params.length == 2){
					instance.userId = params[1];
				}
			}
		}
		return instance;
	}
	
	/**
	 * Build.VERSION.SDK holds the API level as a string; a non-numeric value gives 0.
	 */
	public static int getSDKVersion(){
	    int sdkVersion = 0;
	    try {
	        sdkVersion = Integer.valueOf(Build.VERSION.SDK);
	    } catch (NumberFormatException e) {
	    	sdkVersion = 0;
	    }
	    return sdkVersion;
	}
	
	/**
	 * The empty smsto: URI opens messaging with no recipient and the body filled in. Nothing is
	 * caught here, so a missing handler throws ActivityNotFoundException to the caller.
	 */
	public static void sendSMS(Context context,String body) {
		Uri uri = Uri.parse("smsto:");
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", ""+body);
		context.startActivity(it);
	}
	
	/**
	 * Unlike sendSMS, a failed launch is caught and shown as a toast instead of reaching the
	 * caller.
	 */
	public static void sendEmail(Context context,String subject,String content) {
		try{
			Intent it = new Intent(Intent.ACTION_SEND);
			// An empty recipient array leaves the To field blank for the user to fill.
			it.putExtra(Intent.EXTRA_EMAIL, new String[]{});
			it.putExtra(Intent.EXTRA_SUBJECT, ""+subject);
			it.putExtra(Intent.EXTRA_TEXT, ""+content);
			it.setType("plain/text");
			context.startActivity(it);
		}catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.no_email_client_msg), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns force when the client is below the minimum, hint when it is at or above the minimum
	 * but below the maximum, and no-need at or above the maximum. For example, client 1.2 with min
	 * 1.0 and max 1.5 gives toMin > 0 and toMax < 0, so hint.
	 */
	public static int compareVersion(String ClientVer,String ServerVerMin,String ServerVerMax){
		// The three branches cover every case, so this default is always replaced.
		int resultCode = Constants.UPGRADE_FORCE;//0-no need 1-upgrade hint 2-force need
		int toMin = compareVersionParts(ClientVer, ServerVerMin);
		int toMax = compareVersionParts(ClientVer, ServerVerMax);
		if(toMin >= 0 && toMax < 0){
			resultCode = Constants.UPGRADE_HINT;
		}else if(toMin < 0){
			resultCode = Constants.UPGRADE_FORCE;
		}else if(toMax >= 0){
			resultCode = Constants.UPGRADE_NONEED;
		}
		return resultCode;
	}
	
	/**
	 * Compares two dotted versions part by part as numbers; a missing part counts as 0.
	 */
	private static int compareVersionParts(String a, String b){
		// split takes a regex, so the dot is escaped. Non-numeric parts go through parseInt and
		// count as 0. For example, "1.10" against "1.9" compares 10 with 9 and is positive, and
		// "2" equals "2.0".
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int diff = Integer.compare(i < pa.length ? parseInt(pa[i]) : 0, i < pb.length ? parseInt(pb[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}
	
	public static String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		/* get the extension of the file */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		/* according to the extension, set the MIME type */
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if(end.equals("apk")){
			type = "application/vnd.android.package-archive";
		}else{
			type = "*";
		}
		if(end.equals("apk")){
			
		}else{
			type += "/*";
		}
		return type;
	}
	
	/**
	 * Adding 0.5 before the int cast rounds positive values to nearest: 11 dip at density 1.5 is
	 * 16.5, which becomes 17.
	 */
	public static int dip2px(Context context, float dipValue) { 
         final float scale = context.getResources().getDisplayMetrics().density; 
         return (int) (dipValue * scale + 0.5f); 
    } 

    /**
     * The inverse of dip2px, with the same rounding: 17 px at density 1.5 is 11.33, which becomes
     * 11.
     */
    public static int px2dip(Context context, float pxValue) { 
         final float scale = context.getResources().getDisplayMetrics().density; 
         return (int) (pxValue / scale + 0.5f); 
    }
    
    /**
     * Looks up an id in this order: stored preference, telephony device id, subscriber id, Wi-Fi
     * MAC while Wi-Fi is on, then a random UUID. Each step treats null, empty or "0" as missing.
     * The result is saved, so even the UUID stays the same on later calls.
     */
    public static String saveDeviceId(){
    	Context context = QCardApplication.getAppContext();
		Preference preference = new Preference(context);
    	String deviceId = preference.getDeviceId();//Read deviceid from preference
		if(deviceId == null || deviceId.equals("") || deviceId.equals("0")){
			//Get deviceid from telephoneManager
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			if(deviceId == null || deviceId.equals("") || deviceId.equals("0")){
				deviceId = tm.getSubscriberId();
				if(deviceId == null || deviceId.equals("") || deviceId.equals("0")){
					//Get deviceid from wifi mac address			
					WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					// With Wi-Fi off, deviceId keeps the failed subscriber value and drops through
					// to the UUID.
					if(wifi.isWifiEnabled()){
						WifiInfo wifiInfo = wifi.getConnectionInfo();
						deviceId = wifiInfo.getMacAddress();
					}
					if(deviceId == null || deviceId.equals("") || deviceId.equals("0")){
						//Get deviceId from UUID
						deviceId = UUID.randomUUID().toString();
					}
				}
			}
			//Save deviceid to preference
			preference.saveDeviceId(deviceId);	
		}
		return deviceId;
    }
}
