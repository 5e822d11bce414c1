/*
 * Shows the help page in a WebView in the same way as the points screen, but loads gethelp.html
 * and hands the q_loading view to HelpViewClient.
 */
package com.galdemex.qcard.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.widget.HelpViewClient;

public class HelpActivity extends AsyncBaseActivity<BasicType> {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        // Reuses the get_points layout, which provides the webview and q_loading ids this screen
        // looks up.
        setContentView(R.layout.get_points);
        customBackTitleBar(R.string.help_guide);
        initView();
    }

    private void initView() {
        mWebView = (WebView) findViewById(R.id.webview);
        startLoad();
        getWebUrl();
        mWebView.loadUrl(getWebHelpUrl() + "gethelp.html");

        View loadView = findViewById(R.id.q_loading);
        HelpViewClient client = new HelpViewClient(this, loadView);
        mWebView.setWebViewClient(client);
    }

}
