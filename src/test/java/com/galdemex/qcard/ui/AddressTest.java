/*
 * Tests the delivery-address list for a won order and the form that adds an address, against a
 * fresh server with a logged-in user. setUp fixes the draw seed, copies the server's city list
 * into the local database as the start screen would, and wins T000000000000001 in city 105 to get
 * an entity order id. The list screen is opened with that id and given time to load. The form is
 * filled through type and the picker helper pick, and saveSays reads the toast a save click
 * produces. Outcomes are then checked on the server through QCardHttpApi.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.Address;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.Order;
import com.galdemex.qcard.http.QCardHttpApi;

/** Jobs 23 and 24: the delivery address of a won item, and a new address with the area pickers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddressTest {
	/**
	 * The HTTP API singleton talks to the same server the screens use, so it both seeds data and
	 * checks what the screens saved.
	 */
	private final QCardHttpApi api = QCardHttpApi.getInstance();
	private String orderId;

	@Before
	public void setUp() throws Exception {
		System.setProperty("qcard.seed", "249326"); // the first two draws win
		AppDriver.loggedIn(AppDriver.freshServer(), "13700000001");
		QCardDBApi db = QCardDBApi.getInstance(QCardApplication.getInstance());
		for (City city : api.getCityList().getData()) // as the start screen keeps them
			db.saveCity(city);
		// getEntityOrderId is the order whose receiver and address the list screen sets.
		orderId = api.hitTreasure("T000000000000001", "105", null).getEntityOrderId();
	}

	private static AddressListActivity list(String orderId) {
		// The order id travels as the "orderId" extra; the 1500 ms settle lets the address list
		// load before assertions.
		AddressListActivity screen = AppDriver.start(AddressListActivity.class, new Intent().putExtra("orderId", orderId));
		AppDriver.settle(1500);
		return screen;
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Opens a picker row and picks the named entry. */
	private static void pick(Activity screen, int row, String name) {
		// Every item whose text equals name is clicked; if none matches, the dialog stays open and
		// the closing assertion fails.
		screen.findViewById(row).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (name.equals(items.getItemAtPosition(i))) shadowOf(dialog).clickOnItem(i);
		assertFalse(dialog.isShowing());
	}

	private static String toast() {
		// Throws if no toast has been shown yet.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString();
	}

	/**
	 * If a save click shows no new toast, this returns the previous one, so each expected message
	 * must differ from the one before it.
	 */
	private static String saveSays(Activity screen) {
		screen.findViewById(R.id.save).performClick();
		return toast();
	}

	@Test
	public void aNewAddressIsAddedAndSetOnTheOrder() throws Exception {
		AddressListActivity screen = list(orderId);
		View ok = screen.findViewById(R.id.ok);
		assertEquals(View.GONE, ok.getVisibility()); // no address yet
		screen.findViewById(R.id.add_address).performClick();
		// Robolectric only records the started intent, so the form is started from it by hand.
		Intent opened = shadowOf(screen).getNextStartedActivity();
		AddAddressActivity form = AppDriver.start(AddAddressActivity.class, opened);
		AppDriver.settle(1500);
		type(form, R.id.username, "张三");
		pick(form, R.id.province_info, "浙江");
		pick(form, R.id.city_info, "杭州");
		pick(form, R.id.area_info, "滨江区");
		type(form, R.id.address, "江南大道1号");
		type(form, R.id.post_code, "310051");
		type(form, R.id.mobile, "13700000002");
		AppDriver.screenshot(form, "games-add-address");
		form.findViewById(R.id.save).performClick();
		assertTrue(AppDriver.waitFor(form::isFinishing, 5000));
		assertEquals("保存成功", toast());

		// The form's result intent is fed back to the list by hand for the same reason.
		shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		ListView rows = (ListView) screen.findViewById(R.id.list);
		assertEquals(2, rows.getCount()); // the address and the footer
		assertEquals(View.VISIBLE, ok.getVisibility());
		AppDriver.screenshot(screen, "games-address-list");
		ok.performClick();
		assertTrue(AppDriver.waitFor(screen::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// The first address the server holds for the user, checked field by field.
		Address kept = api.getUserAddressList().getData().get(0);
		assertEquals("张三", kept.getReceiverName());
		assertEquals("滨江区", kept.getAreaName());
		assertEquals(10503, kept.getAreaCode());
		assertEquals("310051", kept.getPostCode());
		Order order = api.getOrderDetail(orderId);
		assertEquals("张三", order.getReceivUser());
		// The order's address joins province, city, area and detail with no separators.
		assertEquals("浙江杭州滨江区江南大道1号", order.getReceivAddr());
	}

	@Test
	public void theDefaultIsChosenAnotherCanBeAndAServerRefusalIsShown() throws Exception {
		// Arguments run receiver, province code, province, city code, city, area code, area,
		// detail, post code and mobile.
		api.addUserAddress("李四", "10", "浙江", "105", "杭州", "10501", "西湖区", "文三路2号", "310012", "13700000003");
		api.addUserAddress("王五", "20", "江苏", "201", "南京", "20101", "玄武区", "中山路3号", "210008", "13700000004");
		AddressListActivity screen = list(orderId);
		ListView rows = (ListView) screen.findViewById(R.id.list);
		assertEquals(0, rows.getCheckedItemPosition()); // the default
		// Checking row 1 picks the second address, which ok must then set on the order.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		screen.findViewById(R.id.ok).performClick();
		assertTrue(AppDriver.waitFor(screen::isFinishing, 5000));
		assertEquals("江苏南京玄武区中山路3号", api.getOrderDetail(orderId).getReceivAddr());

		// A second won order; confirming an address for it is refused by the server, whose message
		// is shown while the screen stays open.
		String code = api.hitTreasure("T000000000000002", "105", null).getEntityOrderId();
		AddressListActivity other = list(code);
		other.findViewById(R.id.ok).performClick();
		AppDriver.settle(1500);
		assertEquals("该奖品无需收货地址", toast());
		assertFalse(other.isFinishing());
	}

	@Test
	public void eachRequiredFieldIsCheckedInTurn() throws Exception {
		// Each save click reports only the first missing field, in the order name, province, city,
		// area, detail, post code, mobile, then mobile format.
		AddAddressActivity form = AppDriver.start(AddAddressActivity.class, new Intent());
		AppDriver.settle(1500);
		assertEquals("请填写收货人姓名", saveSays(form));
		type(form, R.id.username, "张三");
		// The clear button shows only while the name is non-empty; clicking it empties the field
		// and hides itself.
		View clear = form.findViewById(R.id.clear_username);
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", ((TextView) form.findViewById(R.id.username)).getText().toString());
		assertEquals(View.GONE, clear.getVisibility());
		type(form, R.id.username, "张三");
		assertEquals("请选择省份", saveSays(form));
		// Opening the city picker before a province shows the province prompt instead of a list;
		// the area picker likewise needs a city.
		form.findViewById(R.id.city_info).performClick();
		assertEquals("请选择省份", toast());
		pick(form, R.id.province_info, "江苏");
		assertEquals("请选择城市", saveSays(form));
		form.findViewById(R.id.area_info).performClick();
		assertEquals("请选择城市", toast());
		pick(form, R.id.city_info, "苏州");
		assertEquals("请选择区县", saveSays(form));
		pick(form, R.id.area_info, "吴中区");
		pick(form, R.id.province_info, "浙江"); // a new province clears the city and the area
		assertEquals("", ((TextView) form.findViewById(R.id.city)).getText().toString());
		assertEquals("", ((TextView) form.findViewById(R.id.area)).getText().toString());
		pick(form, R.id.city_info, "宁波");
		pick(form, R.id.area_info, "海曙区");
		assertEquals("请填写详细地址", saveSays(form));
		type(form, R.id.address, "中山路1号");
		assertEquals("请填写邮编", saveSays(form));
		type(form, R.id.post_code, "315000");
		assertEquals("请填写收货人手机号码", saveSays(form));
		// A seven-digit number passes the presence check but fails the format check.
		type(form, R.id.mobile, "1230000");
		assertEquals(form.getString(R.string.phone_is_incorrect), saveSays(form));
		assertFalse(form.isFinishing());
		// No failed save reached the server.
		assertEquals(0, api.getUserAddressList().size());
	}
}
