/*
 * Handles the email branch of password recovery, shown as a tab inside FindPasswordActivity. The
 * address is checked locally, then sent through forgotPassword in the background. A successful
 * reply carries a status number that picks one of three dialogs built by onCreateDialog. For
 * statuses 2 and 3 the dialog button opens RegisterEmailActivity with the address. When that
 * screen returns OK, this one closes its parent tab host and passes the outcome on through the
 * parent's result.
 */
package com.galdemex.qcard.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.ForgotPassword;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.DialogUtil;

public class EmailFindPasswordActivity extends AsyncBaseActivity<ForgotPassword> {

    private EditText emailText;
    private Button nextBtn;

    /**
     * Holds the trimmed address. It is written before doAsync and read by call() and by the dialog
     * button's intent extra.
     */
    private String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_find_password);

        initView();
    }

    private void initView() {
        emailText = (EditText) findViewById(R.id.email);
        nextBtn = (Button) findViewById(R.id.next);
        nextBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.next) {
            forgotPassword();
        }
    }

    private void forgotPassword() {
        account = trim(emailText.getText().toString());
        if (isEmpty(account)) {
            showToast(R.string.email_is_empty);
        } else if (!CommUtil.isEmail(account)) {
            showToast(R.string.email_is_incorrect);
        } else {
            doAsync(R.string.request_server, this, this);
        }
    }

    @Override
    public synchronized ForgotPassword call() throws Exception {
        return getHttpApi().forgotPassword(account);
    }

    @Override
    public void onCallback(ForgotPassword basicType) {
        // isState only says the request went through. The status value then decides which dialog
        // appears, and a status outside 1 to 3 shows nothing.
        if (basicType.isState()) {
            showStatus(basicType.getStatus());
        } else {
            if (isEmpty(basicType.getError())) {
                showToast(R.string.set_new_password_error);
            } else {
                showToast(basicType.getError());
            }
        }
    }

    private void showStatus(int status) {
        if (status == 2 || status == 3) {
            // showDialog keeps dialogs by id, so onCreateDialog runs the first time each status is
            // shown and later showings reuse that dialog.
            showDialog(status);
        } else if (status == 1) {
            showDialog(status);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded to getParent() because this activity runs inside a TabActivity, so
        // finishing the parent closes the whole recovery screen. Request 1001 is the registration
        // launch below and ends the parent with RESULT_OK. Request 1020 ends it with
        // RESULT_CANCELED.
        if (requestCode == 1020 && resultCode == RESULT_OK) {
            getParent().setResult(RESULT_CANCELED);
            getParent().finish();
        }

        if (requestCode == 1001 && resultCode == RESULT_OK) {
            getParent().setResult(RESULT_OK);
            getParent().finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Status 1 only confirms the mail was sent; the others lead to email registration/activation
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // For id 1 the listener does nothing itself. For ids 2 and 3 it starts
                // RegisterEmailActivity with request code 1001, so its result comes back to
                // onActivityResult.
                if (id != 1) {
                    startActivityForResult(new Intent(EmailFindPasswordActivity.this, RegisterEmailActivity.class).putExtra("email", account), 1001);
                }
            }
        };
        // Ids 2 and 3 share one listener and differ only in message and button label, register
        // versus activate. Any other id returns null.
        if (id == 1) {
            dialog = DialogUtil.createDialogWithOneButton(this, getString(R.string.edit_password_url_has_send_your_email), R.string.ok, onClickListener, Gravity.CENTER);
        } else if (id == 2) {
            dialog = DialogUtil.createDialogWithOneButton(this, getString(R.string.email_not_register_qcard), R.string.register, onClickListener, Gravity.CENTER);
        } else if (id == 3) {
            dialog = DialogUtil.createDialogWithOneButton(this, getString(R.string.has_bind_email_account_not_activate), R.string.activite, onClickListener, Gravity.CENTER);
        }
        return dialog;
    }

}
