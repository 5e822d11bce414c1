/*
 * Checks OrderDetailActivity for both kinds of prize order. setUp starts the always-win server,
 * logs one user in and keeps the API client. won() then plays a treasure and takes the first entry
 * of the joined-ads list, the same MyAd the Mine tab passes on. The screen is opened either with
 * that MyAd as the myAd extra or with only an orderId, in which case it loads the order itself.
 * tearDown clears the catalog override so that later servers are unaffected.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.Address;
import com.galdemex.qcard.domain.MyAd;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.server.QCardServer;

/** Job 39: an order's detail, for a coupon (code, validity, QR code) or an item (address, delivery). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderDetailTest {
	/**
	 * Client for the user that setUp logs in; won() and the address updates go through it.
	 */
	private QCardHttpApi api;

	@Before
	public void setUp() throws Exception {
		// sureWinServer sets the qcard.catalog property, which tearDown clears again.
		QCardServer server = MineTest.sureWinServer();
		QCardApplication.getInstance().setCityId("105");
		AppDriver.loggedIn(server, "13800000039");
		api = QCardHttpApi.getInstance();
	}

	@After
	public void tearDown() {
		System.clearProperty("qcard.catalog");
	}

	/** Wins the treasure AID and returns its order as the Mine tab's list hands it on. */
	private MyAd won(String aid) throws Exception {
		api.hitTreasure(aid, "105", "13800000039");
		// Page 1 with 20 per page for city 105. Index 0 is taken as the order just won, so each
		// test wins at most once before calling this.
		return api.getJoinAdList("105", 20, 1).getData().get(0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static OrderDetailActivity open(Intent intent) {
		return AppDriver.start(OrderDetailActivity.class, intent);
	}

	@Test
	public void couponShowsItsCodeValidityAndQrCodeFullScreen() throws Exception {
		MyAd coupon = won("T000000000000002");
		OrderDetailActivity detail = open(new Intent().putExtra("myAd", coupon));
		ImageView qr = (ImageView) detail.findViewById(R.id.qrcode_img);
		// The QR image appears asynchronously, so the test waits for a drawable before checking
		// the other fields.
		assertTrue(AppDriver.waitFor(() -> qr.getDrawable() != null, 10000));
		AppDriver.screenshot(detail, "mine-order-coupon");

		assertEquals("咖啡兑换码", text(detail, R.id.name));
		assertEquals(coupon.getCodeNo(), text(detail, R.id.coupon_code));
		// The code is expected to be exactly 10 characters long.
		assertEquals(10, coupon.getCodeNo().length());
		// Validity runs from today to today plus 30 days, in the ISO form that LocalDate prints.
		assertEquals("有效期：" + LocalDate.now() + " 至 " + LocalDate.now().plusDays(30), text(detail, R.id.coupon_use_time));
		assertEquals("已领取", text(detail, R.id.order_status));
		// Coupon orders never show the address section.
		assertEquals(View.GONE, detail.findViewById(R.id.select_address_view).getVisibility());

		qr.performClick();
		// Tapping the QR opens QrcodeImageActivity, and a tap on its enlarged image finishes that
		// screen.
		QrcodeImageActivity big = (QrcodeImageActivity) AppDriver.follow(detail, 5000);
		ImageView image = (ImageView) big.findViewById(R.id.qrcode_img);
		assertTrue(image.getDrawable().getIntrinsicWidth() > 0);
		AppDriver.screenshot(big, "mine-qrcode");
		image.performClick();
		assertTrue(big.isFinishing());
	}

	@Test
	public void itemWithoutAddressOpensTheAddressListThenShowsItsDelivery() throws Exception {
		MyAd item = won("T000000000000001");
		OrderDetailActivity detail = open(new Intent().putExtra("myAd", item));
		AppDriver.settle(1000);
		// An item with no address shows the set-address prompt and hides the delivery block.
		assertEquals("请设置收货地址", text(detail, R.id.order_status));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.select_address_view).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.order_view).getVisibility());
		AppDriver.screenshot(detail, "mine-order-item");

		detail.findViewById(R.id.add_address).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(AddressListActivity.class.getName(), pick.getComponent().getClassName());
		// The address list receives the order id so it can attach the chosen address to this
		// order.
		assertEquals(item.getOrderId(), pick.getStringExtra("orderId"));

		Address a = new Address(); // what AddressListActivity sends before it returns OK
		a.setReceiverName("王小明");
		a.setReceiverMobile("13800000039");
		a.setCityName("杭州市");
		a.setAddress("文三路90号");
		// Stores the address on the order before the result arrives, so the reload that RESULT_OK
		// triggers finds it.
		assertTrue(api.updateOrderAddress(a, item.getOrderId()).isState());
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent());
		// On RESULT_OK the screen reloads the order. The delivery status, the receiver and the
		// address, with the city name joined to the street, then appear.
		assertTrue(AppDriver.waitFor(() -> "待审核".equals(text(detail, R.id.wuliu_status)), 10000));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.order_view).getVisibility());
		assertEquals("王小明", text(detail, R.id.receiver));
		assertEquals("杭州市文三路90号", text(detail, R.id.receiver_address));
		AppDriver.screenshot(detail, "mine-order-delivery");
	}

	@Test
	public void linkByOrderIdLoadsTheOrderAndAnUnknownOneShowsNothing() throws Exception {
		// An unknown order id gives a toast and leaves the name field empty.
		OrderDetailActivity unknown = open(new Intent().putExtra("orderId", "IO999999"));
		AppDriver.settle(1000);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertEquals("", text(unknown, R.id.name));

		MyAd item = won("T000000000000001");
		Address a = new Address();
		a.setReceiverName("王小明");
		a.setReceiverMobile("13800000039");
		a.setAddress("文三路90号");
		// The address is set before the screen opens, so the loaded order already has a delivery
		// and shows no address prompt.
		api.updateOrderAddress(a, item.getOrderId());
		OrderDetailActivity detail = open(new Intent().putExtra("orderId", item.getOrderId()));
		assertTrue(AppDriver.waitFor(() -> "待审核".equals(text(detail, R.id.wuliu_status)), 10000));
		assertEquals("蓝牙音箱", text(detail, R.id.name));
		assertEquals(View.GONE, detail.findViewById(R.id.select_address_view).getVisibility());
		// The mobile shown is the receiver mobile saved with the address.
		assertEquals("13800000039", text(detail, R.id.mobile));
	}
}
