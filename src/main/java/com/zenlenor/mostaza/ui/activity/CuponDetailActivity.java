/*
 * Shows one coupon using values from the launching intent: its code, an HTML description, an
 * expiry line, a promo image and a QR image. It also lets the user delete the coupon from the
 * menu. onCreate runs initViews first, because setColors and the toolbar listener use the views it
 * binds, and then fills the screen from the intent. The QR image is requested from the backend
 * with the stored auth header; if that fails, handler posts loadQrAlter to build the image from a
 * public QR generator instead. deleteCoupon checks connectivity, shows a progress dialog, sends
 * the removal request and reports the outcome in a dialog.
 */
package com.zenlenor.mostaza.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.zenlenor.mostaza.MostazaApplication;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.ResponseDTO;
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

public class CuponDetailActivity extends AppCompatActivity {

    /**
     * Parsed once when the class loads; Color.parseColor throws IllegalArgumentException for a
     * string it cannot read, which would fail class initialization.
     */
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);

    /**
     * Intent extra keys the launcher must fill; COUPON_CODE feeds the code text and the QR
     * request, and PROMO_CODE feeds the image lookup and deleteCoupon.
     */
    public static final String COUPON_CODE = "COUPON_CODE";
    public static final String COUPON_URL = "COUPON_URL";
    public static final String COUPON_VENC = "COUPON_VENC";
    public static final String PROMO_TEXT = "PROMO_TEXT";
    public static final String PROMO_CODE = "PROMO_CODE";
    /**
     * cuponUrlImage decides which of the three image sources is used; cuponCode is reused by the
     * QR fallback.
     */
    private String cuponCode, cuponUrlImage;

    private ImageView ivScroll;
    private ProgressBar pbCuponImageQR;
    private Toolbar toolbar;

    /**
     * Built on the thread that creates the activity, so posted work runs on the UI thread after
     * the current Glide callback has returned.
     */
    Handler handler = new Handler();

    /**
     * Everything after the intent check depends on initViews having set toolbar, ivScroll and
     * pbCuponImageQR first.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cupon_detail);

        initViews();

        // setColors uses window bar-color APIs that exist only from API 21, hence the version
        // gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setColors();

        if (getIntent() != null) {

            this.cuponCode = getIntent().getStringExtra(COUPON_CODE);
            this.cuponUrlImage = getIntent().getStringExtra(COUPON_URL);


            ((TextView) findViewById(R.id.tvCode)).setText(this.cuponCode);

            //Setear descripcion, con HTML
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ((TextView) findViewById(R.id.tvDescripcion)).setText(Html.fromHtml(getIntent().getStringExtra(PROMO_TEXT), Html.FROM_HTML_MODE_COMPACT));
            else
                ((TextView) findViewById(R.id.tvDescripcion)).setText(Html.fromHtml(getIntent().getStringExtra(PROMO_TEXT)));

            ((TextView) findViewById(R.id.tvVencimiento)).setText("Vence el " + getIntent().getStringExtra(COUPON_VENC));


            //Setear imagen
            ImageView image = findViewById(R.id.ivCupon);

            // Picks the promo image source in order: URL extra, bundled drawable, backend
            // download. For example, with no URL and PROMO_CODE "12", getIdentifier looks for a
            // drawable named "pc12" and returns 0 if there is none, so the image is fetched from
            // the backend path with "12" appended.
            if (this.cuponUrlImage != null && !this.cuponUrlImage.isEmpty()) {
                // DiskCacheStrategy.ALL keeps both the source and the resized image on disk, so
                // reopening the same coupon can skip the network.
                Glide.with(this)
                        .load(this.cuponUrlImage)
                        .apply(new RequestOptions()
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(image);
            } else if (this.getResources().getIdentifier("pc" + getIntent().getStringExtra(PROMO_CODE), "drawable", this.getPackageName()) == 0) {

                //sin drawable local, se descarga la imagen de la promo
                Glide.with(this)
                        .load(NetworkUtils.backend("http://admin.coupons-backend.example/api/promos/image/") + getIntent().getStringExtra(PROMO_CODE))
                        .apply(new RequestOptions()
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true))
                        .into(image);
            } else
                image.setImageDrawable(ContextCompat.getDrawable(this, this.getResources().getIdentifier("pc" + getIntent().getStringExtra(PROMO_CODE), "drawable", this.getPackageName())));

            //Seteo QR

            SharedPreferences pref = MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
            // Both default to "", so with nothing stored the header below is a single space; with
            // "Bearer" and "abc" it is "Bearer abc".
            String tokenType = pref.getString("USER_TOKEN_TYPE", "");
            String accessToken = pref.getString("USER_ACCESS_TOKEN", "");

            // The Authorization header travels inside GlideUrl, so Glide sends it with the image
            // request itself.
            GlideUrl glideUrl = new GlideUrl(NetworkUtils.backend("https://admin.coupons-backend.example/api/coupons/qrcodes/") + this.cuponCode, new LazyHeaders.Builder()
                    .addHeader("Authorization", tokenType + " " + accessToken)
                    .build());

            // The spinner stays visible until either the QR load succeeds or loadQrAlter finishes,
            // whichever path runs.
            this.pbCuponImageQR.setVisibility(View.VISIBLE);

            // Memory cache is skipped, so each time the screen opens the QR is read from disk or
            // fetched again rather than reused from memory.
            Glide.with(this)
                    .load(glideUrl) // image url
                    .apply(new RequestOptions()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(true))
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // The spinner is not hidden here because the fallback load will hide
                            // it when it completes.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadQrAlter(cuponCode);
                                }
                            });

                            // Returning false leaves the default failure handling to Glide instead
                            // of marking the event as handled.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // A successful first load ends the QR step, and loadQrAlter is never
                            // called.
                            pbCuponImageQR.setVisibility(View.GONE);
                            return false;
                        }
                    })  // Any Glide's RequestListener implementation
                    .into((ImageView) findViewById(R.id.ivImagenQR));

        }

        // The arrow jumps the scroll view to its bottom edge.
        findViewById(R.id.ivScroll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScrollView) findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        // The toolbar's back arrow behaves like the system back action.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Second attempt at the QR, which needs no auth: it asks a public QR generator for a 150x150
     * image with a 30-pixel margin that encodes the coupon code.
     */
    private void loadQrAlter(String qrCode) {

        try {
            String url = "https://api.qrserver.com/v1/create-qr-code/?size=150x150&margin=30&data=" + qrCode;

            // Loads into the same ivImagenQR view as the first attempt, replacing its failed
            // request.
            Glide.with(this)
                    .load(url) // image url
                    .apply(new RequestOptions()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(true))
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Failure and success both hide the spinner, so nothing retries after
                            // this second attempt.
                            pbCuponImageQR.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            pbCuponImageQR.setVisibility(View.GONE);
                            return false;
                        }
                    })  // Any Glide's RequestListener implementation
                    .into((ImageView) findViewById(R.id.ivImagenQR));
        } catch (Exception ex) {

        }

    }


    /**
     * Must run after initViews, which sets toolbar, ivScroll and pbCuponImageQR and the navigation
     * icon, so getNavigationIcon() below is not null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setColors() {
        //Cambiar color de toolbar
        toolbar.setBackgroundColor(mainColor);

        //Cambiar color de texto toolbar
        toolbar.setTitleTextColor(fontColor);

        //Cabiar color de iconos toolbar
        toolbar.getNavigationIcon().mutate().setTint(fontColor);

        // The navigation bar and status bar take the same main color as the toolbar.
        getWindow().setNavigationBarColor(mainColor);

        getWindow().setStatusBarColor(mainColor);

        // Tints the scroll arrow to match the main color.
        ivScroll.setColorFilter(mainColor);

        ColorUtils.setTaskDescriptionVisuality(this);

        // SRC_IN recolors the spinner's own pixels while keeping its shape.
        pbCuponImageQR.getIndeterminateDrawable().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Binds the views the rest of the class uses and styles the title; it must run before
     * setColors and before any listener is set on toolbar.
     */
    private void initViews() {
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The custom typeface span covers the whole title, from index 0 to its length.
            SpannableString title = new SpannableString(getResources().getString(R.string.cupones));
            title.setSpan(new TypefaceSpanCustom(this, getString(R.string.font_poppins_bold_bar)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(title);
        }
        // Set after setDisplayHomeAsUpEnabled so that this icon replaces the default up arrow, and
        // setColors later tints it.
        this.toolbar.setNavigationIcon(R.drawable.ic_back_white);

        this.ivScroll = findViewById(R.id.ivScroll);
        this.pbCuponImageQR = findViewById(R.id.pbCuponImageQR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cupon_detail, menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Only the first menu item's icon is tinted.
            Drawable drawable = menu.getItem(0).getIcon();

            if (drawable != null) {
                // mutate() gives this icon its own state, so the color filter does not reach other
                // users of the same drawable.
                drawable.mutate();
                drawable.setColorFilter(fontColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The delete button only opens a confirmation dialog; no request is sent here.
            case R.id.btn_delete_cupon: {
                DialogUtils.getInstance().showDeleteAskDialog(this);
            }
            break;
            default:
                // Every other item, including the home arrow, goes to the default handling.
                return super.onOptionsItemSelected(item);
        }

        // Reached only after the delete case, marking the selection as consumed.
        return true;
    }

    /**
     * Deletes the coupon of the promo whose code came in the intent, as the client keys removal
     * by promo code; nothing is sent when the device reports no connection.
     */
    public void deleteCoupon() {

        // Checked before any dialog or request, so an offline device only sees the notice.
        if (!NetworkUtils.checkInternetConnection()) {

            DialogUtils.getInstance().showBasicDialog(this, R.string.app_name, R.string.no_internet_connection);
            return;
        }

        // This progress dialog is dismissed in both the response and the failure callback.
        DialogUtils.getInstance().showIndeterminateProgressDialog(this, R.string.eliminando_cupon);

        // The request is sent asynchronously through an authenticated service; Retrofit delivers
        // the callbacks on the Android main thread, so they can touch dialogs.
        ServiceAuthGenerator.createAuthService(CuponClient.class).removeCoupon(getIntent().getStringExtra(PROMO_CODE)).enqueue(new Callback<ResponseDTO>() {
            @Override
            public void onResponse(Call<ResponseDTO> call, Response<ResponseDTO> response) {
                DialogUtils.getInstance().dismissDialog();

                // Retrofit gives a null body for non-2xx responses, so HTTP errors end up here
                // together with empty replies.
                if (response == null || response.body() == null) {
                    DialogUtils.getInstance().showBasicDialog(CuponDetailActivity.this, R.string.error, getString(R.string.error_eliminar_cupon));
                    return;
                }

                // Any non-null body counts as a successful delete.
                DialogUtils.getInstance().showCuponDeletedDialog(CuponDetailActivity.this);

            }

            @Override
            public void onFailure(Call<ResponseDTO> call, Throwable t) {
                // Reached for network or conversion errors, which get the same error message as a
                // null body.
                try {
                    DialogUtils.getInstance().dismissDialog();
                    DialogUtils.getInstance().showBasicDialog(CuponDetailActivity.this, R.string.error, getString(R.string.error_eliminar_cupon));

                } catch (Exception ex) {

                }

            }
        });

    }


}
