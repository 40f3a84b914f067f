/*
 * Shows one of two delivery sites in a WebView; the boolean IS_PEDIDO_YA intent extra chooses
 * which one, and the default site is used when the extra is absent. initViews configures the
 * WebView and loads the page, then sets up the toolbar that setColors and the back listener rely
 * on. When the page asks for location, GeoWebChromeClient requests ACCESS_FINE_LOCATION if needed
 * and stores the WebView's callback in geolocationOrigin and geolocationCallback.
 * onRequestPermissionsResult later answers that callback with the user's choice.
 */
package com.zenlenor.mostaza.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.TypefaceSpanCustom;

public class DeliveryActivity extends AppCompatActivity {

    /**
     * Theme colors parsed once per class load from Constants.
     */
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);
    private static int iconsColor = Color.parseColor(Constants.ICONS_COLOR);

    private Toolbar toolbar;

    /**
     * Tags the location permission request so onRequestPermissionsResult can tell its answer apart
     * from others.
     */
    private static final int REQUEST_FINE_LOCATION = 1;

    private WebView webView;

    /**
     * Holds the WebView's geolocation callback until the runtime permission answer arrives.
     */
    public class GeoWebChromeClient extends WebChromeClient {
        /**
         * From API 23 a missing permission triggers a request and saves the callback; below 23
         * permissions are granted at install, so access is allowed at once.
         */
        @Override public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback) {
            final String geolocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(DeliveryActivity.this, geolocationPermission) != PackageManager.PERMISSION_GRANTED) {
                // We need to ask for permission
                if (!ActivityCompat.shouldShowRequestPermissionRationale(DeliveryActivity.this, geolocationPermission)) {
                    // The answer arrives asynchronously in onRequestPermissionsResult with request
                    // code REQUEST_FINE_LOCATION.
                    ActivityCompat.requestPermissions(DeliveryActivity.this, new String[] {geolocationPermission}, REQUEST_FINE_LOCATION);

                    // Save callback data
                    geolocationOrigin = origin;
                    // Only the latest origin and callback are kept; a second prompt before the
                    // answer overwrites the first.
                    geolocationCallback = callback;
                }
            } else {
                // Permission already granted. Allow JS to use geolocation
                callback.invoke(origin, true, false);
            }
        }
    }

    /**
     * Both stay null until a permission request is made, and they are not saved across activity
     * recreation.
     */
    private String geolocationOrigin;
    private GeolocationPermissions.Callback geolocationCallback;

    /**
     * Sends the user's answer to the WebView callback saved by GeoWebChromeClient; the false last
     * argument means the WebView does not remember the decision for the origin.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_FINE_LOCATION) {
            // A cancelled request gives an empty array, which denies.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            // A result can arrive with no stored callback, for example after the activity has been
            // recreated, so the null check is needed.
            if (geolocationCallback != null)
                geolocationCallback.invoke(geolocationOrigin, granted, false);
        }
    }

    /**
     * initViews runs before setColors because it is where toolbar is assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery);

        initViews();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setColors();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initViews() {

        // The default URL stays when the extra is missing; if the extra exists but is not a
        // boolean, getBooleanExtra falls back to true, which also gives the default site.
        this.webView = findViewById(R.id.webView);
        String url = "https://www.pedidosya.com.ar/cadenas/mostaza";
        if (getIntent() != null && getIntent().hasExtra("IS_PEDIDO_YA")) {
            url = getIntent().getBooleanExtra("IS_PEDIDO_YA", true)
                    ? "https://www.pedidosya.com.ar/cadenas/mostaza" : "https://www.rappi.com.ar/restaurantes/mostaza";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.webView.setNestedScrollingEnabled(true);

        // AppWebViewClients receives the pbWebView progress bar view.
        this.webView.setWebViewClient(new AppWebViewClients(findViewById(R.id.pbWebView)));

        try {
            WebSettings settings = webView.getSettings();
            // DOM storage and JavaScript are turned on for the site; LOAD_DEFAULT lets HTTP cache
            // headers decide when to reuse cached pages.
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // Without a WebChromeClient, the page's geolocation prompts never reach
            // GeoWebChromeClient.
            webView.setWebChromeClient(new GeoWebChromeClient());

            webView.loadUrl(url);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The toolbar is set up after the WebView, but still before setColors and the navigation
        // listener in onCreate use it.
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            SpannableString title = new SpannableString(getResources().getString(R.string.delivery_title));
            title.setSpan(new TypefaceSpanCustom(this, getString(R.string.font_poppins_bold_bar)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(title);
        }
    }



    /**
     * Gated to API 21 and up by its caller, because the window bar-color calls need that level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setColors() {
        getWindow().setNavigationBarColor(mainColor);

        getWindow().setStatusBarColor(mainColor);

        //Cambiar color de toolbar
        toolbar.setBackgroundColor(mainColor);

        //Cambiar color de texto toolbar
        toolbar.setTitleTextColor(fontColor);
    }
}
