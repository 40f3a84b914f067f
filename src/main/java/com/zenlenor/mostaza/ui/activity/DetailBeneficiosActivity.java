/*
 * Shows one benefit's details, taken from the intent extras "code", "description", "imageUrl" and
 * "name", and lets the user request a coupon for it. onCreate reads the extras and calls
 * initViews, which binds the views, sets the toolbar title, loads the image and renders the HTML
 * description; on API 21 and up, setColors then recolors the views with the configured theme
 * colors. A tap on the download button goes to openDetail, which checks a stored login flag, and
 * then to getCoupon. getCoupon makes an asynchronous Retrofit call and opens CuponDetailActivity
 * on a 200 response. When the intent has no extras, the layout is shown but nothing is bound or
 * wired.
 */
package com.zenlenor.mostaza.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenlenor.mostaza.MostazaApplication;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.CuponDTO;
import com.zenlenor.mostaza.network.ServiceAuthGenerator;
import com.zenlenor.mostaza.network.client.CuponClient;
import com.zenlenor.mostaza.util.ColorUtils;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.DialogUtils;
import com.zenlenor.mostaza.util.NetworkUtils;
import com.zenlenor.mostaza.util.TypefaceSpanCustom;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailBeneficiosActivity extends AppCompatActivity {

    private static final String TAG = "DetailBeneficiosActivi";
    /**
     * Parsed once, when the class loads, from the strings in Constants. Color.parseColor throws
     * IllegalArgumentException on a malformed color string, which would make class initialization
     * fail.
     */
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);
    private static int iconsColor = Color.parseColor(Constants.ICONS_COLOR);
    private Context mContext;
    private int colorPrimary;
    private Toolbar toolbar;
    private String mCode;
    private String mDescription;
    private String mImageUrl;
    private String mName;
    private LinearLayout btnDownload, containerBeneficios;
    private TextView tvDescripcion;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promos_detail);
        Intent intent = getIntent();
        // Every view setup depends on extras being present, so an intent with no extras leaves the
        // screen without listeners, image or text.
        if(intent.getExtras() != null) {
            mCode = intent.getStringExtra("code");
            mDescription = intent.getStringExtra("description");
            mImageUrl = intent.getStringExtra("imageUrl");
            mName = intent.getStringExtra("name");
            // Used only as the container background below API 21, where setColors is skipped.
            colorPrimary = getResources().getColor(R.color.colorPrimary);
            initViews();
            // setColors relies on Drawable.setTint and toolbar tinting, which only exist from API
            // 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setColors();
            }
            mContext = getApplicationContext();
        }
    }

    private void initViews(){
        btnDownload = findViewById(R.id.promo_btn_download);
        tvDescripcion = findViewById(R.id.textview_promo_description);
        containerBeneficios = findViewById(R.id.detail_promo_layout);
        imageView = findViewById(R.id.promo_imageview);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is fixed text, with the custom typeface span covering its whole length.
            SpannableString s = new SpannableString("Beneficios");
            s.setSpan(new TypefaceSpanCustom(this, getString(R.string.font_poppins_bold_bar)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same mCode that names the fallback image is what gets sent to the coupon
                // request.
                openDetail(mCode);
            }
        });
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.beneficios_vacio);
        // A supplied URL is loaded with full disk caching. With no URL, the image is fetched from
        // a path built from mCode, skipping both the disk and memory caches, so it is downloaded
        // again on every display. The placeholder shows while either request is loading.
        if (mImageUrl != null && !mImageUrl.isEmpty()) {
            Glide.with(this).load(mImageUrl).apply(requestOptions.fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(imageView);
        } else {
            // The code is appended directly after the trailing slash with no encoding; for
            // example, code "12" makes the path end in "/image/12".
            String imagePath = NetworkUtils.backend("http://admin.burgers.example/api/promos/image/") + mCode;
            Glide.with(this).load(imagePath).apply(requestOptions.fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(imageView);
        }
        // The flag-taking overload of Html.fromHtml exists only from API 24; older devices use the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvDescripcion.setText(Html.fromHtml(mDescription, Html.FROM_HTML_MODE_COMPACT));
        } else {
            tvDescripcion.setText(Html.fromHtml(mDescription));
        }
        // Matches the split in onCreate: the configured main color on API 21 and up, the resource
        // primary color on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            containerBeneficios.setBackgroundColor(mainColor);
        } else {
            containerBeneficios.setBackgroundColor(colorPrimary);
        }

    }

    private void openDetail(String code) {
        // Login state comes from the "MOSTAZA_PREFERENCES" file under "USER_LOGGED". A missing
        // entry defaults to false and is treated as logged out, which shows the login dialog
        // instead of calling the server.
        SharedPreferences sharedPreferences = MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
        boolean userLogged = sharedPreferences.getBoolean("USER_LOGGED", false);
        if(userLogged){
            getCoupon(code);
        } else {
            DialogUtils.getInstance().showNeedLoginDialog(this);
        }
    }

    private void setColors(){
        // mutate() gives this button its own copy of the background state, so recoloring it does
        // not alter other views that share the same drawable resource. The solid/stroke change is
        // followed by a tint with fontColor.
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) btnDownload.getBackground().mutate(), mainColor,
                fontColor, mContext);
        btnDownload.getBackground().mutate().setTint(fontColor);
        tvDescripcion.setTextColor(fontColor);
        TextView tvPromoTitle = findViewById(R.id.textview_promo_download);
        tvPromoTitle.setTextColor(mainColor);
        toolbar.setBackgroundColor(mainColor);
        toolbar.setTitleTextColor(fontColor);
        toolbar.getNavigationIcon().mutate().setTint(fontColor);
    }

    private void getCoupon(String code){
        // Without a connection, a dialog is shown and the method returns before any request is
        // made. Otherwise a progress dialog opens, and both callbacks dismiss it.
        if (!NetworkUtils.checkInternetConnection()) {
            DialogUtils.getInstance().showBasicDialog(this, R.string.app_name, R.string.no_internet_connection);
            return;
        } else {
            DialogUtils.getInstance().showIndeterminateProgressDialog(this, R.string.obteniendo_cupon);
        }
        CuponClient cuponClient = ServiceAuthGenerator.createAuthService(CuponClient.class);

        Call<CuponDTO> call = cuponClient.getCoupon(code);

        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so showing dialogs and starting activities here is
        // allowed.
        call.enqueue(new Callback<CuponDTO>() {
            @Override
            public void onResponse(Call<CuponDTO> call, Response<CuponDTO> response) {
                DialogUtils.getInstance().dismissDialog();
                // Retrofit leaves body() null for non-2xx statuses, so error codes reach the else
                // branch. A 2xx response other than 200 or 226 only dismisses the progress dialog.
                if (response != null && response.body() != null) {
                    if(response.code() == 200) {
                        CuponDTO cuponDTO = response.body();
                        Intent intent = new Intent(DetailBeneficiosActivity.this, CuponDetailActivity.class);
                        // String.valueOf makes the promo code extra a String regardless of the
                        // type getCode returns. CuponDetailActivity reads the extras under these
                        // five keys.
                        intent.putExtra("PROMO_CODE", String.valueOf(cuponDTO.getPromoDTO().getCode()));
                        intent.putExtra("COUPON_CODE", cuponDTO.getCode());
                        intent.putExtra("COUPON_URL", cuponDTO.getPromoDTO().getImageUrl());
                        intent.putExtra("COUPON_VENC", cuponDTO.getExpirationDate());
                        intent.putExtra("PROMO_TEXT", cuponDTO.getPromoDTO().getDescription());
                        startActivity(intent);
                    } else if (response.code() == 226) {
                        DialogUtils.getInstance().showBasicDialog(DetailBeneficiosActivity.this, R.string.ups, response.body().getResponse());
                    }
                } else {
                    Log.d(TAG, "onResponse: " + call.toString());
                    Log.d(TAG, "onResponse: " + response.body());
                    DialogUtils.getInstance().showBasicDialog(DetailBeneficiosActivity.this, R.string.error, R.string.error_obtener_cupon);
                }
            }

            @Override
            public void onFailure(Call<CuponDTO> call, Throwable t) {
                Log.d(TAG, "onFailure: " + call.toString());
                Log.d(TAG, "onFailure: " + t.toString());
                // Any exception from dismissing or showing the dialogs is swallowed, so a failure
                // at that point cannot crash the callback.
                try {
                    DialogUtils.getInstance().dismissDialog();
                    DialogUtils.getInstance().showBasicDialog(DetailBeneficiosActivity.this, R.string.error, getString(R.string.error_obtener_cupon));
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Opens LoginActivity with no extras.
     */
    public void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
