/*
 * Hosts password recovery as two tabs, one running PhoneFindPasswordActivity and one running
 * EmailFindPasswordActivity. Both tab indicators are blank, so a RadioGroup acts as the tab bar,
 * and each selection switches the visible tab by its tag. The class extends TabActivity rather
 * than the app's base activity, so it supplies its own customBackTitleBar. The child activities
 * close this screen by finishing it as their parent.
 */
package com.galdemex.qcard.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdemex.qcard.R;

public class FindPasswordActivity extends TabActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private RadioGroup accountTypeBtn;
    private TabHost mTabHost;
    /**
     * These tags tie each TabSpec to the radio button that selects it in onCheckedChanged.
     */
    public final String TYPE_PHONE = "phone";
    public final String TYPE_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_password);
        customBackTitleBar(R.string.find_password);
        initView();
    }

    /**
     * setFeatureInt only takes effect because FEATURE_CUSTOM_TITLE was requested in onCreate
     * before super.onCreate. The operation button is hidden because this screen has no extra
     * action.
     */
    public void customBackTitleBar(int title) {
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_back_title);
        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText(title);
        ImageButton back_btn = (ImageButton) findViewById(R.id.back);
        back_btn.setOnClickListener(this);
        ImageButton opera_btn = (ImageButton) findViewById(R.id.operation);
        opera_btn.setVisibility(View.GONE);
    }

    private void initView() {
        accountTypeBtn = (RadioGroup) findViewById(R.id.accout_type);
        // A click on the title reaches onClick but matches no case there, so only the back button
        // acts.
        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText(R.string.find_password);
        bar_title.setOnClickListener(this);
        accountTypeBtn.setOnCheckedChangeListener(this);
        initTab();
    }

    private void initTab() {
        mTabHost = getTabHost();
        mTabHost.setup();
        // The phone tab is added first, so it shows until the radio selection changes it.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(TYPE_PHONE).setIndicator("").setContent(new Intent(this, PhoneFindPasswordActivity.class));
        mTabHost.addTab(tabSpec);
        tabSpec = mTabHost.newTabSpec(TYPE_EMAIL).setIndicator("").setContent(new Intent(this, EmailFindPasswordActivity.class));
        mTabHost.addTab(tabSpec);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.phone_find) {
            mTabHost.setCurrentTabByTag(TYPE_PHONE);
        } else if (checkedId == R.id.email_find) {
            mTabHost.setCurrentTabByTag(TYPE_EMAIL);
        }
    }

}
