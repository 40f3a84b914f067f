/*
 * Shows the franchise information page in a WebView and hands links that ask for a new window to
 * another app instead of opening them inside the view. Multiple-window support is switched on so
 * such links reach onCreateWindow in the chrome client, which reads the tapped link's address from
 * the WebView's last hit test and starts an ACTION_VIEW intent for it. Returning false there means
 * WebView creates no new window, so the current page stays shown.
 */
package com.zenlenor.mostaza.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.MenuTypeDTO;
import com.zenlenor.mostaza.util.Constants;

import java.util.List;

public class FranquiciasFragment extends Fragment {

    private static final String TAG = FranquiciasFragment.class.getSimpleName();

    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);
    private static int iconsColor = Color.parseColor(Constants.ICONS_COLOR);

    private WebView webView;

    private List<MenuTypeDTO> items;

    @SuppressLint("HandlerLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_franquicias, container, false);
        initViews(rootView);
        return rootView;

    }

    private void initViews(View rootView ) {
        webView = rootView.findViewById(R.id.webview_franquicias);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setNestedScrollingEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewFranchise(rootView.findViewById(R.id.pbWebView)));
        try {

            WebSettings webSettings = webView.getSettings();
            // Without this, links targeting a new window would load in this same WebView and
            // onCreateWindow below would never run.
            webSettings.setSupportMultipleWindows(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                webSettings.setMediaPlaybackRequiresUserGesture(false);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // The hit test describes the element last touched, so for a tapped link
                    // getExtra holds its address.
                    WebView.HitTestResult result = view.getHitTestResult();
                    String data = result.getExtra();
                    // A window opened by script, not by a tapped link, has no address to open.
                    if (data == null) {
                        return false;
                    }
                    Context context = view.getContext();
                    // ACTION_VIEW lets the system pick an app that can show the address, such as a
                    // browser.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                    context.startActivity(browserIntent);
                    // False tells WebView no window was created, since the link has been handed
                    // outside the app.
                    return false;
                }
            });
            webView.loadUrl( "https://www.burgerapp.example/franquicias-app");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
