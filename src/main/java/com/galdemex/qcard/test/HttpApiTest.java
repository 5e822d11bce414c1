/*
 * Exercises the QCard HTTP client end to end from an Android instrumentation test, with one test
 * method per endpoint: each builds its arguments, calls the shared QCardHttpApi instance and
 * writes the result to the log under TAG. No method asserts anything, so a test fails only when a
 * call throws or returns null, which then throws NullPointerException at the logging line. Several
 * tests reuse the same server-side ids, so what they log depends on server state and on which
 * tests ran before them.
 */
package com.galdemex.qcard.test;

import android.test.AndroidTestCase;
import android.util.Log;

import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.domain.Address;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.BasicUser;
import com.galdemex.qcard.domain.Category;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.FollowStatus;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.MyAd;
import com.galdemex.qcard.domain.Order;
import com.galdemex.qcard.domain.RemainCount;
import com.galdemex.qcard.domain.Ticket;
import com.galdemex.qcard.domain.Treasure;
import com.galdemex.qcard.domain.Version;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.util.CommUtil;

import java.util.HashMap;
import java.util.Map;

public class HttpApiTest extends AndroidTestCase {
	private static final String TAG = "HttpApiTest";
	private QCardHttpApi httpApi = null;

	/**
	 * Runs before every test method, so each test reads the client through getInstance rather than
	 * keeping one from an earlier test.
	 */
	protected void setUp() throws Exception {
		super.setUp();
		httpApi = QCardHttpApi.getInstance();
	}

	public void testRigister() throws Exception {
		String mail = "newuser@mail.example";
		String password = "PASSWORD_PLACEHOLDER";
		String name = "ttttttt";

		BasicType type = httpApi.registerEmail(mail, password, name);
		Log.i(TAG, "state:" + type.isState());
	}

	/**
	 * Computes the login signature from the same name and password that are then sent with it; the
	 * login result is discarded, so this only checks that the call completes.
	 */
	public void testAse() throws Exception {

		String name = "user@mail.example";
		String password = "PASSWORD_PLACEHOLDER";
		String enString = CommUtil.getLoginSign(name, password);
		httpApi.login(name, password, enString);
	}

	/**
	 * Empty test methods always pass because they make no call.
	 */
	public void testLogin() throws Exception {
	}

	public void testVersion() throws Exception {
		Version version = httpApi.getVersion();
		Log.i(TAG, "" + version.toString());
	}

	public void testGetCategory() throws Exception {
		Group<Category> cat = httpApi.getCategory();
		for (Category cate : cat.getData()) {
			Log.i(TAG, "" + cate.toString());
		}
	}

	public void testGetHotAds() throws Exception {
		String cityId = "105";
		Group<Ad> hotAds = httpApi.getHotAds(cityId);
		for (Ad ad : hotAds.getData()) {
			Log.i(TAG, "" + ad.toString());
		}
	}

	public void testGetAdsList() throws Exception {
		String cityId = "105";
		String cateId = "D";
		// Requests page 0, whereas the follow and join list tests below request page 1 with the
		// same page size of 20.
		int order = 0, pageSize = 20, page = 0;

		Group<Ad> data = httpApi.getAdList(cityId, cateId, order, pageSize, page);
		for (Ad ad : data.getData()) {
			Log.i(TAG, "" + ad.toString());
		}
	}

	/**
	 * testFollowAd, testDelFollowAd and testFollowStatus share one ad id, and JUnit 3 does not fix
	 * the order of test methods, so the isFollow value logged by testFollowStatus depends on which
	 * of the other two last ran against the server.
	 */
	public void testFollowAd() throws Exception {
		String adId = "D000000000000099";
		BasicType basicType = httpApi.followAd(adId);
		Log.i(TAG, "state:" + basicType.isState());
	}

	public void testDelFollowAd() throws Exception {
		String adId = "D000000000000099";
		BasicType basicType = httpApi.delFollowAd(adId);
		Log.i(TAG, "state:" + basicType.isState());
	}

	public void testFollowStatus() throws Exception {
		String adId = "D000000000000099";
		FollowStatus followStatus = httpApi.getFollowStatus(adId);
		Log.i(TAG, "state:" + followStatus.isState() + " isFollow:" + followStatus.isFollow());
	}

	public void testFollowList() throws Exception {
		Group<Ad> followAd = httpApi.getFollowAdList("105", 20, 1);
		for (Ad ad : followAd.getData()) {
			Log.i(TAG, "" + ad.toString());
		}
	}

	public void testJoinList() throws Exception {
		Group<MyAd> joinAds = httpApi.getJoinAdList("105", 20, 1);
		for (MyAd ad : joinAds.getData()) {
			Log.i(TAG, "" + ad.toString());
		}
	}

	public void testOrderList() throws Exception {
		Group<Order> orders = httpApi.getMyOrderList(20, 1);
		for (Order order : orders.getData()) {
			Log.i(TAG, "" + order.toString());
		}
	}

	public void testGetBasicUserInfo() throws Exception {
		BasicUser basicUser = httpApi.getBasicUserInfo();
		Log.i(TAG, "" + basicUser.toString());
	}

	public void testUpdateBasicUserInfo() throws Exception {

		// Only the nickname key is sent; the map is turned into a JSON string by CommUtil.map2Json
		// and passed as a single argument.
		Map<String, String> map = new HashMap<String, String>();
		map.put("nickname", "hello");
		String json = CommUtil.map2Json(map);
		Log.i(TAG, "json:" + json);
		BasicType basicType = httpApi.updateBasicUserInfo(json);
		Log.i(TAG, "" + basicType.isState());
	}

	public void testGetVerificationCode() throws Exception {
		BasicType basicType = httpApi.getVerificationCode("13800000001");
		Log.i(TAG, "" + basicType.isState());
	}

	public void testAddUserAddress() throws Exception {
	}

	public void testGetUserAddress() throws Exception {
		Group<Address> addresses = httpApi.getUserAddressList();
		for (Address a : addresses.getData()) {
			Log.i(TAG, "" + a.toString());
		}
	}

	public void testSetDefaultAddress() throws Exception {
		// Address id "8" is the same id that testUpdateOrderAddress sets on its Address.
		BasicType basicType = httpApi.setDefaultUserAddress("8");
		Log.i(TAG, "" + basicType.isState());
	}

	public void testHitTreasure() throws Exception {
		String adId = "T000000000000001";
		int cityId = 105;
		String phone = "13800000001";
		// The int city id is concatenated with "" so that 105 is sent as the string "105",
		// matching the string city ids used by the other tests.
		Treasure treasure = httpApi.hitTreasure(adId, cityId + "", phone);
		Log.i(TAG, "" + treasure.toString());
	}

	public void testTreasureRemainCount() throws Exception {
		RemainCount revRemainCount = httpApi.getTreasureCount();
		Log.i(TAG, "" + revRemainCount.toString());
	}

	public void testUpdateOrderAddress() throws Exception {
		// Area and city codes are set to 0 while the names are filled in, so the request carries
		// names without matching codes.
		Address address = new Address();
		address.setId("8");
		address.setAddress("示例路1号示例大厦1层");
		address.setAreaCode(0);
		address.setAreaName("长宁区");
		address.setCityCode(0);
		address.setCityName("上海市");
		address.setReceiverMobile("13800000002");
		address.setReceiverName("Tom");
		String oderId = "T000000000000001";
		BasicType basicType = httpApi.updateOrderAddress(address, oderId);
		Log.i(TAG, "" + basicType.isState());
	}
	public void testGetCityList()throws Exception{
		Group<City> citys = httpApi.getCityList();
		for(City city : citys.getData()){
			Log.i(TAG, "" + city.toString());
		}
	}
	
	public void testGetTicket()throws Exception{
		Ticket ticket = httpApi.getTicket();
		
		Log.i(TAG, "" + ticket.toString());
	}
}
