/*
 * Collects a receiver's name, street address, post code and mobile number, plus a three-level
 * province, city and area choice. It sends them to the server and returns the saved Address to the
 * calling activity. Areas come from the local database, or are downloaded again when the
 * preference flag is set or the table is empty. Picking a province clears the city and area, and
 * picking a city clears the area, so the chosen codes always belong together. save() checks the
 * form and then calls doAsync, which runs call() and hands the AddressReturn to onCallback.
 */
package com.galdemex.qcard.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.domain.Address;
import com.galdemex.qcard.domain.AddressReturn;
import com.galdemex.qcard.domain.Area;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.EditTextEnterFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity serves as both the Callable and the Callback for doAsync in save(). call() makes
 * the request and onCallback(AddressReturn) handles the reply.
 */
public class AddAddressActivity extends AsyncBaseActivity<AddressReturn> implements
		EditTextEnterFilter.EnterFilterCallback {
	private EditText nameText;
	private EditText addressText;
	private EditText postCodeText;
	private EditText mobileText;

	private TextView provinceText;
	private TextView cityText;
	private TextView areaText;

	private ImageView clearNameBtn;
	private ImageView clearAddressBtn;
	private ImageView clearPostCodeBtn;
	private ImageView clearMobileBtn;

	private View provinceView;
	private View cityView;
	private View areaView;

	/**
	 * Codes and names are set only by the selection dialogs. save() later overwrites the names
	 * from the TextViews, but the codes are never touched by typed text.
	 */
	private String provinceCode;
	private String province;

	private String cityCode;
	private String cityName;

	private String areaCode;
	private String areaName;

	/**
	 * Dialog kinds passed to createDialog.
	 */
	private static final int PROVINCE = 1;
	private static final int CITY = 2;
	private static final int AREA = 3;

	private String username;
	private String address;
	private String postCode;
	private String mobile;

	private List<City> provinceList;
	private List<City> cityList;
	private List<Area> areaList;
	/**
	 * Every level-2 city from the local database, loaded once in initView. It decides which
	 * downloaded areas get stored.
	 */
	private List<City> allLevel2City;

	private Button saveBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content view is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_address);

		customBackTitleBar(R.string.add_address);

		initView();

		// Runs after initView because the download filter reads allLevel2City, which initView
		// fills.
		getAreaList();
	}

	private void initView() {
		allLevel2City = getDBApi().getCityList(2).getData();
		nameText = (EditText) findViewById(R.id.username);
		addressText = (EditText) findViewById(R.id.address);
		postCodeText = (EditText) findViewById(R.id.post_code);
		mobileText = (EditText) findViewById(R.id.mobile);

		provinceText = (TextView) findViewById(R.id.province);
		cityText = (TextView) findViewById(R.id.city);
		areaText = (TextView) findViewById(R.id.area);

		provinceView = findViewById(R.id.province_info);
		cityView = findViewById(R.id.city_info);
		areaView = findViewById(R.id.area_info);

		// The post code is capped at 6 characters and the mobile at 11. The enter filter reports
		// to this activity's enterCallback.
		postCodeText.setFilters(new InputFilter[] {
				new EditTextEnterFilter(this, this, postCodeText),
				new InputFilter.LengthFilter(6) });
		mobileText.setFilters(new InputFilter[] {
				new EditTextEnterFilter(this, this, mobileText),
				new InputFilter.LengthFilter(11) });

		clearNameBtn = (ImageView) findViewById(R.id.clear_username);
		clearAddressBtn = (ImageView) findViewById(R.id.clear_address);
		clearPostCodeBtn = (ImageView) findViewById(R.id.clear_post_code);
		clearMobileBtn = (ImageView) findViewById(R.id.clear_mobile);

		clearNameBtn.setOnClickListener(this);
		clearAddressBtn.setOnClickListener(this);
		clearPostCodeBtn.setOnClickListener(this);
		clearMobileBtn.setOnClickListener(this);

		provinceView.setOnClickListener(this);
		cityView.setOnClickListener(this);
		areaView.setOnClickListener(this);

		// Each watcher shows or hides only its own clear icon as the field empties or fills.
		nameText.addTextChangedListener(new ClearTextWatcher(clearNameBtn));
		addressText
				.addTextChangedListener(new ClearTextWatcher(clearAddressBtn));
		postCodeText.addTextChangedListener(new ClearTextWatcher(
				clearPostCodeBtn));
		mobileText
				.addTextChangedListener(new ClearTextWatcher(clearMobileBtn));

		saveBtn = (Button) findViewById(R.id.save);
		saveBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// Stays null when createDialog shows a toast instead of building a dialog, hence the null
		// checks below.
		AlertDialog dialog = null;
		switch (v.getId()) {
		case R.id.clear_username:
			nameText.setText("");
			break;
		case R.id.province_info:
			dialog = createDialog(PROVINCE);
			if (dialog != null) {
				dialog.show();
			}
			break;
		case R.id.city_info:
			dialog = createDialog(CITY);
			if (dialog != null) {
				dialog.show();
			}
			break;
		case R.id.area_info:
			dialog = createDialog(AREA);
			if (dialog != null) {
				dialog.show();
			}
			break;
		case R.id.clear_address:
			addressText.setText("");
			break;
		case R.id.clear_post_code:
			postCodeText.setText("");
			break;
		case R.id.clear_mobile:
			mobileText.setText("");
			break;
		case R.id.save:
			save();
			break;
		}

	}

	private void save() {
		// Copies the form into fields because call() reads these fields rather than the views.
		username = nameText.getText().toString();
		province = provinceText.getText().toString();
		cityName = cityText.getText().toString();
		areaName = areaText.getText().toString();
		address = addressText.getText().toString();
		postCode = postCodeText.getText().toString();
		mobile = mobileText.getText().toString();

		// Only the first failing field is reported, in on-screen order. Only the mobile number is
		// checked for format; the post code only has to be non-empty, with its length already
		// capped by the filter.
		if (isEmpty(username)) {
			showToast(R.string.address_username_is_empty);
		} else if (isEmpty(province)) {
			showToast(R.string.address_province_is_empty);
		} else if (isEmpty(cityName)) {
			showToast(R.string.address_city_is_empty);
		} else if (isEmpty(areaName)) {
			showToast(R.string.address_area_is_empty);
		} else if (isEmpty(address)) {
			showToast(R.string.address_address_is_empty);
		} else if (isEmpty(postCode)) {
			showToast(R.string.address_post_code_is_empty);
		} else if (isEmpty(mobile)) {
			showToast(R.string.address_mobile_is_empty);
		} else if (!CommUtil.isMobile(mobile)) {
			showToast(R.string.phone_is_incorrect);
		} else {
			doAsync(R.string.request_server, this, this);
		}
	}

	@Override
	public AddressReturn call() throws Exception {
		// Sends the dialog-chosen codes alongside the names read from the TextViews.
		return getHttpApi().addUserAddress(username, provinceCode,
				province, cityCode, cityName, areaCode, areaName, address,
				postCode, mobile);
	}

	@Override
	public void onCallback(AddressReturn addressReturn) {
		// On success, builds an Address from the form and the server-assigned id, then returns it
		// as the "address" extra. AddressListActivity reads that extra under request 1001.
		if (addressReturn.isState()) {
			showToast(R.string.save_success);
			Address address = new Address();

			username = nameText.getText().toString();
			province = provinceText.getText().toString();
			cityName = cityText.getText().toString();
			areaName = areaText.getText().toString();
			postCode = postCodeText.getText().toString();
			mobile = mobileText.getText().toString();

			address.setReceiverName(username);
			address.setProvinceName(province);
			address.setCityName(cityName);
			address.setAreaName(areaName);
			// Codes are kept as strings and converted here with CommUtil.parseInt.
			address.setProvinceCode(CommUtil.parseInt(provinceCode));
			address.setCityCode(CommUtil.parseInt(cityCode));
			address.setAreaCode(CommUtil.parseInt(areaCode));
			// this.address is the street-address string saved by save(); the local Address
			// variable shadows that name.
			address.setAddress(this.address);
			address.setId(addressReturn.getId());
			address.setPostCode(postCode);
			address.setReceiverMobile(mobile);
			setResult(RESULT_OK, new Intent().putExtra("address", address));
			finish();
		} else {
			// Uses the generic failure message when the server gives no error text.
			if(isEmpty(addressReturn.getError())) {
				showToast(R.string.save_failure);
			}else {
				showToast(addressReturn.getError());
			}
		}
	}

	/**
	 * Required by EnterFilterCallback; the body does nothing.
	 */
	@Override
	public void enterCallback(View v) {

	}

	/**
	 * Uses cached areas unless the update flag is set or the cache is null or empty, in which case
	 * it refreshes in the background.
	 */
	private void getAreaList() {
		Group<Area> group = getDBApi().getAreaList();

		if (getPreference().getCityUpdate() || null == group || group.size() == 0) {
			// Clears the area table, then keeps only the areas whose parentId equals the id of
			// some level-2 city. For example, an area with parent "C1" is saved only if a city
			// with id "C1" exists. The value returned is a second fetch of the server list.
			AsyncUtil.doAsync(this, new Callable<Group<Area>>() {
				@Override
				public Group<Area> call() throws Exception {
					Group<Area> group = getHttpApi().getAreaList();
					getDBApi().clearTable("area");
					if (allLevel2City != null && group.size() > 0) {
						for (Area area : group.getData()) {
							String cityId = area.getParentId();
							for (City city : allLevel2City) {
								if (cityId.equals(city.getId())) {
									getDBApi().saveArea(area);
								}
							}

						}
					}
					// Clearing the flag makes the next launch read from the database.
					getPreference().setCityUpdate(false);
					return getHttpApi().getAreaList();
				}
			}, new Callback<Group<Area>>() {
				@Override
				public void onCallback(Group<Area> group) {
					// areaList stays null until this runs, so the area dialog shows a waiting
					// toast until then.
					areaList = group.getData();
				}
			});
		} else {
			areaList = group.getData();
		}
	}

	/**
	 * Builds a single-choice dialog for the given level. It returns null after showing a toast
	 * when the level above is unchosen or no data exists.
	 */
	private AlertDialog createDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case PROVINCE:

			// Provinces are level 1 and are re-read from the database each time the dialog opens.
			provinceList = getDBApi().getCityList(1).getData();
			if (provinceList != null && provinceList.size() > 0) {
				String[] provinces = new String[provinceList.size()];
				for (int i = 0; i < provinceList.size(); i++) {
					City city = provinceList.get(i);
					provinces[i] = city.getName();
				}

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.alert_dialog_single_choice)
						.setSingleChoiceItems(provinces, -1,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {

										// whichButton indexes provinceList directly, because the
										// names array was built in the same order.
										City city = provinceList
												.get(whichButton);
										provinceCode = city.getId();
										province = city.getName();
										provinceText.setText(province);

										// 手动更新市和区县
										cityCode = null;
										cityName = null;
										cityText.setText("");

										areaCode = null;
										areaName = null;
										areaText.setText("");

										dialog.dismiss();
									}
								}).create();
			} else {
				showToast("无数据");
			}

			break;
		case CITY:
			if (!isEmpty(provinceCode)) {
				// Reads the level-2 cities whose parent is the chosen province.
				cityList = getDBApi().getCityList(2, provinceCode).getData();

				if (cityList != null && cityList.size() > 0) {
					String[] citys = new String[cityList.size()];
					for (int i = 0; i < cityList.size(); i++) {
						City city = cityList.get(i);
						citys[i] = city.getName();
					}
					dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.alert_dialog_single_choice)
							.setSingleChoiceItems(citys, -1,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											City city = cityList
													.get(whichButton);
											cityCode = city.getId();
											cityName = city.getName();

											cityText.setText(cityName);

											// 手动更新区县
											areaCode = null;
											areaName = null;
											areaText.setText("");

											dialog.dismiss();
										}
									}).create();
				} else {
					showToast("正在获取数据，请稍后");
				}
			} else {
				showToast("请选择省份");
			}

			break;
		case AREA:
			// Areas need a chosen city and are filtered in memory from areaList by parentId equal
			// to cityCode. If none match, the dialog opens with an empty list.
			if (!isEmpty(cityCode)) {
				// final so the click listener can index the filtered list, whose order matches the
				// names array.
				final List<Area> list = new ArrayList<Area>();
				if (areaList != null && areaList.size() > 0) {
					for (Area area : areaList) {
						if (area.getParentId().equals(cityCode)) {
							list.add(area);
						}
					}

					String[] areas = new String[list.size()];
					for (int i = 0; i < list.size(); i++) {
						areas[i] = list.get(i).getName();
					}
					dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.alert_dialog_single_choice)
							.setSingleChoiceItems(areas, -1,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											Area area = list.get(whichButton);
											areaCode = area.getId();
											areaName = area.getName();

											areaText.setText(areaName);

											dialog.dismiss();
										}
									}).create();
				} else {
					showToast("正在获取数据，请稍后");
				}
			} else {
				showToast("请选择城市");
			}
			break;
		}

		return dialog;
	}

	/**
	 * Hides its clear button when the field's text is empty and shows it otherwise. Only
	 * afterTextChanged does any work.
	 */
	private class ClearTextWatcher implements TextWatcher {
		private View mClearBtn;

		public ClearTextWatcher(View clearBtn) {
			mClearBtn = clearBtn;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				mClearBtn.setVisibility(View.GONE);
			} else {
				mClearBtn.setVisibility(View.VISIBLE);
			}
		}
	}
}
