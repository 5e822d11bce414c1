/*
 * Shows the static feedback layout under a back title bar. The custom title is requested before
 * super.onCreate, as window features require.
 */
package com.galdemex.qcard.ui;

import android.os.Bundle;
import android.view.Window;

import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;

public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        customBackTitleBar(R.string.feedback);
    }

}
