/*
 * Wraps the private "setting" SharedPreferences file with typed getters and setters for the
 * first-run and privacy flags, the chosen city, cached city, category and system version strings,
 * the downloaded APK path, the push client id and its status, and a device id. Apart from the
 * Context, no state is held: each method reopens the file by name, and each write calls commit,
 * which writes synchronously. String getters default to an empty string, and getCity turns an
 * empty id or name into null.
 */
package com.galdemex.qcard.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.Version;

public class Preference {

	/**
	 * Used only to open the preference file, and kept for the lifetime of this wrapper.
	 */
	private Context mContext;
	private static Preference instance = null;

	/**
	 * Keys inside the "setting" file; renaming one makes values saved under the old key
	 * unreachable.
	 */
	private final String CITY_VERSION = "city_version";
	private final String SYSTEM_MIN_VERSION = "system_min_version";
	private final String SYSTEM_MAX_VERSION = "system_max_version";
	private final String CATEGORY_VERSION = "category_version";
	private final String IS_FIRST = "is_first";
	private final String CITY_ID = "city_id";
	private final String CITY_NAME = "city_name";
	private final String CITY_UPDATE = "city_update";
	private final String IS_SHOW_PRIVACY = "show_privacy";
	private final String DOWNLOAD_APK_FILE = "download_apk_file";
	private final String CLIENT_ID = "push_client_id";
	private final String CLIENT_ID_STATUS = "push_client_id_status";
	private final String DEVICEID = "deviceId";

	public Preference(Context context) {
		mContext = context;
	}

	/**
	 * Defaults to true, so a fresh install reports a first run until setFirst(false) has been
	 * stored.
	 */
	public boolean isFirst() {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		return prefs.getBoolean(IS_FIRST, true);
	}

	public void setFirst(boolean isFirst) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putBoolean(IS_FIRST, isFirst).commit();
	}

	public void setCityId(String id) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putString(CITY_ID, id).commit();
	}

	public void setCityName(String name) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putString(CITY_NAME, name).commit();
	}

	/**
	 * Stores the two keys that getCity reads back, each in its own commit; a null city throws
	 * NullPointerException.
	 */
	public void setCity(City city) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putString(CITY_NAME, city.getName()).commit();
		prefs.edit().putString(CITY_ID, city.getId()).commit();
	}

	public void setCityUpdate(boolean isUpdate) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putBoolean(CITY_UPDATE, isUpdate).commit();
	}

	/**
	 * Defaults to false when it has never been set.
	 */
	public boolean getCityUpdate() {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		return prefs.getBoolean(CITY_UPDATE, false);
	}

	/**
	 * Returns null unless both the id and the name are non-empty; for example, a stored id "12"
	 * with no name gives null. Otherwise it builds a fresh City from the two strings.
	 */
	public City getCity() {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		String id = prefs.getString(CITY_ID, "");
		String name = prefs.getString(CITY_NAME, "");
		if (id.equals("") || name.equals("")) {
			return null;
		}

		return new City(id, name);
	}

	public void saveCityVersion(String version) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putString(CITY_VERSION, version).commit();
	}

	public String getCityVersion() {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		return prefs.getString(CITY_VERSION, "");
	}

	/**
	 * Reports true until a false value has been stored with setPrivacy.
	 */
	public boolean isShowPrivacy() {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		return prefs.getBoolean(IS_SHOW_PRIVACY, true);
	}

	public void setPrivacy(boolean privacy) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putBoolean(IS_SHOW_PRIVACY, privacy).commit();
	}

	public void saveCategoryVersion(String version) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putString(CATEGORY_VERSION, version).commit();
	}

	public String getCategoryVersion() {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		return prefs.getString(CATEGORY_VERSION, "");
	}

	/**
	 * Both keys share one editor and one commit, so min and max are written together.
	 */
	public void saveSystemVersion(String minVersion, String maxVersion) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putString(SYSTEM_MAX_VERSION, maxVersion)
				.putString(SYSTEM_MIN_VERSION, minVersion).commit();
	}

	public String getSystemMinVersion() {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		return prefs.getString(SYSTEM_MIN_VERSION, "");
	}

	public String getSystemMaxVersion() {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		return prefs.getString(SYSTEM_MAX_VERSION, "");
	}

	/**
	 * Fans one parsed Version out to three separate commits. A null field is passed to putString,
	 * which removes that key, so its getter then returns an empty string.
	 */
	public void saveVersion(Version version) {
		saveSystemVersion(version.getMinVersion(), version.getMaxVersion());
		saveCategoryVersion(version.getCategory());
		saveCityVersion(version.getCity());
	}

	/**
	 * Empty string when no APK path has been stored.
	 */
	public String getDownloadApkFile() {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		return prefs.getString(DOWNLOAD_APK_FILE, "");
	}

	public void setDownloadApkFile(String apkFile) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putString(DOWNLOAD_APK_FILE, apkFile).commit();
	}

	public void saveClientId(String clientId) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putString(CLIENT_ID, clientId).commit();
	}

	/**
	 * Empty string when no client id has been stored.
	 */
	public String getClientId() {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		return prefs.getString(CLIENT_ID, "");
	}

	public void saveClientIdStatus(int status) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putInt(CLIENT_ID_STATUS, status).commit();
	}

	/**
	 * Defaults to 0 when no status has been saved.
	 */
	public int getClientIdStatus() {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		return prefs.getInt(CLIENT_ID_STATUS, 0);
	}

	public void saveDeviceId(String deviceId) {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putString(DEVICEID, deviceId).commit();
	}

	/**
	 * Empty string when no device id has been saved.
	 */
	public String getDeviceId() {
		SharedPreferences prefs = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		return prefs.getString(DEVICEID, "");
	}
}
