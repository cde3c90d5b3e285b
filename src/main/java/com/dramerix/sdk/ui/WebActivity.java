package com.dramerix.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dramerix.sdk.R;
import com.dramerix.sdk.googlepay.GoogleLoginHelper;
import com.dramerix.sdk.googlepay.GooglePayHelper;
import com.dramerix.sdk.utils.AppUtils;
import com.dramerix.sdk.utils.LogUtil;

/**
 * The game screen: the game page (the game_url setting) in a WebView. Pay and login calls run on
 * this Activity, so it hands their results on.
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so SpUtil and other users of AppUtils find a context.
        AppUtils.setContext(this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        LogUtil.i("loading game: " + getString(R.string.game_url));
        webView.loadUrl(getString(R.string.game_url));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to both helpers, in this order.
        GooglePayHelper.onPayResult(requestCode, resultCode, data);
        GoogleLoginHelper.onActivityResult(requestCode, resultCode, data);
    }
}
