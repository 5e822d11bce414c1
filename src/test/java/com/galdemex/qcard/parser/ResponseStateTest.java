/*
 * Checks the parsers through JsonUtil.consume, the same entry the HTTP layer uses. It covers how
 * state decides what is kept, that error fields survive a refused reply, how location coordinates
 * map, and that a wrongly typed state fails parsing. It also checks which results
 * AsyncUtil.doAsync passes to a callback and which it turns into an error toast.
 */
package com.galdemex.qcard.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.domain.BaiduLocation;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.Result;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.error.QCardParseException;
import com.galdemex.qcard.util.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** How replies are read (through JsonUtil.consume, as the http layer does) and which reach a callback. */
@RunWith(RobolectricTestRunner.class)
public class ResponseStateTest {

	@Test
	public void groupStateDecidesItems() throws Exception {
		// With state false the group keeps no items, even though data holds one.
		Group<City> refused = JsonUtil.consume(new GroupParser<City>(new CityParser()),
				"{\"state\":false,\"total\":2,\"data\":[{\"id\":\"105\"}]}");
		assertFalse(refused.isState());
		assertEquals(0, refused.size());

		Group<City> cities = JsonUtil.consume(new GroupParser<City>(new CityParser()),
				"{\"state\":true,\"total\":5,\"data\":[{\"id\":\"105\",\"name\":\"杭州\",\"parentId\":\"33\",\"level\":\"2\"},{\"id\":\"106\"}]}");
		assertTrue(cities.isState());
		// getTotal is the reply's total field (5), not the count of items in data (2).
		assertEquals(5, cities.getTotal());
		assertEquals(2, cities.size());
		assertEquals("杭州", cities.getData().get(0).getName());
		assertEquals("33", cities.getData().get(0).getParentId());
	}

	@Test
	public void falseStateKeepsError() throws Exception {
		BasicType basic = JsonUtil.consume(new BasicTypeParser(),
				"{\"state\":false,\"error\":\"已绑定\",\"awardpoint\":20}");
		assertFalse(basic.isState());
		assertEquals("已绑定", basic.getError());
		// The error and awardpoint fields are read even when state is false.
		assertEquals(20, basic.getAwardPoint());

		User user = JsonUtil.consume(new UserParser(),
				"{\"state\":false,\"error\":\"密码错误\",\"data\":{\"uid\":\"7\",\"access_token\":\"t\"}}");
		assertFalse(user.isState());
		assertEquals("密码错误", user.getError());
		// A refused user reply leaves its data unread, so the access_token in it is not taken.
		assertNull(user.getAccessToken());
	}

	@Test
	public void locationPointXIsLongitude() throws Exception {
		BaiduLocation loc = JsonUtil.consume(new LocationParser(),
				"{\"content\":{\"point\":{\"x\":\"120.16\",\"y\":\"30.27\"},\"addr\":{\"city\":\"杭州市\"}}}");
		// point.x becomes the longitude and point.y the latitude.
		assertEquals("120.16", loc.getLng());
		assertEquals("30.27", loc.getLat());
		assertEquals("杭州市", loc.getCity());
	}

	@Test
	public void wrongStateTypeIsParseError() throws Exception {
		// A string where state should be a boolean raises QCardParseException; it is not read as
		// false.
		assertThrows(QCardParseException.class, () -> JsonUtil.consume(new GroupParser<City>(new CityParser()),
				"{\"state\":\"ok\",\"data\":[]}"));
	}

	@Test
	public void asyncUtilPassesOnlyAcceptedResults() {
		// A plain resumed Activity is enough as doAsync's host.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<BasicType> got = new ArrayList<BasicType>();
		Callback<BasicType> callback = new Callback<BasicType>() {
			@Override
			public void onCallback(BasicType result) {
				got.add(result);
			}
		};
		final Group<City> emptyGroup = new Group<City>();
		// A Group returned as constructed still reaches the callback.
		AsyncUtil.doAsync(activity, new Callable<BasicType>() {
			@Override
			public BasicType call() {
				return emptyGroup; // a Group passes whatever its state
			}
		}, callback);
		// waitFor runs the main looper while the background call completes and posts its result.
		AppDriver.waitFor(() -> got.size() == 1, 5000);
		assertEquals(1, got.size());

		// A Result returned as constructed is not passed on; it produces a toast instead.
		final Result refused = new Result();
		AsyncUtil.doAsync(activity, new Callable<BasicType>() {
			@Override
			public BasicType call() {
				return refused;
			}
		}, callback);
		// The test waits for the toast, then size 1 shows the callback was not called a second
		// time.
		AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
		assertEquals(1, got.size());
		assertEquals(activity.getString(com.galdemex.qcard.R.string.get_data_error), ShadowToast.getTextOfLatestToast());
	}
}
