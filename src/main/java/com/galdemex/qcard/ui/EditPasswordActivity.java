/*
 * Lets the user change their password. updatePassword trims the three fields and runs them through
 * a fixed chain of checks, and the first rule that fails is shown as a toast. Only when all pass
 * does doAsync start. call() posts the new password as JSON through updateBasicUserInfo. On
 * success, onCallback writes it both to the local database and to the in-memory current user
 * before closing. The field values carry the checked input over to the background call and the
 * callback.
 */
package com.galdemex.qcard.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.util.CommUtil;

import java.util.HashMap;
import java.util.Map;

public class EditPasswordActivity extends AsyncBaseActivity<BasicType> {

    private EditText oldText;
    private EditText newText;
    private EditText newText2;
    private Button okBtn;

    private String oldPassword;
    private String newPassword;
    private String newPassword2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_password);

        customBackTitleBar(R.string.edit_password);

        initView();
    }

    private void initView() {
        oldText = (EditText) findViewById(R.id.old_password);
        newText = (EditText) findViewById(R.id.new_password);
        newText2 = (EditText) findViewById(R.id.confirm_password);
        okBtn = (Button) findViewById(R.id.ok);
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.ok:
            updatePassword();
            break;
        }
    }

    /**
     * Checks run in this order: old password empty, new password empty, the two new entries
     * differ, CommUtil.isPassword, then the old password against the stored one. For example, new
     * "abc" with confirm "abd" reports the mismatch, even if "abc" would also fail the format
     * rule.
     */
    private void updatePassword() {
        oldPassword = trim(oldText.getText().toString());
        newPassword = trim(newText.getText().toString());
        newPassword2 = trim(newText2.getText().toString());
        if (isEmpty(oldPassword)) {
            showToast(R.string.old_password_is_empty);
        } else if (isEmpty(newPassword)) {
            showToast(R.string.new_password_is_empty);
        } else if (!newPassword.equals(newPassword2)) {
            showToast(R.string.two_password_is_differect);
        } else if (!CommUtil.isPassword(newPassword)) {
            showToast(R.string.password_must_between_6_16);
        } else if (getCurrentUser() != null && !oldPassword.equals(getCurrentUser().getPassword())) {
            showToast(R.string.current_password_is_not_currect);
        } else {
            doAsync(R.string.request_server, this, this);
        }
    }

    @Override
    public BasicType call() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("password", newPassword);
        String json = CommUtil.map2Json(map);
        return getHttpApi().updateBasicUserInfo(json);
    }

    @Override
    public void onCallback(BasicType basic) {
        if (basic.isState()) {
            showAwardPointsToast(EDIT_PASSWORD, basic.getAwardPoint());
            // The database copy and the in-memory user are both updated, so later reads of the
            // stored password match what was sent. Unlike the nickname screen, no result code is
            // set before finishing.
            getDBApi().updatePassword(newPassword);
            getCurrentUser().setPassword(newPassword);
            finish();
        } else {
            if (isEmpty(basic.getError())) {
                showToast(R.string.update_failure);
            } else {
                showToast(basic.getError());
            }
        }
    }

}
