/*
 * Lets the signed-in user change their nickname. The OK button checks the typed text, then the
 * base class's doAsync runs call() in the background and passes its result to onCallback. call()
 * sends the nickname as a one-key JSON map through updateBasicUserInfo. If the server reports
 * success, the cached current user takes the new name and RESULT_OK goes back to the caller.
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

public class EditNickActivity extends AsyncBaseActivity<BasicType> {

    private EditText nickText;
    private Button okBtn;

    /**
     * Written by updateNick before doAsync and read later by call() and onCallback, so both use
     * exactly the text that passed the checks.
     */
    private String nick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_nick);

        customBackTitleBar(R.string.edit_nick);

        initView();
    }

    public void initView() {
        nickText = (EditText) findViewById(R.id.new_nick);
        okBtn = (Button) findViewById(R.id.ok);
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.ok:
            updateNick();
            break;
        }
    }

    private void updateNick() {
        // The text is used as typed, with no trimming. An empty field is rejected first, and any
        // other value must pass CommUtil.isNick before a request is sent.
        nick = nickText.getText().toString();
        if (isEmpty(nick)) {
            showToast(R.string.nick_is_empty);
        } else if (!CommUtil.isNick(nick)) {
            showToast(R.string.nick_btween_10_20);
        } else {
            doAsync(R.string.request_server, this, this);
        }
    }

    @Override
    public BasicType call() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("nickname", nick);
        String json = CommUtil.map2Json(map);
        return getHttpApi().updateBasicUserInfo(json);
    }

    @Override
    public void onCallback(BasicType basic) {
        // The local user object changes only after the server reports success. On failure the
        // server's error text is shown, or a generic message if none came back.
        if (basic.isState()) {
            showAwardPointsToast(EDIT_NICK, basic.getAwardPoint());
            getCurrentUser().setNickName(nick);
            setResult(RESULT_OK);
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
