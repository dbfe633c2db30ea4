package ru.telroria.currency;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a help page from the assets, named by the "page" extra.
 */
public class HelpActivity extends CurrencyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new HelpWebViewClient());
        setContentView(webView);
        webView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("page"));
    }
}
