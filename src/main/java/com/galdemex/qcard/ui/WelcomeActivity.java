/*
 * Splash screen that leaves only after several async jobs finish, tracked by the counter mStep.
 * The counter goes up for the version fetch and for the login of a stored user. The version
 * callback may add city and category refreshes. Each finished job lowers it and calls
 * gotoActivity, which acts only at zero: it saves the version and opens the next screen. A failed
 * version fetch shows a retry view.
 */
package com.galdemex.qcard.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.igexin.slavesdk.MessageManager;
import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.async.LoginTask;
import com.galdemex.qcard.domain.Category;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.domain.Version;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.ManifestUtil;

public class WelcomeActivity extends AsyncBaseActivity<Version> {
	
	private Version version;
	/**
	 * Example: with a stored user it starts at 2. The version callback makes it 1, then 3 if both
	 * city and category changed, and it reaches 0 only after the login and both refreshes report
	 * back.
	 */
	private volatile int mStep = 0;
	/**
	 * Set false in onDestroy so late callbacks cannot open a screen after this one is gone.
	 */
	private boolean create;
    private boolean first;
    private View tryView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
        initPushMsg();
        fromUrl();
        init();        
	}

	private void init() {
    	create = true;
    	tryView = findViewById(R.id.try_view);
    	Button tryBtn = (Button)findViewById(R.id.try_again);
    	tryBtn.setOnClickListener(this);
    	first = getPreference().isFirst();
    	mStep++;
    	doAsync(this, this);
    	User _user = getDBApi().getUser();
    	if(_user != null) {
    		mStep++;
    		new DBLoginTask(this, _user).run();
    	}
	}
	
	public void fromUrl() {
		Uri uri = getIntent().getData();
		if(uri!=null){
			// Keeps the launching URI as a string on the application object.
			QCardApplication.getInstance().setFromUrl(uri.toString()); 
		}		
	}
	
    private void initPushMsg() {
        MessageManager.getInstance().initialize(getApplicationContext());
    }
    
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.try_again:
			tryView.setVisibility(View.GONE);
			// mStep is not raised again, because a failed fetch never lowered it, so the original
			// count still holds.
			doAsync(this, this);
			break;
		}
	}

	private class DBLoginTask extends LoginTask {

		public DBLoginTask(Activity activity, User user) {
			super(activity, user, false);
		}

		@Override
		public void onLoginCallback(boolean success) {
			mStep--;
			gotoActivity();
		}
	}
	
	@Override
	public Version call() throws Exception {
		return getHttpApi().getVersion();
	}
	
	@Override
	public void onCallback(Version result) {
		mStep--;
		version = result;
		String lastCityVersion = getPreference().getCityVersion();
		// A null city version from the server skips the refresh. Otherwise any difference from the
		// stored one starts it.
		if(version.getCity()!=null && !version.getCity().equals(lastCityVersion)) {
			mStep++;
			upgradeCity();
		}
		String lastCategoryVersion = getPreference().getCategoryVersion();
		boolean upgrade = QCardApplication.getInstance().isUpgrade();
		// Categories also refresh whenever the application reports an upgrade, even if the
		// versions match.
		if((version.getCategory()!=null && !version.getCategory().equals(lastCategoryVersion)) || upgrade) {
			mStep++;
			upgradeCategory();
		}
		checkAppVersion();
		gotoActivity();
	}
	
	@Override
	public void showError(Exception e) {
		// True for any non-null e, so only a null e keeps the retry view hidden.
		if(e instanceof Exception) {
			tryView.setVisibility(View.VISIBLE);
		}
	}
	
	private void upgradeCity() {
		AsyncUtil.doAsync(this, new Callable<Group<City>>() {

			@Override
			public Group<City> call() throws Exception {
				Group<City> group = getHttpApi().getCityList();
				if(group != null) {
					saveCityList(group);
				}
				return group;
			}
		}, new Callback<Group<City>>() {

			@Override
			public void onCallback(Group<City> result) {
				mStep--;
				gotoActivity();
			}
			
		});
	}
	
	private void upgradeCategory() {
		AsyncUtil.doAsync(this, new Callable<Group<Category>>() {

			@Override
			public Group<Category> call() throws Exception {
				Group<Category> group = getHttpApi().getCategory();
				if(group != null) {
					saveCategoryList(group);
				}
				return group;
			}
		}, new Callback<Group<Category>>() {

			@Override
			public void onCallback(Group<Category> result) {
				mStep--;
				gotoActivity();
			}
			
		});
	}
	
	private void checkAppVersion() {
        // The update check runs only when the SD card check passes. A nonzero comparison result is
        // sent with the update text and URL to DataService as flag 4.
        if (CommUtil.checkSDCard()) {
        	String maxVersion = version.getMaxVersion();
        	String minVersion = version.getMinVersion();
        	String localVersion = ManifestUtil.getVersionName();
        	int val = CommUtil.compareVersion(localVersion, minVersion, maxVersion);
        	if(val != 0) {
        		startService(new Intent(this, DataService.class).putExtra("flag", 4).putExtra("val", val).putExtra("content", version.getUpdateContent()).putExtra("downloadUrl", version.getDownloadUrl()));
        	}
        }
	}
	
	private void gotoActivity() {
		if(mStep == 0) {
			if(version != null) {
				getPreference().saveVersion(version);
			}
			if(create) {
		    	Intent intent = null;
		    	City city = getPreference().getCity();
		    	// Order matters: first launch goes to the guide; a set city id other than "-1"
		    	// goes to the main screen; a saved City is copied in first; otherwise the city
		    	// list opens.
		    	if (first){ 
		    		intent = new Intent(WelcomeActivity.this, HelpGuideActivity.class).putExtra("first", true);
		    	}else if ((getCityId() != null) && (!getCityId().equals("-1"))) {
		    		intent = new Intent(WelcomeActivity.this, MainActivity.class);
		    	} else if (city != null) {
		    		setCityId(city.getId());
		    		setCityName(city.getName());
		    		intent = new Intent(WelcomeActivity.this, MainActivity.class);
		    	} else {
		    		intent = new Intent(WelcomeActivity.this, CityListActivity.class).putExtra("first", true);
		    	} 
			    startActivity(intent);
			    finish();
			}
		}
	}
	
	private void saveCategoryList(Group<Category> group) {
		getDBApi().clearTable("category");
		for(Category item : group.getData()) {
			getDBApi().saveCategory(item);
		}
	}

	private void saveCityList(Group<City> group) {
		// The update flag is set before the old rows are cleared and the new list is written.
		getPreference().setCityUpdate(true);
		getDBApi().clearTable("city");
		for(City item : group.getData()) {
			getDBApi().saveCity(item);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mStep = 0;
		create = false;
	}
}
