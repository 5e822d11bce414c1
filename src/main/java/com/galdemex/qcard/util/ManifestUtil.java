/*
 * Reads values from the app's own manifest through the PackageManager: the installed version name
 * and entries of the application meta-data bundle. The typed getters each look up one fixed
 * meta-data key and cast the result. The four combined getters at the end read the boolean under
 * DEVELOP_ENVI to choose between a develop and a release value. Every call queries the
 * PackageManager again, so nothing is cached, and all of them depend on
 * QCardApplication.getAppContext() returning a usable context.
 */
package com.galdemex.qcard.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galdemex.qcard.app.QCardApplication;

public class ManifestUtil {
	private static final String TAG = "ManifestUtil";
	private static final String DEVELOP_ENVI ="DEVELOP_ENVI";
	private static final String RELEASE_URL ="RELEASE_URL" ;
	private static final String DEVELOP_URL="DEVELOP_URL";
	private static final String DEVELOP_WEB_URL="DEVELOP_WEB_URL";
	private static final String RELEASE_WEB_URL="RELEASE_WEB_URL";
	private static final String DEVELOP_PASSPORD_HELP_URL="DEVELOP_PASSPORD_HELP_URL";
	private static final String RELEASE_PASSPORD_HELP_URL="RELEASE_PASSPORD_HELP_URL";
	private static final String DEVELOP_PASSPORD_URL="DEVELOP_PASSPORD_URL";
	private static final String RELEASE_PASSPORD_URL="RELEASE_PASSPORD_URL";
	private static final String CHANNEL_KEY ="UMENG_CHANNEL";
	/**
	 * Looks up the PackageInfo for this app's own package name and returns its versionName.
	 */
	public static String getVersionName(){
		String pName = QCardApplication.getAppContext().getPackageName();
		PackageInfo pinfo = null;
		try {
			pinfo = QCardApplication.getAppContext().getPackageManager()
					.getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			QLog.d("version","Commons.getVersionName找不到对应的程序包名");
		}
		return pinfo.versionName;
	}
	
	/**
	 * Concatenating with "" turns the meta-data value into its string form, so a missing key
	 * yields the text "null" rather than a null reference.
	 */
	public static String getChannel(){
		return "" + getMetaDataValue(CHANNEL_KEY);
	}
	
	/**
	 * Fetches ApplicationInfo with GET_META_DATA so that its metaData bundle is filled, then
	 * returns the raw object stored under the key; callers cast it to the type they expect.
	 */
	public static Object getMetaDataValue(String key) {
		String pName = QCardApplication.getAppContext().getPackageName();
		ApplicationInfo appi = null;
		try {
			appi = QCardApplication.getAppContext().getPackageManager()
					.getApplicationInfo(pName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			QLog.d(TAG, "Commons.getMetaDataValue找不到对应的程序包名");
		}
		// An app whose manifest declares no meta-data entries has a null metaData bundle, which
		// gives null here instead of a lookup.
		return appi.metaData != null ? appi.metaData.get(key) : null;
	}	
	
	/**
	 * The cast expects the DEVELOP_ENVI entry to be declared in the manifest as a boolean value.
	 */
	public static boolean getDevelopFlag(){
		return (Boolean) getMetaDataValue(DEVELOP_ENVI);
	}
	
	public static String getDevelopUrl(){
		 return (String) getMetaDataValue(DEVELOP_URL);
	}
	
	public static String getReleaseUrl(){
		 return (String) getMetaDataValue(RELEASE_URL);
	}
	
	public static String getDevelopWebUrl(){
		return (String) getMetaDataValue(DEVELOP_WEB_URL);
	}
	
	public static String getDevelopPassportHelpWebUrl(){
		return (String) getMetaDataValue(DEVELOP_PASSPORD_HELP_URL);
	}
	
	public static String getReleaseWebUrl(){
		return (String) getMetaDataValue(RELEASE_WEB_URL);
	}
	
	public static String getReleasePassportHelpWebUrl(){
		return (String) getMetaDataValue(RELEASE_PASSPORD_HELP_URL);
	}
	
	public static String getDevelopPassportUrl(){
		return (String) getMetaDataValue(DEVELOP_PASSPORD_URL);
	}
	
	public static String getReleasePassportUrl(){
		return (String) getMetaDataValue(RELEASE_PASSPORD_URL);
	}
	
	/**
	 * With DEVELOP_ENVI true this returns the DEVELOP_URL entry, otherwise the RELEASE_URL entry;
	 * the next three methods follow the same pattern for the web, help and passport addresses.
	 */
	public static String getApiUrl() {
		return getDevelopFlag() ? getDevelopUrl() : getReleaseUrl();
	}
	
	public static String getWebUrl() {
		return getDevelopFlag() ? getDevelopWebUrl() : getReleaseWebUrl();
	}
	
	public static String getWebHelpUrl() {
		return getDevelopFlag() ? getDevelopPassportHelpWebUrl() : getReleasePassportHelpWebUrl();
	}
	
	public static String getPassportUrl() {
		return getDevelopFlag() ? getDevelopPassportUrl() : getReleasePassportUrl();
	}
}
