/*
 * Builds the settings list from Item rows in a fixed order and routes each tap by the row's id to
 * another screen, the feedback SDK or a logout dialog. Rows with id -1 and empty labels separate
 * groups and match no case. The nickname row sits at adapter index 1, and onActivityResult
 * refreshes it after EditNickActivity returns OK with request code 100. Tapping that row opens
 * dialog 0, whose listener runs LogoutTask with this activity as its Callback; onCallback then
 * returns RESULT_OK and finishes.
 */
package com.galdemex.qcard.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.adapter.SettingAdapter;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.async.LogoutTask;
import com.galdemex.qcard.domain.Item;
import com.galdemex.qcard.util.DialogUtil;

public class SettingActivity extends BaseActivity implements
		OnItemClickListener, Callback {

	private ListView listView;

	private SettingAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title must be requested before content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		customBackTitleBar(R.string.setting);
		initView();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.list);
		adapter = new SettingAdapter(this);
		adapter.addItem(new Item(-1, 0, "", 0));
		// Index 1 in the adapter, which onActivityResult reads back to update the label.
		adapter.addItem(new Item(0, 0, getCurrentUser().getNickName() + "", 7));
		adapter.addItem(new Item(-1, 0, "", 0));
		adapter.addItem(new Item(1, 0, getString(R.string.edit_nick), 1));
		Item passwordItem = new Item(2, 0, getString(R.string.edit_password), 2);
		adapter.addItem(passwordItem);

		int flag = 0;
		Item itemMobile = null;
		// The bind-mobile row appears only when the current user has no mobile number on record;
		// the email row is always added.
		if (isEmpty(getCurrentUser().getMobile())) {
			itemMobile = new Item(3, 0, getString(R.string.bind_mobile), 2);
			adapter.addItem(itemMobile);
			flag++;
		}
		adapter.addItem(new Item(4, 0, getString(R.string.bind_email), 3));
		flag++;

		if (flag == 0) {
			passwordItem.setType(3);
		} else {
			if (flag == 1 && itemMobile != null) {
				itemMobile.setType(3);
			}
		}

		adapter.addItem(new Item(-1, 0, "", 0));
		adapter.addItem(new Item(5, R.drawable.recommend_selector,
				getString(R.string.app_recommend), 4));
		adapter.addItem(new Item(6, R.drawable.about_selector,
				getString(R.string.about_us), 5));
		adapter.addItem(new Item(7, R.drawable.feedback_selector,
				getString(R.string.feedback), 5));
		adapter.addItem(new Item(8, R.drawable.help_selector,
				getString(R.string.help_guide), 5));
		adapter.addItem(new Item(9, R.drawable.city_selector,
				getString(R.string.city_select), 8));
		adapter.addItem(new Item(-1, 0, "", 0));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Dispatch uses the Item's id, not its position, so the optional mobile row does not shift
		// the cases.
		Item item = (Item) adapter.getItem(position);
		switch (item.getId()) {
		case 0:
			showDialog(0);
			break;
		case 1:
			startActivityForResult(
					new Intent(this, EditNickActivity.class), 100);
			break;
		case 2:
			startActivity(new Intent(this, EditPasswordActivity.class));
			break;
		case 3:
			startActivity(new Intent(this, BindMobileActivity.class));
			break;
		case 4:
			startActivity(new Intent(this, BindEmailActivity.class));
			break;
		case 5:
			startActivity(new Intent(this, AppRecommendActivity.class));
			break;
		case 6:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case 7:
			// Turns on alert-dialog notification of new feedback replies before opening the
			// feedback screen.
			UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
			UMFeedbackService.openUmengFeedbackSDK(this);
			break;
		case 8:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case 9:
			startActivity(new Intent(this, CityListActivity.class));
			break;
		case 10:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:555-0100"));
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void logout() {
		// This activity is passed both as the context and as the Callback that onCallback
		// implements.
		new LogoutTask(this, this).execute();
	}

	public void onCallback(Object pCallbackValue) {
		setResult(RESULT_OK);
		finish();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == RESULT_OK) {
			// Index 1 is the nickname row, because index 0 is the leading spacer added first in
			// initView.
			Item item = (Item) adapter.getItem(1);
			item.setLabel(getCurrentUser().getNickName());
			adapter.notifyDataSetChanged();
		}
	}

	protected Dialog onCreateDialog(int id) {
		// onCreateDialog ignores id, so each dialog it builds is this logout confirmation, whose
		// listener runs logout().
		OnClickListener onClickListener = new OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		};
		return DialogUtil.createDialogWithTwoButton(this,
				getString(R.string.logout_client), R.string.cancel,
				R.string.logout, onClickListener, Gravity.CENTER);
	}
}
