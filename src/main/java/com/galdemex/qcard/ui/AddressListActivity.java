/*
 * Loads the user's addresses from the server into a single-choice list and checks the default one.
 * The user can add a new address through AddAddressActivity, and OK sends the chosen address with
 * the order id to the server. The address field holds the current choice; it is set by the default
 * on load, by a newly added address, or by an item click. On a successful update, the address is
 * returned to the caller as the "address" extra.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.adapter.AddressAdapter;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.domain.Address;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.Group;

/**
 * Serves as its own Callable and Callback for loading the list.
 */
public class AddressListActivity extends AsyncBaseActivity<Group<Address>>
		implements AdapterView.OnItemClickListener {
	private ListView listView;

	private AddressAdapter adapter;

	private Button okBtn;

	private TextView addBtn;

	/**
	 * The current choice; null makes OK show a prompt instead of updating.
	 */
	private Address address;
	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.address_list);

		customBackTitleBar(R.string.address_list);

		initView();
	}

	private void initView() {
		orderId = getIntent().getStringExtra("orderId");

		listView = (ListView) findViewById(R.id.list);
		adapter = new AddressAdapter(this);

		// The footer holds both OK and Add. It is added before setAdapter, which older ListView
		// versions require.
		View footer = LayoutInflater.from(this).inflate(R.layout.address_footer, null);
		okBtn = (Button) footer.findViewById(R.id.ok);
		addBtn = (TextView) footer.findViewById(R.id.add_address);

		okBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);

		listView.addFooterView(footer);

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		doAsync(R.string.request_server, this, this);
	}

	@Override
	public synchronized Group<Address> call() throws Exception {
		return getHttpApi().getUserAddressList();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.add_address:
			// Request code 1001 is matched in onActivityResult.
			startActivityForResult(new Intent(this, AddAddressActivity.class), 1001);
			break;
		case R.id.ok:
			setDefaultAddress();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The new address is appended last, so it is checked at adapter.getCount() - 1 and becomes
		// the choice.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1001) {
				Address address = (Address) data.getSerializableExtra("address");
				if (address != null) {
					adapter.addItem(address);
					adapter.notifyDataSetChanged();
					listView.setItemChecked(adapter.getCount() - 1, true);
					// Shown again in case an empty first load hid it.
					okBtn.setVisibility(View.VISIBLE);
					this.address = address;
					addBtn.setBackgroundResource(R.drawable.item_bg_selector);
					addBtn.setPadding(10, 23, 10, 23);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Posts the choice and orderId. On failure, it shows the server's error or a generic message.
	 */
	private void setDefaultAddress() {
		if (address == null) {
			showToast(R.string.select_a_address);
		} else {
			AsyncUtil.doAsync(this, R.string.request_server,
					new Callable<BasicType>() {
						@Override
						public BasicType call() throws Exception {
							return getHttpApi()
									.updateOrderAddress(address, orderId);
						}
					}, new Callback<BasicType>() {
						@Override
						public void onCallback(BasicType basic) {
							if(basic.isState()) {
								setResult(RESULT_OK, new Intent().putExtra("address", address));
								finish();
							}else {
								if(isEmpty(basic.getError())) {
									showToast(R.string.setting_failure);
								}else {
									showToast(basic.getError());
								}
							}
						}
					});

		}
	}

	@Override
	public void onCallback(Group<Address> group) {
		// checked starts at 0, so row 0 is checked when no address is default. If several are
		// default, the last one wins; with defaults at 1 and 3, row 3 is checked.
		if (group.isState() && group.size() > 0) {
			int checked = 0;
			for (int i = 0; i < group.size(); i++) {
				Address address = group.getData().get(i);
				adapter.addItem(address);
				if (address.isDef()) {
					checked = i;
					this.address = address;
				}
			}
			addBtn.setBackgroundResource(R.drawable.item_bg_selector);
			addBtn.setPadding(10, 23, 10, 23);
			adapter.notifyDataSetChanged();
			listView.setItemChecked(checked, true);
		}else {
			// An empty or failed load hides OK.
			okBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int count = adapter.getCount();
		// Positions at or past the adapter count belong to the footer and are ignored.
		if(position < count) {
			Object o = adapter.getItem(position);
			if(o instanceof Address) {
				this.address = (Address) o;
			}
		}
	}

}
