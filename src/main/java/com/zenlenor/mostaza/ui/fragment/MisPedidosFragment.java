/*
 * Shows the web store's orders page inside a WebView and adds the device's last known coordinates
 * to the request when location permission is granted. onCreateView builds the fused location
 * client before initViews, because initViews configures the WebView (JavaScript, DOM storage, a
 * database path and a LocalStorage bridge) and then asks that client for the last location. The
 * page is loaded from whichever location callback fires, or loaded directly when permission is
 * missing. The back callback registered in onAttach reads the same webView field to walk back
 * through page history.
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.MenuTypeDTO;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.LocalStorageJavaScriptInterface;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

/**
 * Fragmento que muestra los pedidos
 * de la versión web del ecommerce
 *
 */
public class MisPedidosFragment extends Fragment {

    // Log
    private static final String TAG = MisPedidosFragment.class.getSimpleName();

    // Web
    private WebView webView;

    // Lista de navegación
    private List<MenuTypeDTO> items;
    
    // Colores
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);
    private static int iconsColor = Color.parseColor(Constants.ICONS_COLOR);

    // Ubicación
    private FusedLocationProviderClient mFusedLocationClient;



    public MisPedidosFragment() {
        // Requires empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create View
        View rootView = inflater.inflate(R.layout.fragment_mis_pedidos, container, false);
        // The client must exist before initViews, which calls getLastLocation on it; otherwise the
        // resulting exception is swallowed by the catch there and no page is ever loaded.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // Inicializar vistas
        initViews(rootView);

        return rootView;
    }

    /**
     * onAttach runs before onCreateView, so a back press can reach the callback while webView is
     * still null; the null check then falls through to the default back handling.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // While this fragment is active, back steps back through the WebView history; on the
        // first page, or on pages whose URL contains one of the listed segments, it leaves the
        // screen as usual.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                if (webView != null && webView.canGoBack() && webView.getUrl() != null && !(
                        webView.getUrl().contains("type-of-order") ||
                                webView.getUrl().contains("my-order") ||
                                webView.getUrl().contains("payment-method")
                )) {
                    // Example: with history behind it and a URL containing none of the three
                    // segments, back returns to the previous page; a URL containing my-order
                    // leaves the screen even when history exists.
                    webView.goBack();
                } else {
                    // Disabling this callback first lets the dispatcher pass the press to the next
                    // callback or the activity's default behaviour instead of calling this one
                    // again; re-enabling keeps it active for later presses.
                    setEnabled(false);
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        };
        // Tying the callback to the fragment's lifecycle means it only receives presses while the
        // fragment is started and is removed once the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }


    /**
     * Enlaza las vistas con los elementos de layout
     *
     * @param rootView
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private void initViews(View rootView) {
        webView = rootView.findViewById(R.id.webview_mis_pedidos);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setNestedScrollingEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewMisPedidos(rootView.findViewById(R.id.pbWebView)));
        try {
            // AGREGADO PARA LOCAL STORAGE
            webView.addJavascriptInterface(new LocalStorageJavaScriptInterface(getActivity().getApplicationContext()), "LocalStorage");
            WebSettings webSettings = webView.getSettings();
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            // getParentFile can return null, so the path is set only when the app's data directory
            // is known; the databases folder sits beside the files folder.
            if (getActivity() != null && getActivity().getFilesDir().getParentFile() != null) {
                webSettings.setDatabasePath(getActivity().getFilesDir().getParentFile().getPath() + "/databases/");
            }
            // FIN AGREGADO LOCAL STORAGE
            webSettings.setJavaScriptEnabled(true);
            // LOAD_DEFAULT reuses cached resources according to their HTTP cache headers and
            // fetches from the network otherwise.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Lets page media start playing without a user tap.
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }
            webView.setWebChromeClient(new WebChromeClient());
            // Both fine and coarse location must be granted; if either is missing, the page is
            // loaded without coordinates.
            if (getActivity() != null &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The success, failure and cancel listeners each end in a loadUrl, so the task's
                // outcome always decides how the page is loaded; because they are bound to the
                // activity, they are dropped if it stops first.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(final Location location) {
                                // Got last known location. In some rare situations this can be null.
                                Log.d(TAG, "onSuccess: got location");
                                // getLastLocation yields null when no fix is cached. Example:
                                // latitude -34.6 and longitude -58.4 are appended as
                                // lat=-34.6&lng=-58.4 using Java's default double formatting.
                                if (location != null) {
                                    webView.loadUrl(
                                            "https://ecommerce.restaurant.example/mis-pedidos?lat=" +
                                                    location.getLatitude() + "&lng=" + location.getLongitude());
                                } else {
                                    webView.loadUrl("https://ecommerce.restaurant.example/mis-pedidos");
                                }
                            }
                        })
                        .addOnFailureListener(getActivity(), new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                webView.loadUrl("https://ecommerce.restaurant.example/mis-pedidos");
                            }
                        })
                        .addOnCanceledListener(getActivity(), new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                                webView.loadUrl("https://ecommerce.restaurant.example/mis-pedidos");
                            }
                        });
            }else{
                // Without both location permissions, the page is loaded at once with no query
                // parameters.
                webView.loadUrl("https://ecommerce.restaurant.example/mis-pedidos");
            }
        }catch(Exception e){e.printStackTrace();}
    }

} // class MisPedidosFragment
