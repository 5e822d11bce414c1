/*
 * The Application subclass that starts the process. It records the channel, version and device id,
 * notes whether the version changed since the last run, creates the location client and starts
 * counting live MainActivity instances. After that it serves, through the static instance, as the
 * process-wide store of the signed-in session, the chosen and located city and the client fields
 * sent with requests. These fields live only in memory. doLogout clears the session, the stored
 * user table and the web cookies, then broadcasts a logout to MainActivity.
 */
package com.galdemex.qcard.app;

import java.util.UUID;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.baidu.location.LocationChangedListener;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.BasicUser;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.ui.MainActivity;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.ManifestUtil;

/**
 * Holds the session (user, token, passport ticket, login state, points), the chosen and located
 * city and the client data sent with every request.
 */
public class QCardApplication extends Application {
	private static final String APP_PREFS = "qcard_app";
	private static final String LAST_VERSION = "last_version";

	/**
	 * Set at the start of onCreate; null until then, so getInstance returns null and getAppContext
	 * throws NullPointerException before the application is created.
	 */
	private static QCardApplication instance;

	private BasicUser user;
	private String token;
	private String ticket;
	private boolean login = false;
	private boolean firstOpen = true;
	/**
	 * Reset to -1 on logout; any other value is a count the session has set.
	 */
	private int point = -1;

	private String cityId;
	private String cityName;
	private String gpsCityId;
	private String gpsCityName;

	private String deviceId;
	private String channel;
	private String clientNum;
	private String fromUrl;
	private boolean upgrade;
	// MainActivity instances created and not yet destroyed.
	private int mainActivities = 0;

	private LocationClient locationClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before anything else runs, so a getInstance or getAppContext call made during
		// the rest of onCreate already sees this object.
		instance = this;
		QCard.init();

		channel = ManifestUtil.getChannel();
		clientNum = ManifestUtil.getVersionName();
		try {
			// The id comes from CommUtil; a SecurityException falls back to a random UUID, which
			// is also stored through Preference.
			deviceId = CommUtil.saveDeviceId();
		} catch (SecurityException e) {
			// The phone's ids need a permission apps no longer get: keep a random id, as CommUtil
			// does when it finds none.
			deviceId = UUID.randomUUID().toString();
			new Preference(this).saveDeviceId(deviceId);
		}

		SharedPreferences prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		// On the first run nothing is stored under LAST_VERSION, so the comparison fails and
		// upgrade is true; after that it is true only when the version name changes.
		upgrade = !String.valueOf(clientNum).equals(prefs.getString(LAST_VERSION, null));
		// commit writes synchronously, so the current version is on disk before start-up goes on,
		// and the next run compares against it.
		prefs.edit().putString(LAST_VERSION, clientNum).commit();

		// Only created here; nothing is located until startBaiduLocation starts the client.
		locationClient = new LocationClient(this);

		// Lifecycle callbacks arrive on the main thread, so the counter is only ever changed from
		// that one thread.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (activity instanceof MainActivity) mainActivities++;
			}

			public void onActivityDestroyed(Activity activity) {
				if (activity instanceof MainActivity) mainActivities--;
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	public static QCardApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		// Valid only after onCreate has run.
		return instance.getApplicationContext();
	}

	public BasicUser getCurrentUser() {
		return user;
	}

	public void setUser(BasicUser user) {
		this.user = user;
	}

	public String getPhoneDeviceId() {
		return deviceId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public boolean isFirstOpen() {
		return firstOpen;
	}

	public void setFirstOpen(boolean firstOpen) {
		this.firstOpen = firstOpen;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getGpsCityId() {
		return gpsCityId;
	}

	public void setGpsCityId(String gpsCityId) {
		this.gpsCityId = gpsCityId;
	}

	public String getGpsCityName() {
		return gpsCityName;
	}

	public void setGpsCityName(String gpsCityName) {
		this.gpsCityName = gpsCityName;
	}

	public String getWebUrl() {
		return ManifestUtil.getWebUrl();
	}

	public String getWebHelpUrl() {
		return ManifestUtil.getWebHelpUrl();
	}

	public String getPassportUrl() {
		return ManifestUtil.getPassportUrl();
	}

	/** -1 while the points are not known. */
	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public String getChannel() {
		return channel;
	}

	public String getClientNum() {
		return clientNum;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getOsModel() {
		return Build.VERSION.RELEASE;
	}

	/** A link (fenzhongpaipai://...) the app was opened with, not yet handled. */
	public String getFromUrl() {
		return fromUrl;
	}

	public void setFromUrl(String fromUrl) {
		this.fromUrl = fromUrl;
	}

	/** True when this run's version differs from the last run's. */
	public boolean isUpgrade() {
		return upgrade;
	}

	/** True while a MainActivity exists. */
	public boolean isAppOpen() {
		// A count rather than a flag, so when a second MainActivity is destroyed the app does not
		// read as closed while the first still lives.
		return mainActivities > 0;
	}

	/** Ends the session here and tells MainActivity to go back home. */
	public void doLogout() {
		// Puts the in-memory session back to the values a fresh start has, points included.
		user = null;
		token = null;
		ticket = null;
		login = false;
		point = -1;
		firstOpen = true;
		// Also removes the stored rows of the user table, besides the fields above.
		QCardDBApi.getInstance(this).clearTable("user");
		clearCookie();
		// setPackage limits delivery to receivers in this app; the flag extra is 0.
		sendBroadcast(new Intent(MainActivity.ACTION_LOGOUT).setPackage(getPackageName())
				.putExtra("flag", 0));
	}

	public void clearCookie() {
		CookieManager cookieManager = CookieManager.getInstance();
		// With a null callback the removal is started without waiting for it to end; flush then
		// writes the cookie store to storage.
		cookieManager.removeAllCookies(null);
		cookieManager.flush();
	}

	public LocationClient getLocationClient() {
		return locationClient;
	}

	public void startBaiduLocation(LocationChangedListener changedListener,
			ReceiveListener receiveListener) {
		// The listeners are registered before start so they receive the first result.
		locationClient.registerLocationListener(changedListener);
		locationClient.registerReceiveListener(receiveListener);
		locationClient.start();
	}

	public void stopBaiduLocation() {
		// Stops locating; the client object is kept for a later startBaiduLocation.
		locationClient.stop();
	}
}
