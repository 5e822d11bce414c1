/*
 * Shows one redeemed order. The record comes either whole in the "myAd" extra, which is drawn at
 * once, or as a bare "orderId" extra. In both cases getItemOrderDetail() fetches the server's
 * copy, replaces ad with it and runs initData() again, so the screen is drawn once or twice from
 * the same method. initData() branches on cancellation and item type: a C item shows its
 * redemption code, a QR image and its validity dates; an R item either asks for a delivery address
 * or loads shipping details through getOrderInfo(). Picking an address returns through
 * onActivityResult() with request code 1000, which switches to the shipping view.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.domain.MyAd;
import com.galdemex.qcard.domain.Order;
import com.galdemex.qcard.domain.Qrcode;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.Constants;

public class OrderDetailActivity extends BaseActivity {
	private TextView nameText;
	private TextView couponValiTimeView;
	private TextView orderCreateTimeText;
	private TextView orderStatusText;
	private TextView couponCodeText;

	private TextView orderCancelHintText;

	private ImageView qrcodeImg;
	private View couponView;
	private View orderView;
	private TextView orderNumText;
	private TextView receiverText;
	private TextView receiverAddressText;
	private TextView mobileText;
	private TextView wuliuStatusText;
	/**
	 * The order currently shown; it is replaced by the server copy and read later by the address
	 * click and by onActivityResult().
	 */
	private MyAd ad;
	/**
	 * Stays null until a QR fetch succeeds, and clicks on the QR image are ignored until then.
	 */
	byte[] data = null;// 二维码图片数据

	private View couponCodeView;
	private View coupponCodeLineView;

	private View orderDetailView;
	private View qrcodeView;
	private Button selectAddressBtn;
	private View selectAddressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title has to be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_code);
		customBackTitleBar(R.string.my_order);
		initView();
	}

	private void initView() {
		ad = (MyAd) getIntent().getSerializableExtra("myAd");
		nameText = (TextView) findViewById(R.id.name);
		this.orderCancelHintText = (TextView) findViewById(R.id.cancel_hint);
		orderCreateTimeText = (TextView) findViewById(R.id.order_create_time);
		orderStatusText = (TextView) findViewById(R.id.order_status);
		nameText.setOnClickListener(this);

		couponView = findViewById(R.id.coupon_view);
		qrcodeView = findViewById(R.id.qrcode_view);
		couponCodeText = (TextView) findViewById(R.id.coupon_code);
		qrcodeImg = (ImageView) findViewById(R.id.qrcode_img);
		qrcodeImg.setOnClickListener(this);
		// 兑换码所在view
		couponCodeView = findViewById(R.id.coupon_code_view);
		coupponCodeLineView = findViewById(R.id.coupon_code_view_line);
		couponValiTimeView = (TextView) findViewById(R.id.coupon_use_time);

		selectAddressView = findViewById(R.id.select_address_view);
		this.selectAddressBtn = (Button) findViewById(R.id.add_address);
		this.orderNumText = (TextView) findViewById(R.id.order_num);

		orderView = findViewById(R.id.order_view);
		this.orderDetailView = findViewById(R.id.order_detail_view);
		this.wuliuStatusText = (TextView) findViewById(R.id.wuliu_status);

		receiverText = (TextView) findViewById(R.id.receiver);
		receiverAddressText = (TextView) findViewById(R.id.receiver_address);
		mobileText = (TextView) findViewById(R.id.mobile);

		selectAddressBtn.setOnClickListener(this);

		// With a passed record the screen is drawn right away and the order id is taken from it;
		// otherwise only the "orderId" extra is available and the screen stays blank until the
		// fetch returns.
		String itemId = null;
		if (ad != null) {
			this.initData();
			itemId = ad.getOrderId();
		} else {
			itemId = this.getIntent().getStringExtra("orderId");
		}
		this.getItemOrderDetail(itemId);
	}

	private void initData() {
		nameText.setText(ad.getTitle() + "");// 标题
		String orderId = ad.getOrderId(); // 订单ID
		String codeNo = ad.getCodeNo();// 兑换码

		orderNumText.setText(ad.getOrderId());// 订单号
		orderCreateTimeText.setText(ad.getCreateTime()); // 下单时间

		String itemType = ad.getItemType();// C ---虚拟 R--- 实体

		// Cancellation is checked before item type, so a cancelled order shows only the cancel
		// status and hint, whatever its type.
		String status = ad.getStatus();
		if (Constants.ORDER_STATUS_CANCEL.equalsIgnoreCase(status)) {
			this.orderStatusText.setTextColor(0xFF20A025);
			orderStatusText.setText(R.string.has_cancel);
			this.orderCancelHintText.setVisibility(View.VISIBLE);
		} else {
			this.orderCancelHintText.setVisibility(View.GONE);
			if ("C".equalsIgnoreCase(itemType)) {// 虚拟物品
				boolean displayCodeNo = ad.isDisplayCodeNo();// 是否显示兑换码
				if (displayCodeNo) {// 显示兑换码
					// Codes shown by the server can still be null or empty; in that case the code
					// row and its divider are hidden instead of showing a blank code.
					if (codeNo == null || "".equals(codeNo)) {
						couponCodeView.setVisibility(View.GONE);
						coupponCodeLineView.setVisibility(View.GONE);
					} else {
						couponCodeView.setVisibility(View.VISIBLE);
						couponView.setVisibility(View.VISIBLE);
						selectAddressView.setVisibility(View.GONE);

						orderView.setVisibility(View.GONE);
						couponCodeText.setText(codeNo);
					}
				} else {
					couponCodeView.setVisibility(View.GONE);
					coupponCodeLineView.setVisibility(View.GONE);
				}

				boolean hasImg = ad.isQrcode();
				this.orderStatusText.setTextColor(0xFF20A025);
				orderStatusText.setText(R.string.has_get_coupon);
				// The QR image is loaded separately; its area becomes visible now and is filled
				// when getQrcode() returns.
				if (hasImg) {// 显示二维码
					couponView.setVisibility(View.VISIBLE);
					qrcodeView.setVisibility(View.VISIBLE);
					this.getQrcode(ad.getId(), codeNo, ad.getItemId());
				} else {
					qrcodeView.setVisibility(View.GONE);
				}

				String startTime = ad.getCodeValidBeginDate();
				String endTime = ad.getCodeValidEndDate();
				// The validity line needs both dates; if either is empty the whole line is hidden.
				if (isEmpty(startTime) || isEmpty(endTime)) {
					couponValiTimeView.setVisibility(View.GONE);
				} else {
					couponValiTimeView.setVisibility(View.VISIBLE);
					couponValiTimeView.setText(getString(
							R.string.coupon_use_time, startTime, endTime));
				}
			} else if ("R".equalsIgnoreCase(itemType)) {// 实体物品
				// An R item with no order id leaves the status and panels untouched.
				if (orderId != null && !"".equals(orderId)) {
					boolean hasAddress = ad.isEntityAddress();
					// With an address already set, shipping details are fetched; without one, the
					// address picker is shown and the status turns red.
					if (hasAddress) {
						this.orderStatusText.setTextColor(0xFF20A025);
						orderStatusText.setText(R.string.has_get_coupon);
						couponView.setVisibility(View.GONE);

						selectAddressView.setVisibility(View.GONE);
						orderView.setVisibility(View.VISIBLE);

						this.getOrderInfo(orderId);
					} else {
						this.orderStatusText.setTextColor(Color.RED);
						orderStatusText.setText(R.string.need_set_address);// 需要设置收货地址
						couponView.setVisibility(View.GONE);

						selectAddressView.setVisibility(View.VISIBLE);
						orderView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	private void getQrcode(final String adId, final String codeNo,
			final String itemId) {
		AsyncUtil.doAsync(this, new Callable<Qrcode>() {
			@Override
			public Qrcode call() throws Exception {
				return QCardHttpApi.getInstance()
						.getQrcord(adId, codeNo, itemId);
			}
		}, new Callback<Qrcode>() {
			@Override
			public void onCallback(Qrcode qrcode) {
				// Only a successful response is decoded and kept in data, which also enables the
				// full-size view.
				if (qrcode.isState()) {
					data = qrcode.getBytes();
					Bitmap bm = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					qrcodeImg.setImageBitmap(bm);
				}
			}
		});
	}

	private void getItemOrderDetail(final String itemId) {
		AsyncUtil.doAsync(this, R.string.getting_order_info,
				new Callable<MyAd>() {
					@Override
					public MyAd call() throws Exception {
						return QCardHttpApi.getInstance().getItemOrderDetail(
								itemId);
					}
				}, new Callback<MyAd>() {
					@Override
					public void onCallback(MyAd param) {
						// The server copy replaces the passed record and the whole screen is
						// redrawn from it.
						ad = param;
						initData();
					}
				});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.add_address) {// 添加收货地址
			// Request code 1000 is matched in onActivityResult() to switch to the shipping view
			// once an address is chosen.
			startActivityForResult(
					new Intent(this, AddressListActivity.class).putExtra(
							"orderId", ad.getOrderId()), 1000);
		} else if (v.getId() == R.id.qrcode_img) {// 查看二维码大图
			// Sends the stored QR bytes to QrcodeImageActivity, which decodes them again at full
			// size.
			if (data != null) {
				Intent intent = new Intent(this, QrcodeImageActivity.class);
				intent.putExtra("data", data);
				startActivity(intent);
			}
		}
	}

	private void getOrderInfo(final String orderId) {
		AsyncUtil.doAsync(this, R.string.getting_order_info,
				new Callable<Order>() {
					@Override
					public Order call() throws Exception {
						return QCardHttpApi.getInstance().getOrderDetail(
								orderId);
					}
				}, new Callback<Order>() {
					@Override
					public void onCallback(Order order) {
						if (order.isState()) {
							int status = order.getStatus();
							// 订单状态
							wuliuStatusText.setText(""
									+ CommUtil.getOrderStatusName(status));
							// Shipping status colour: 55, 60 and 70 in green, 80 and 90 in red,
							// any other status in black.
							if (status == 55 || status == 60 || status == 70) {
								wuliuStatusText.setTextColor(0xFF20A025);
							} else if (status == 80 || status == 90) {
								wuliuStatusText.setTextColor(Color.RED);
							} else {
								wuliuStatusText.setTextColor(Color.BLACK);
							}

							// Receiver name, address and phone are shown only for statuses that
							// CommUtil.isOrderStatus() accepts; for the rest the block is hidden.
							if (CommUtil.isOrderStatus(status)) {
								orderDetailView.setVisibility(View.VISIBLE);
								// 收货人的信息
								receiverText.setText(order.getReceivUser()
										+ "");
								// 收货人的地址
								receiverAddressText.setText(order
										.getReceivAddr() + "");
								// 联系方式
								mobileText.setText(order.getReceivPhone() + "");
							} else {
								orderDetailView.setVisibility(View.GONE);
							}
						} else {
							// A failed lookup shows a load-failure message where the shipping
							// status would be.
							wuliuStatusText.setText(getString(R.string.load_failure));
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {
				// After an address is saved the screen switches to the shipping view without
				// re-fetching the order record, then loads the shipping details.
				couponView.setVisibility(View.GONE);
				selectAddressView.setVisibility(View.GONE);
				orderView.setVisibility(View.VISIBLE);
				this.orderStatusText.setTextColor(0xFF20A025);
				orderStatusText.setText(R.string.has_get_coupon);

				this.getOrderInfo(ad.getOrderId());
			}

		}
	}
}
