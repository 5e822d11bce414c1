/*
 * Shows a city picker with a GPS-located city section and a hot-city section loaded from the local
 * database, and saves the city the user taps as the current city. On resume it either shows the
 * GPS city cached in the application or starts a location request. While waiting, it polls the
 * shared location client through a Handler, using the activity itself as the Runnable. It parses
 * the JSON location result and matches the city name against the listed cities. The `first` extra
 * marks the first-launch flow: the back button is hidden and choosing a city opens MainActivity
 * instead of broadcasting a city change.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.location.LocationChangedListener;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;
import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.adapter.CityAdapter;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.BaiduLocation;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.parser.LocationParser;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.JsonUtil;

import java.util.List;

/**
 * Implements Runnable so the Handler can post this activity to retry polling the location client.
 */
public class CityListActivity extends BaseActivity implements AdapterView.OnItemClickListener,Runnable{
	
	private ListView listView;
	private CityAdapter adapter;
	private Handler handler;
	private String cityName;
	private LocationClient mLocationClient;
	/**
	 * Polling attempts left before a failure item is shown; reset to 3 on every resume.
	 */
	private int count = 3;
	private boolean first;
	/**
	 * True only when this activity started a location request, so onPause stops only what it
	 * started.
	 */
	private boolean hasLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate and setContentView, because Android rejects window
		// features requested after the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);
		customBackTitleBar(R.string.city_select);
		mLocationClient = ((QCardApplication)getApplication()).getLocationClient();
		first = getIntent().getBooleanExtra("first", false);
		initView();
	}
	
	private void initView() {
		handler = new Handler(){};
		listView = (ListView)findViewById(R.id.list);
		adapter = new CityAdapter(this);
		
		adapter.addSeparatorItem(getString(R.string.gps_city));
		// Placeholder with id "-1" in the GPS slot; updateGpsCity later replaces it with the
		// located or failed city.
		adapter.addItem(new City("-1", getString(R.string.doing_location))); //当前在定位

		adapter.addSeparatorItem(getString(R.string.hot_city));
		Group<City> group = getDBApi().getCityList(2);
		for(City city : group.getData())
			adapter.addItem(city);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		if(first) {
		  findViewById(R.id.back).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * current position non clicked
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object o = adapter.getItem(position);
		if(o instanceof City) {
			City city = (City)o;
			// The placeholder "-1" and the failure item "-2" both parse negative, so tapping them
			// only shows a toast.
			int cityId = CommUtil.parseInt(city.getId());
			if(cityId >= 0) { //定位失败或者不支持的城市选择
				setCityId(city.getId());
				setCityName(city.getName());
				getPreference().setCity(city);
				if(first) {
				  startActivity(new Intent(this, MainActivity.class));
				} else {
				  // The city id is sent as an int, not as the string stored in City.
				  sendBroadcast(new Intent(ACTION_CITY_CHANGE).putExtra("cityId", cityId));
				}
				finish();
			}else{
				showToast(R.string.not_validate_city);
			}
		}
	}
	
	protected void onResume() {
		super.onResume();
		count = 3;
		String cityId = QCardApplication.getInstance().getGpsCityId();
		String cityName = QCardApplication.getInstance().getGpsCityName();
		// Both the cached id and the cached name are needed; if either is missing, a new location
		// request starts.
		if(isEmpty(cityId) || isEmpty(cityName)) {
			// Outside the first-launch flow, any running location request is stopped before the
			// new one starts; in both branches the first poll runs 2 s later.
			if(!first) {
				((QCardApplication)getApplication()).stopBaiduLocation();
				((QCardApplication)getApplication()).startBaiduLocation(new MyLocationChangedListener(), new MyReceiveListenner());
				handler.postDelayed(this, 2000);
				hasLocation = true;
			}else {
				((QCardApplication)getApplication()).startBaiduLocation(new MyLocationChangedListener(), new MyReceiveListenner());
				handler.postDelayed(this, 2000);
				hasLocation = true;
			}
		}else{
			// The cached city is shown without locating, so onPause must not stop location.
			hasLocation = false;
			City city = new City();
			city.setId(cityId);
			city.setName(cityName);
			adapter.updateGpsCity(city);
		}
	}

	public void run() {
		// A non-zero return counts as a failed attempt. With count 3: the first failure leaves 2
		// and retries after 1 s, the second leaves 1 and retries, the third leaves 0 and shows the
		// "-2" failure item. A zero return stops polling, and the result arrives in onReceive.
		int ret = mLocationClient.getLocation();
		if(ret != 0) {
			count -- ;
			if(count > 0)
				handler.postDelayed(this, 1000);
			else
				adapter.updateGpsCity(new City("-2", getString(R.string.location_failure)));
		}
	}
	
	public void onPause() {
		super.onPause();
		if(hasLocation) {
			((QCardApplication)getApplication()).stopBaiduLocation();
		}
	}
	
	private class MyLocationChangedListener implements LocationChangedListener{
		public void onLocationChanged() {
		}
	}
	
	private class MyReceiveListenner  implements ReceiveListener{
		public void onReceive(String strData) {
			try {
				// Any parse or lookup exception replaces the GPS item with the failure item.
				BaiduLocation loc = JsonUtil.consume(new LocationParser(), strData);
				cityName = loc.getCity();
				showGPSCityName(cityName);
			}catch(Exception e) {
				e.printStackTrace();
				adapter.updateGpsCity(new City("-2", getString(R.string.location_failure)));
			}
		}
	}
	
	private void showGPSCityName(String name){
		// An empty city name schedules run() again after 2 s, which uses up the same attempt
		// count.
		if(isEmpty(name))
			handler.postDelayed(this, 2000);
		else{
			//与支持查询的城市列表对照
			//如果支持，则放在第一个位置显示，并设为选中状态
			//不支持，按当前在定位显示
			City city = findSupportedCity(name);
			if(city == null) //unuseful
				return;
			adapter.updateGpsCity(city);
			// Caching in the application lets the next onResume skip locating.
			QCardApplication.getInstance().setGpsCityId(city.getId());
			QCardApplication.getInstance().setGpsCityName(city.getName());
			// Only a matched city, one whose id is not "-1", becomes the current city
			// automatically.
			if(null != city.getId() && !city.getId().equals("-1")) {
			  setCityId(city.getId());
			  setCityName(city.getName());
			  getPreference().setCity(city);
			  if(first) {
			    finish();
			    startActivity(new Intent(this, MainActivity.class));
			  }
			}
		}
	}
	
	private City findSupportedCity(String name){
		// Scans the adapter's rows, skipping separator entries that are not City, and matches
		// names exactly. An unmatched name comes back as a "-1" city that shows the located name
		// but cannot be chosen.
		List data = adapter.getData();
		for(int i=0; i<data.size(); i++){
			Object obj = data.get(i);
			if(obj instanceof City){
				City city = (City)obj;
				if(city.getName().equals(name)){
					return city;
				}
			}
		}
		return new City("-1", name); //当前在定位
	}

}
