/*
 * Shows the online ordering site inside a WebView, optionally in auto-pickup mode, and passes the
 * device's last known position to it as query parameters when location permission is already
 * granted. The mode comes from the "isAuto" argument read in onCreate, which initViews later uses
 * to build the address, so the arguments must be set before the view is created. Back presses walk
 * the WebView history except on order and payment pages, where they fall through to the activity.
 * The page also gets a LocalStorage JavaScript bridge and persistent DOM and database storage.
 */
package com.zenlenor.mostaza.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.LocalStorageJavaScriptInterface;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class EcommerceFragment extends Fragment {


    private static final String TAG = EcommerceFragment.class.getSimpleName();

    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);
    private static int iconsColor = Color.parseColor(Constants.ICONS_COLOR);

    private WebView webView;
    private String geolocationOrigin;
    private GeolocationPermissions.Callback geolocationCallback;
    private static final int REQUEST_FINE_LOCATION = 1;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Set once from the fragment arguments; true adds the auto-pickup query parameter and changes
     * how the location parameters are joined to the address.
     */
    private boolean isAuto = false;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_FINE_LOCATION:
                boolean allow = false;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    allow = true;
                }
                // The final false tells WebView not to remember this answer, so the origin is
                // asked again on its next geolocation request.
                if (geolocationCallback != null)
                    geolocationCallback.invoke(geolocationOrigin, allow, false);
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing bundle or a missing key both leave the default ordering mode.
            isAuto = getArguments().getBoolean("isAuto", false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created enabled, so it intercepts back presses from the moment it is registered.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Goes back only when there is history and the current address contains none of
                // the three order and payment markers; a null address also falls through to
                // leaving.
                if (webView != null && webView.canGoBack() && webView.getUrl() != null
                        && !(webView.getUrl().contains("type-of-order") || webView.getUrl().contains("my-order") || webView.getUrl().contains("payment-method"))) {
                    webView.goBack();
                } else {
                    // On the first page, or an order or payment page, back leaves the screen as
                    // usual.
                    setEnabled(false);
                    // Dispatching again while this callback is disabled hands the press to the
                    // next enabled callback or the activity's default handling; while enabled it
                    // would come straight back into this handler.
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    // Re-enabled so the next back press is intercepted again.
                    setEnabled(true);
                }
            }
        };
        // With the fragment as lifecycle owner the callback is active only while the fragment is
        // started and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_ecommerce, container, false);
        // Created before initViews because initViews uses it for the location lookup.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        initViews(rootView);
        return rootView;

    }

    private void initViews(View rootView ) {
        webView = rootView.findViewById(R.id.webview_ecommerce);
        String url = "https://ecommerce.burgerapp.example";
        // With auto-pickup the address already carries a query string ending in ?auto-pickup=1, so
        // the location parameters later join with & instead of ?.
        if (isAuto) {
            url += "?auto-pickup=1";
        }
        // Copied into a final local so the location listeners below can use it.
        final String finalUrl = url;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setNestedScrollingEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewEcommerce(rootView.findViewById(R.id.pbWebView)));
        try {

            // Pages reach the bridge object as window.LocalStorage through JavaScript, which is
            // enabled below.
            webView.addJavascriptInterface(new LocalStorageJavaScriptInterface(getActivity().getApplicationContext()), "LocalStorage");

            WebSettings webSettings = webView.getSettings();
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            if (getActivity() != null && getActivity().getFilesDir().getParentFile() != null) {
                // Points the WebView database at a databases folder inside the app's private data
                // directory.
                String databasePath = getActivity().getFilesDir().getParentFile().getPath() + "/databases/";
                webSettings.setDatabasePath(databasePath);
            }
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }
            webView.setWebChromeClient(new WebChromeClient() {
            });
            // Both fine and coarse location must already be granted; no permission is asked here,
            // and without them the page loads with no coordinates.
            if (getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Listeners tied to the activity are removed when it stops. Success, failure and
                // cancel each load the page once, with or without coordinates.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                Log.d(TAG, "onSuccess: got location");
                                if (location != null) {
                                    String urlContinuation;
                                    if (isAuto) {
                                        urlContinuation = "&";
                                    } else {
                                        urlContinuation = "?";
                                    }
                                    // With isAuto true and a fix at -34.6, -58.4 this loads the
                                    // base address followed by ?auto-pickup=1&lat=-34.6&lng=-58.4;
                                    // without auto-pickup it continues with ?lat=-34.6&lng=-58.4.
                                    webView.loadUrl(finalUrl + urlContinuation +
                                            "lat=" + location.getLatitude() +
                                            "&lng=" + location.getLongitude());
                                } else {
                                    // Success can still bring a null location, for example when no
                                    // fix is known yet; the page then loads without coordinates.
                                    webView.loadUrl(finalUrl);
                                }
                            }
                        })
                        .addOnFailureListener(getActivity(),new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                webView.loadUrl(finalUrl);
                            }
                        })
                        .addOnCanceledListener(getActivity(), new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                                webView.loadUrl(finalUrl);
                            }
                        });
            } else {
                webView.loadUrl(finalUrl);
            }
        } catch (Exception e) {
            // A failure during setup is only printed, and the WebView is left with whatever was
            // configured before it.
            e.printStackTrace();
        }
    }

}
