/*
 * Runs unbound background work for the app, chosen by the int extra "flag" on each start command.
 * Flag 1 locates the device. Flag 2 starts ticket polling, fetches user info and messages, and
 * registers the push client id. Flag 3 stops ticket polling, flag 4 handles an upgrade, and flag 5
 * shows a delayed sign-in dialog. Worker threads and AsyncUtil perform the HTTP calls and hand
 * results to Handlers created on the service's main thread, which update the database and the
 * application and show system-alert dialogs. The `stop` flag, set in onDestroy, drops late
 * location and message results; the `start` flag keeps the ticket loop alive.
 */
package com.galdemex.qcard.ui;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationChangedListener;
import com.baidu.location.ReceiveListener;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.AwardPoint;
import com.galdemex.qcard.domain.BaiduLocation;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.BasicUser;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.QMessage;
import com.galdemex.qcard.domain.Ticket;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.parser.LocationParser;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.DialogUtil;
import com.galdemex.qcard.util.DownloadAPK;
import com.galdemex.qcard.util.JsonUtil;

import java.util.Iterator;

public class DataService extends Service implements Runnable {

	/**
	 * Posts this service's run() for the location polling retries.
	 */
	private Handler handler = new Handler() {
	};
	private String upgradeContent;
	private String downloadUrl;
	private QCardApplication application;
	/**
	 * Location polling attempts left for run().
	 */
	private int count = 3;
	private boolean stop = false;

	/**
	 * Receives the user fetched on a worker thread and writes its bind status and mobile number to
	 * the database on the main thread.
	 */
	Handler basicInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BasicUser u = (BasicUser) msg.obj;
			QCardDBApi.getInstance(DataService.this).updateBasicInfo(
					u.isBindSina(), u.getMobile());
		}
	};

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		stop = false;
		application = (QCardApplication) getApplication();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		int flag = intent.getIntExtra("flag", 0);
		if (flag == 1) {
			application.startBaiduLocation(new MyLocationChangedListener(),
					new MyReceiveListenner());
			// The first location poll runs after 3 s.
			handler.postDelayed(this, 3000);
		} else if (flag == 2) { // 上传用户信息
			getTicket();
			getBasicUserInfo();
			getMessage();
			Preference mPreference = new Preference(this);
			String cId = mPreference.getClientId();
			// Flag 2 expects a logged-in current user, since its id is read directly here.
			String uId = ((QCardApplication) getApplication()).getCurrentUser()
					.getId();
			sendClientIdToServer(this, cId, getAppId(this), uId);
		} else if (flag == 3) {
			stopTicket();
		} else if (flag == 4) {
			int val = intent.getIntExtra("val", 0);
			upgradeContent = intent.getStringExtra("content");
			downloadUrl = intent.getStringExtra("downloadUrl");
			if (val == 1) {
				showUpgradeDialog();
			} else if (val == 2) {
				this.upgrade();
			}
		} else if (flag == 5) { // 签到领取积分
			// Shows the sign-in dialog 2 s after the command arrives.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				public void run() {
					showAwardPointsDialog();
				}
			}, 2000);

		}
		// The system does not restart the service after killing it.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Returns the "appid" meta-data from the application's manifest entry, or null when there is
	 * no meta-data or the lookup fails.
	 */
	private String getAppId(Context context) {
		String packageName = context.getApplicationContext().getPackageName();
		ApplicationInfo appInfo;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					packageName, PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				return appInfo.metaData.getString("appid");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void sendClientIdToServer(final Context context, final String cId,
			final String appId, final String uId) {
		// The background call reads the current user again and sends the login only if one exists;
		// otherwise an empty BasicType is returned. The callback stores status 3 only when the
		// result's state is true.
		AsyncUtil.doAsync(context, new Callable<BasicType>() {

			public BasicType call() throws Exception {
				BasicUser user = ((QCardApplication) getApplication())
						.getCurrentUser();
				BasicType basic;
				if (user != null) {
					basic = QCardHttpApi.getInstance().pushMessageLogin(cId,
							appId, user.getId());
				} else {
					basic = new BasicType();
				}
				return basic;
			}

		}, new Callback<BasicType>() {

			public void onCallback(BasicType basic) {
				if (basic.isState()) {
					new Preference(DataService.this)
							.saveClientIdStatus(3);
				}
			}

		});
	}

	public void upgrade() {
		new DownloadAPK(this, downloadUrl).start();
	}

	/**
	 * 获取消息
	 */
	private void getMessage() {
		// Created on the calling main thread, so showDialog runs there even though the fetch runs
		// on a worker thread.
		final Handler h = new Handler() {
			public void handleMessage(Message msg) {
				// 显示消息...
				QMessage m = (QMessage) msg.obj;
				DataService.this.showDialog(m);
			}
		};

		new Thread() {
			public void run() {
				try {
					Group<QMessage> group = QCardHttpApi.getInstance()
							.getQMessage();
					if (group != null && group.size() > 0) {
						for (QMessage m : group.getData()) {
							// Only the first message that is unread and marked "1" for display is
							// taken, because of the break. It is shown 8 s later, and only if the
							// service had not stopped when it was queued.
							if (!m.isRead() && m.getDisplay().equals("1")) {
								Message msg = new Message();
								if (!stop) { // 服务未停止时才发送消息
									msg.obj = m;
									h.sendMessageDelayed(msg, 8000);
								}
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();

	}

	/**
	 * Controls the ticket loop: getTicket sets it and stopTicket clears it.
	 */
	private boolean start = true;

	/**
	 * 获取用户基本信息
	 */
	private void getBasicUserInfo() {
		new Thread() {
			public void run() {
				try {
					User user = QCardHttpApi.getInstance().getBasicUserInfo();
					if (user != null) {
						BasicUser u = ((QCardApplication) getApplication())
								.getCurrentUser();
						// Updates the shared current-user object from the worker thread, then
						// hands it to basicInfoHandler for the database write.
						u.setMobile(user.getMobile());
						u.setNickName(user.getNickName());
						u.setEmail(user.getEmail());
						u.setBindSina(user.isBindSina());
						// 消息
						Message msg = new Message();
						msg.what = 1;
						msg.obj = u;
						basicInfoHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Stores each new ticket in the application on the main thread and broadcasts
	 * "q_action_ticket_change".
	 */
	private Handler ticketHandler = new Handler() {
		public void handleMessage(Message msg) {
			String ticket = (String) msg.obj;
			QCardApplication.getInstance().setTicket(ticket);
			// 广播ticket变化
			DataService.this.sendBroadcast(new Intent(
					"q_action_ticket_change"));
		};
	};

	private void stopTicket() {
		try {
			start = false;
			// The interrupt wakes the thread from sleep. The inner catch swallows the
			// InterruptedException, and the loop then sees start as false and exits. If getTicket
			// never ran, the outer catch handles the null thread.
			ticketThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Thread ticketThread;

	private void getTicket() {
		try {
			start = true;
			ticketThread = new Thread() {
				public void run() {
					while (start) {
						try {
							Ticket ticket = QCardHttpApi.getInstance()
									.getTicket();
							if (ticket != null && ticket.isState()) {
								Message msg = new Message();
								msg.obj = ticket.getResult();
								int expireTime = CommUtil.parseInt(ticket
										.getExpireTime());
								ticketHandler.sendMessage(msg);

								// For example, an expireTime of 60 gives a 55 s sleep, so the next
								// ticket is fetched 5 s before the current one expires.
								sleep((expireTime - 5) * 1000); // 休眠，expireTime
																// 提前5秒
							} else {
								// A missing or failed ticket is retried after 1 s.
								Thread.sleep(1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};

			ticketThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDestroy() {
		application.stopBaiduLocation();
		// Set after location is stopped, so any result or message still in flight is dropped.
		stop = true;
		super.onDestroy();
	}

	private class MyLocationChangedListener implements LocationChangedListener {
		public void onLocationChanged() {
		}
	}

	private class MyReceiveListenner implements ReceiveListener {
		public void onReceive(String strData) {
			try {
				// Location stops on the first result, so each flag-1 command takes a single
				// reading.
				application.stopBaiduLocation();
				if (!stop) {
					BaiduLocation loc = JsonUtil.consume(
							new LocationParser(), strData);
					String cityName = loc.getCity();
					City city = findSupportedCity(cityName);
					if (city != null) {
						QCardApplication.getInstance().setGpsCityId(
								city.getId());
						QCardApplication.getInstance().setGpsCityName(
								city.getName());
					}
					// Offers a switch only for a supported city, one whose id is not "-1", that
					// differs from the current city.
					if (!city.getId().equals("-1")
							&& !city.getId().equals(
									QCardApplication.getInstance().getCityId())) {
						showDialog(city); // 如果不匹配，弹出提示框
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void run() {
		// Polls like the city list screen, but with 2 s between attempts and no failure display
		// after the third.
		int ret = application.getLocationClient().getLocation();
		if (ret != 0) {
			count--;
			if (count > 0)
				handler.postDelayed(this, 2000);
		}
	}

	/**
	 * Confirming sets the city in the application and in the preferences, then broadcasts
	 * "q_action_city_change" with the int id and "service" set to true.
	 */
	public void showDialog(final City city) {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				QCardApplication.getInstance().setCityId(city.getId());
				QCardApplication.getInstance().setCityName(city.getName());
				Preference p = new Preference(DataService.this);
				p.setCity(city);
				// 通知cityName有改变
				DataService.this.sendBroadcast(
						new Intent("q_action_city_change")
								.putExtra("cityId", CommUtil.parseInt(city.getId())).putExtra(
										"service", true));
			}
		};
		String txt = String.format(getString(R.string.change_city), city
				.getName());
		Dialog dialog = DialogUtil.createDialogWithTwoButton(DataService.this,
				txt, R.string.cancel, R.string.ok, onClickListener,
				Gravity.LEFT);
		// A dialog started from a Service has no activity window, so it needs the system alert
		// window type.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	public void showAwardPointsDialog() {
		View.OnClickListener mOnClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				getAwardPoints();
			}
		};
		String content1 = getString(R.string.everyday_signin_get_points);
		String content2 = getString(R.string.now_signin_get_points_5_day_get_others);
		Dialog dialog = DialogUtil.createPointDialogWithOneButton(
				DataService.this, content1, content2,
				R.string.signin_at_once, mOnClickListener, Gravity.CENTER);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();

	}

	private void getAwardPoints() {
		AsyncUtil.doAsync(DataService.this, new Callable<AwardPoint>() {

					public AwardPoint call() throws Exception {
						return QCardHttpApi.getInstance().signIn();
					}
				}, new Callback<AwardPoint>() {

					public void onCallback(AwardPoint pCallbackValue) {
						// Both scores above zero show the combined message, only the daily score
						// above zero shows the daily message, and otherwise no toast appears.
						int scoreEveryDay = pCallbackValue.getScoreEveryDay();
						int score5Day = pCallbackValue.getScore5Day();
						if(scoreEveryDay > 0 && score5Day > 0){
							showToast(getString(R.string.signin_everyday_and_5_day_get_points, scoreEveryDay,score5Day));
						} else if (pCallbackValue.getScoreEveryDay() > 0) {
							showToast(getString(R.string.signin_everyday_get_points, scoreEveryDay));
						}

					}
				});
	}

	public void showToast(String text) {
		// Inflates a custom toast layout and shows it for the long duration with the application
		// context.
		View toastRoot = LayoutInflater.from(this).inflate(
				R.layout.custom_toast2, null);
		TextView message = (TextView) toastRoot.findViewById(R.id.toasttext);
		message.setText(text);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastRoot);
		toast.show();
	}

	public void showDialog(QMessage msg) {
		Dialog dialog = DialogUtil.createDialogWithOneButton(DataService.this,
				msg.getContent(), R.string.ok, null, Gravity.LEFT);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	public void showUpgradeDialog() {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				upgrade();
			}
		};
		
		// A null upgrade text is turned into an empty string before the dialog is built.
		if(upgradeContent == null || upgradeContent.equals("")){
			upgradeContent = "";
		}
		Dialog dialog = DialogUtil.createDialogWithTwoButton(this,
				upgradeContent, R.string.cancel, R.string.upgrade,
				onClickListener, Gravity.LEFT);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	/**
	 * 判断城市是否支持
	 */
	private City findSupportedCity(String name) {
		// Uses the same database list as the city screen with an exact name match. An unsupported
		// name comes back as a "-1" city carrying the located name.
		QCardDBApi api = QCardDBApi.getInstance(this);
		Group<City> group = api.getCityList(2);
		for (City c : group.getData()) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		// 不支持时返回id为-1的城市
		return new City("-1", name);
	}
}
