package com.zenlenor.mostaza.ui.fragment;

import android.widget.ProgressBar;

import com.zenlenor.mostaza.ui.activity.AppWebViewClients;

/**
 * The name this section's fragment gives the app's one WebViewClient.
 */
public class AppWebViewMisPedidos extends AppWebViewClients {

    /**
     * Adds no behavior; everything comes from AppWebViewClients.
     */
    public AppWebViewMisPedidos(ProgressBar progressBar) {
        super(progressBar);
    }
}
