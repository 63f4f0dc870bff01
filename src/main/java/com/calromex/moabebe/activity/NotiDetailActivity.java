/*
 * Shows one pushed notice from its launching intent: the title extra fills the header text and the
 * URL extra is loaded into the page view below it.
 */
package com.calromex.moabebe.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calromex.moabebe.Constants;
import com.calromex.moabebe.R;
import com.calromex.moabebe.util.LogUtil;

/**
 * 푸시 상세 화면: "title" 아래 WebView 에 "url" 을 표시. 뒤로 가기는 화면을 닫는다.
 */
public class NotiDetailActivity extends BaseActivity {

    private static final String TAG = "NotiDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti_detail);

        // The push id is only written to the log, as 0 when the extra is absent.
        LogUtil.d(TAG, "onCreate(), push_id : " + getIntent().getIntExtra("push_id", 0));

        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a client of its own, the WebView would hand link clicks to another app instead
        // of loading them here.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(Constants.EXTRA_URL));
    }
}
