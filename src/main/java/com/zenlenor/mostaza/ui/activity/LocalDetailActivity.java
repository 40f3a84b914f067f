/*
 * Shows a store's name, address and opening text, plus a map of its location, all taken from
 * intent extras keyed by the LOCAL_ constants. onCreate binds the views, recolors them on API 21
 * and up, and wires a button that starts turn-by-turn navigation in the maps app. It then drives
 * the MapView lifecycle by hand; once the map is ready, a marker is dropped and the camera is
 * animated to it. onResume, onPause and onDestroy forward to the MapView, which needs these calls
 * to render and release the map.
 */
package com.zenlenor.mostaza.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.ui.customview.TextViewPlus;
import com.zenlenor.mostaza.util.ColorUtils;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.TypefaceSpanCustom;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocalDetailActivity extends AppCompatActivity {
    /**
     * Callers must use these keys. LAT and LNG are read as doubles and default to -1 when missing.
     */
    public static final String LOCAL_NAME = "LOCAL_NAME";
    public static final String LOCAL_ADDRESS = "LOCAL_ADDRESS";
    public static final String LOCAL_OPEN = "LOCAL_OPEN";
    public static final String LOCAL_LAT = "LOCAL_LAT";
    public static final String LOCAL_LNG = "LOCAL_LNG";
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);
    private Toolbar toolbar;
    private TextViewPlus btnNavigation;
    private Double local_lat;
    private Double local_lng;
    MapView mMapView;
    private GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_detail);

        // initViews must run before setColors, because setColors uses the toolbar and
        // btnNavigation fields it assigns.
        initViews();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            setColors();
        }

        // -1 marks a missing coordinate, so a real latitude or longitude of exactly -1 is treated
        // as absent.
        local_lat = getIntent().getDoubleExtra(LOCAL_LAT, -1);
        local_lng = getIntent().getDoubleExtra(LOCAL_LNG, -1);
        ((TextView)findViewById(R.id.tvName)).setText(getIntent().getStringExtra(LOCAL_NAME));
        ((TextView)findViewById(R.id.tvAddress)).setText(getIntent().getStringExtra(LOCAL_ADDRESS));
        ((TextView)findViewById(R.id.tvOpen)).setText(getIntent().getStringExtra(LOCAL_OPEN));

        btnNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // The raw doubles are concatenated into the URI. With both extras missing, the
                    // URI becomes "google.navigation:q=-1.0,-1.0", because Double prints -1 as
                    // "-1.0".
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + local_lat + "," + local_lng);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Limiting the intent to the maps app package makes startActivity throw
                    // ActivityNotFoundException when that app is absent. The exception is caught,
                    // and a non-cancelable dialog is shown instead.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }catch(ActivityNotFoundException f){
                    new MaterialDialog.Builder(LocalDetailActivity.this).title("Google maps")
                            .content("No esta instalado.")
                            .positiveText(R.string.ok)
                            .cancelable(false).show();
                }
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // MapView needs its host's lifecycle calls forwarded. It is resumed right away so the map
        // starts before the activity's own onResume, which resumes it a second time.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();

        // MapsInitializer prepares the Maps classes, such as BitmapDescriptorFactory, before the
        // ready callback uses them. A failure is only printed, and setup continues.
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;
                // For dropping a marker at a point on the Map
                LatLng local = null;
                // A marker is placed only when both coordinates differ from -1; if either one is
                // -1, there is no marker.
                if(local_lat != -1 && local_lng != -1)
                    local = new LatLng(local_lat, local_lng);
                BitmapDescriptor icon;
                // Devices below API 21 get a separate marker drawable.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.map_mark);
                else
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.map_mark_old_versions);
                if(local != null)
                    googleMap.addMarker(new MarkerOptions().position(local).icon(icon));

                // Both branches zoom to level 15. Without a location, the camera goes to a fixed
                // default coordinate instead of the marker.
                CameraPosition cameraPosition;

                // For zooming automatically to the location of the marker
                if(local != null)
                    cameraPosition = new CameraPosition.Builder().target(local).zoom(15).build();
                else
                    cameraPosition = new CameraPosition.Builder().target(new LatLng(-34.603839, -58.380471)).zoom(15).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity, mirroring onResume, where the activity resumes
        // first.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The map is released before the activity is destroyed.
        mMapView.onDestroy();
        super.onDestroy();
    }

    /**
     * The window bar colors set here require API 21, which is why onCreate guards this call.
     */
    private void setColors(){
        toolbar.setBackgroundColor(mainColor);
        toolbar.setTitleTextColor(fontColor);
        getWindow().setNavigationBarColor(mainColor);
        getWindow().setStatusBarColor(mainColor);
        btnNavigation.getBackground().mutate().setTint(mainColor);
        btnNavigation.setTextColor(fontColor);
        TextView tvName = findViewById(R.id.tvName);
        tvName.setTextColor(mainColor);
        TextView tvAddress = findViewById(R.id.tvAddress);
        tvAddress.setTextColor(mainColor);

        toolbar.setBackgroundColor(mainColor);
        toolbar.setTitleTextColor(fontColor);
        toolbar.getNavigationIcon().mutate().setTint(fontColor);
        ColorUtils.setTaskDescriptionVisuality(this);
    }

    private void initViews(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            SpannableString s = new SpannableString(getResources().getString(R.string.locales));
            s.setSpan(new TypefaceSpanCustom(this, getString(R.string.font_poppins_bold_bar)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        // The default up arrow is replaced with this icon, and setColors later tints it with
        // fontColor.
        toolbar.setNavigationIcon(R.drawable.ic_back_white);

        btnNavigation = findViewById(R.id.btnNavigation);

        mMapView = findViewById(R.id.mapView);
    }
}
