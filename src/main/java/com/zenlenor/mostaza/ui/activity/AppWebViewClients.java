package com.zenlenor.mostaza.ui.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Keeps the app's web pages inside their WebView and hides the page's progress bar once the page
 * has loaded.
 */
public class AppWebViewClients extends WebViewClient {

    private final ProgressBar progressBar;

    public AppWebViewClients(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Only hides the bar. Nothing here shows it again, so later loads in the same view run
        // without it.
        progressBar.setVisibility(View.GONE);
    }
}
