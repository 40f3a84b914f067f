/*
 * Shows a swipeable carousel of promotions loaded from the backend, with an HTML description and a
 * row of up to fifteen position dots for the selected page. Each onResume resets the shared
 * position and reloads the list through getPromos. The success callback swaps in the new list,
 * resizes the carousel and redraws the dots. Swiping updates currentPos through the page listener.
 * The download button reads currentPos in getCoupon, after a login check, to request a coupon for
 * that promo and open CuponDetailActivity with its details. On Lollipop and later, colors come
 * from the configured theme constants; older devices use fixed resources.
 */
package com.zenlenor.mostaza.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenlenor.mostaza.MostazaApplication;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.CuponDTO;
import com.zenlenor.mostaza.dto.PromoDTO;
import com.zenlenor.mostaza.network.ServiceAuthGenerator;
import com.zenlenor.mostaza.network.ServiceGenerator;
import com.zenlenor.mostaza.network.client.CuponClient;
import com.zenlenor.mostaza.network.client.PromosClient;
import com.zenlenor.mostaza.util.ColorUtils;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.DialogUtils;
import com.zenlenor.mostaza.util.NetworkUtils;
import com.zenlenor.mostaza.util.TypefaceSpanCustom;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BeneficiosQRActivity extends AppCompatActivity {

    private static final String TAG = BeneficiosQRActivity.class.getName();
    private Toolbar toolbar;
    /**
     * Static, so the value is shared by every instance of this screen. It is written by onResume
     * (reset to 0) and by the page listener. getCoupon reads it to choose which promo to request.
     */
    private static int currentPos = 0;
    private LinearLayout btnDownload;
    /**
     * Resolved once in onCreate. It is used as the container background only below Lollipop, where
     * the configured mainColor is not applied.
     */
    private int colorPrimary;

    private Context mContext;
    /**
     * Starts empty, so the carousel is created with zero pages. The whole list is replaced by the
     * response body in getPromos; every index lookup in this class reads the current list.
     */
    List<PromoDTO> promos = new ArrayList<>();
    private TextView tvDescripcion;
    private ProgressBar pbLoading;
    private LinearLayout containerBeneficios, contentLayout;
    private LinearLayout dotsContainer;

    //colors
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);
    private static int iconsColor = Color.parseColor(Constants.ICONS_COLOR);

    //dots styles
    private ImageView dot1, dot2, dot3, dot4, dot5, dot6, dot7, dot8, dot9, dot10, dot11, dot12, dot13,
                        dot14, dot15;

    /**
     * The page count and image listener are set twice: once in initViews with the empty list, and
     * again after each successful promo load.
     */
    CarouselView carouselView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beneficiosqr);

        // The application context is kept for the drawable recoloring in setColors.
        mContext = getApplicationContext();

        colorPrimary = getResources().getColor(R.color.colorPrimary);

        initViews();

        // setColors uses window bar colors and drawable tinting, which exist only from API 21 on.
        // Older devices keep the colors from the layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setColors();

        // The toolbar's up arrow behaves exactly like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is wrapped in a span covering its whole length, so the custom bold
            // typeface applies to every character.
            SpannableString s = new SpannableString(getResources().getString(R.string.delivery));
            s.setSpan(new TypefaceSpanCustom(this, getString(R.string.font_poppins_bold_bar)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        btnDownload = findViewById(R.id.btnDownload);
        tvDescripcion = findViewById(R.id.tvDescripcion);
        pbLoading = findViewById(R.id.pbLoading);
        containerBeneficios = findViewById(R.id.containerBeneficios);
        contentLayout = findViewById(R.id.contentLayout);

        dotsContainer = findViewById(R.id.dotsContainer);
        dot1 = findViewById(R.id.dot1); dot2 = findViewById(R.id.dot2); dot3 = findViewById(R.id.dot3); dot4 = findViewById(R.id.dot4); dot5 = findViewById(R.id.dot5);
        dot6 = findViewById(R.id.dot6); dot7 = findViewById(R.id.dot7); dot8 = findViewById(R.id.dot8); dot9 = findViewById(R.id.dot9); dot10 = findViewById(R.id.dot10);
        dot11 = findViewById(R.id.dot11); dot12 = findViewById(R.id.dot12); dot13 = findViewById(R.id.dot13); dot14 = findViewById(R.id.dot14); dot15 = findViewById(R.id.dot15);

        // Every dot starts in the "off" image before any promo is loaded.
        dot1.setImageResource(R.drawable.ic_boton_off);
        dot2.setImageResource(R.drawable.ic_boton_off);
        dot3.setImageResource(R.drawable.ic_boton_off);
        dot4.setImageResource(R.drawable.ic_boton_off);
        dot5.setImageResource(R.drawable.ic_boton_off);
        dot6.setImageResource(R.drawable.ic_boton_off);
        dot7.setImageResource(R.drawable.ic_boton_off);
        dot8.setImageResource(R.drawable.ic_boton_off);
        dot9.setImageResource(R.drawable.ic_boton_off);
        dot10.setImageResource(R.drawable.ic_boton_off);
        dot11.setImageResource(R.drawable.ic_boton_off);
        dot12.setImageResource(R.drawable.ic_boton_off);
        dot13.setImageResource(R.drawable.ic_boton_off);
        dot14.setImageResource(R.drawable.ic_boton_off);
        dot15.setImageResource(R.drawable.ic_boton_off);

        findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login state is a boolean in private shared preferences. A missing key counts as
                // logged out, so a fresh install always gets the login dialog instead of a coupon
                // request.
                SharedPreferences sharedPreferences = MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
                boolean isUserLogged = sharedPreferences.getBoolean("USER_LOGGED", false);

                if(isUserLogged){
                    getCoupon();
                } else {
                    DialogUtils.getInstance().showNeedLoginDialog(BeneficiosQRActivity.this);
                }
            }
        });

        carouselView = findViewById(R.id.carouselView);
        // promos is still empty here, so this creates a carousel with no pages until getPromos
        // succeeds.
        carouselView.setPageCount(promos.size());
        // The library's own indicator is hidden because the fifteen ImageView dots act as the
        // indicator instead.
        carouselView.setIndicatorVisibility(View.GONE);
        carouselView.addOnPageChangeListener(pageChangeListener);

        //set image listener for promos
        carouselView.setImageListener(imageListener);
        // The slide interval is set so large that pages change by swiping rather than by the
        // auto-advance timer in practice.
        carouselView.setSlideInterval(999999999);
    }

    private void setColors() {
        toolbar.setBackgroundColor(mainColor);
        toolbar.setTitleTextColor(fontColor);
        getWindow().setNavigationBarColor(mainColor);
        getWindow().setStatusBarColor(mainColor);

        // mutate() gives the button its own drawable state, so recoloring does not change other
        // views that share the same background resource. The cast requires the button background
        // to be a GradientDrawable.
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) btnDownload.getBackground().mutate(), mainColor, fontColor, mContext);

        // A tint of fontColor is then applied on top of the solid and stroke colors set just
        // above.
        btnDownload.getBackground().mutate().setTint(fontColor);

        tvDescripcion.setTextColor(fontColor);

        // SRC_IN keeps the spinner's shape but paints it entirely in mainColor.
        pbLoading.getIndeterminateDrawable().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        TextView tvDownloadCoupon = findViewById(R.id.tvDownloadCoupon);
        tvDownloadCoupon.setTextColor(mainColor);
    }

    private void getCoupon() {
        // With no connection, no progress dialog is shown and no request is made.
        if(!NetworkUtils.checkInternetConnection()){
            DialogUtils.getInstance().showBasicDialog(this, R.string.app_name, R.string.no_internet_connection);
            return;
        }

        // The list is empty until the first successful load, so a tap before then does nothing.
        if(promos.size() < 1) return;

        DialogUtils.getInstance().showIndeterminateProgressDialog(this, R.string.obteniendo_cupon);

        // The promo at currentPos is the one shown in the carousel, because the page listener
        // keeps the two in sync. Its code is sent as a string through the authenticated client.
        Call<CuponDTO> call = ServiceAuthGenerator.createAuthService(CuponClient.class).getCoupon(String.valueOf(promos.get(currentPos).getCode()));

        call.enqueue(new Callback<CuponDTO>() {
            @Override
            public void onResponse(Call<CuponDTO> call, Response<CuponDTO> response) {
                // The progress dialog opened above is dismissed first, whatever the outcome, in
                // both this callback and onFailure.
                DialogUtils.getInstance().dismissDialog();

                if(response == null || response.body() == null){
                    DialogUtils.getInstance().showBasicDialog(BeneficiosQRActivity.this, R.string.error, R.string.error_obtener_cupon);
                }else {
                    // Only two statuses are acted on. 200 opens the coupon detail screen. 226
                    // shows the server's message text from the body in a dialog.
                    if (response.code() == 200) {
                        CuponDTO cuponDTO = response.body();
                        //start new activity
                        Intent intent = new Intent(BeneficiosQRActivity.this, CuponDetailActivity.class);
                        // The extras combine fields from the coupon itself (code, expiration) with
                        // fields from its nested promo (code, image URL, description).
                        intent.putExtra("PROMO_CODE", String.valueOf(cuponDTO.getPromoDTO().getCode()));
                        intent.putExtra("COUPON_CODE", cuponDTO.getCode());
                        intent.putExtra("COUPON_URL", cuponDTO.getPromoDTO().getImageUrl());
                        intent.putExtra("COUPON_VENC", cuponDTO.getExpirationDate());
                        intent.putExtra("PROMO_TEXT", cuponDTO.getPromoDTO().getDescription());
                        startActivity(intent);
                    } else if(response.code() == 226){
                        DialogUtils.getInstance().showBasicDialog(BeneficiosQRActivity.this, R.string.ups, response.body().getResponse());
                    }
                }
            }

            @Override
            public void onFailure(Call<CuponDTO> call, Throwable t) {
                Log.d(TAG, "onFailure: "+t.toString());
                Log.d(TAG, "onFailure: "+call.toString());
                // Any exception while dismissing or showing the dialogs is swallowed, so a late
                // failure callback cannot crash the app.
                try {
                    DialogUtils.getInstance().dismissDialog();
                    DialogUtils.getInstance().showBasicDialog(BeneficiosQRActivity.this, R.string.error, getString(R.string.error_obtener_cupon));
                }catch (Exception ignored){}
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The position is reset before reloading because the new list may be shorter, and the
        // first page is the one shown after a load.
        currentPos = 0;
        // Promos are fetched again on every resume, including on return from the coupon detail or
        // login screens.
        getPromos();
    }

    public void startLoginActivity(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
            // This is the only place currentPos follows the user's swipes, and getCoupon depends
            // on it.
            currentPos = position;

            // From Android N on, the flagged fromHtml overload is used in compact mode; older
            // versions only have the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvDescripcion.setText(Html.fromHtml(promos.get(currentPos).getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                tvDescripcion.setText(Html.fromHtml(promos.get(currentPos).getDescription()));
            }

            // The position is passed on as is; setColoredDot reduces it modulo fifteen.
            setColoredDot(currentPos);
        }

        @Override
        public void onPageScrollStateChanged(int state) { }
    };

    //loads a bundled drawable for the promo if present, otherwise the remote image
    private ImageListener imageListener = new ImageListener() {
        @Override
        public void setImageForPosition(int position, ImageView imageView) {

            // The drawable name is built as "pc" followed by the promo code, so code 42 looks for
            // a drawable named pc42. getIdentifier returns 0 when no such resource is packaged.
            int id = getResources().getIdentifier("pc" + promos.get(position).getCode(), "drawable", getPackageName());
            if (id != 0) {
                imageView.setImageDrawable(ContextCompat.getDrawable(BeneficiosQRActivity.this, id));
            } else {

                // The placeholder is shown while Glide loads either remote image below.
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.beneficios_vacio);

                String urlImage = promos.get(position).getImageUrl();
                // A non-empty image URL from the promo takes precedence, and its download is
                // cached on disk with DiskCacheStrategy.ALL.
                if (urlImage != null && !urlImage.isEmpty()) {
                    Glide.with(BeneficiosQRActivity.this)
                            .load(urlImage)
                            .apply(requestOptions.fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(imageView);
                } else {
                // Without an image URL, the image path is built from the backend helper plus the
                // promo code. This load skips the memory cache, so each bind goes back to the disk
                // cache or the network.
                Glide.with(BeneficiosQRActivity.this).load(NetworkUtils.backend("http://admin.promos-host.example/api/promosv2/image/") + promos.get(position).getCode())
                        .apply(requestOptions.fitCenter().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(true))
                        .into(imageView);
                }
            }
        }
    };

    private void getPromos() {
        // Offline, the progress bar is hidden and a dialog is shown. The content stays in whatever
        // state it was in.
        if (!NetworkUtils.checkInternetConnection()) {
            DialogUtils.getInstance().showBasicDialog(BeneficiosQRActivity.this, R.string.app_name, R.string.no_internet_connection);
            pbLoading.setVisibility(View.GONE);
            return;
        }

        // Before the request, the loading state is shown: neutral background, visible spinner, and
        // hidden content and dots.
        containerBeneficios.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        pbLoading.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        dotsContainer.setVisibility(View.GONE);

        Call<List<PromoDTO>> call = ServiceGenerator.createService(PromosClient.class).listPromosQR();
        call.enqueue(new Callback<List<PromoDTO>>() {
            @Override
            public void onResponse(Call<List<PromoDTO>> call, Response<List<PromoDTO>> response) {

                // A null body and an empty list are handled the same way. The spinner is hidden
                // but the content and dots stay hidden, so the screen shows only the dialog.
                if(response == null || response.body() == null || response.body().size() <= 0){
                    DialogUtils.getInstance().showBasicDialog(BeneficiosQRActivity.this, R.string.ups, R.string.no_hay_promos);
                    pbLoading.setVisibility(View.GONE);
                } else {

                    promos = response.body();

                    // The page count is updated before the listener is set again, so the carousel
                    // rebinds its pages against the new list.
                    carouselView.setPageCount(promos.size());
                    carouselView.setImageListener(imageListener);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The first description is set directly because selecting page 0 here does
                        // not trigger the page listener.
                        tvDescripcion.setText(Html.fromHtml(promos.get(0).getDescription(), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        tvDescripcion.setText(Html.fromHtml(promos.get(0).getDescription()));
                    }

                    //container background color
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        containerBeneficios.setBackgroundColor(mainColor);
                    } else {
                        containerBeneficios.setBackgroundColor(colorPrimary);
                    }

                    pbLoading.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    dotsContainer.setVisibility(View.VISIBLE);
                    // The dots are laid out for the new size and the first one is highlighted,
                    // matching currentPos reset to 0 in onResume.
                    drawDots(promos.size());
                    setColoredDot(0);
                }
            }

            @Override
            public void onFailure(Call<List<PromoDTO>> call, Throwable t) {
                // As in getCoupon, exceptions from updating the views or showing the dialog are
                // swallowed.
                try {
                    pbLoading.setVisibility(View.GONE);
                    DialogUtils.getInstance().showBasicDialog(BeneficiosQRActivity.this, R.string.error, R.string.error_promos);
                }catch (Exception ignored){}
            }
        });
    }

    /**
     * Makes the first size dots visible, up to fifteen, and hides the rest. For example, size 4
     * shows dot1 to dot4, and size 20 shows all fifteen.
     */
    private void drawDots(int size){
        // Every dot is hidden first, so reloading a shorter list leaves no extra dots visible from
        // an earlier load.
        for (ImageView dot : new ImageView[]{dot1, dot2, dot3, dot4, dot5, dot6, dot7, dot8, dot9, dot10, dot11, dot12, dot13, dot14, dot15}) {
            dot.setVisibility(View.GONE);
        }
        if(size > 0) dot1.setVisibility(View.VISIBLE);
        if(size > 1) dot2.setVisibility(View.VISIBLE);
        if(size > 2) dot3.setVisibility(View.VISIBLE);
        if(size > 3) dot4.setVisibility(View.VISIBLE);
        if(size > 4) dot5.setVisibility(View.VISIBLE);
        if(size > 5) dot6.setVisibility(View.VISIBLE);
        if(size > 6) dot7.setVisibility(View.VISIBLE);
        if(size > 7) dot8.setVisibility(View.VISIBLE);
        if(size > 8) dot9.setVisibility(View.VISIBLE);
        if(size > 9) dot10.setVisibility(View.VISIBLE);
        if(size > 10) dot11.setVisibility(View.VISIBLE);
        if(size > 11) dot12.setVisibility(View.VISIBLE);
        if(size > 12) dot13.setVisibility(View.VISIBLE);
        if(size > 13) dot14.setVisibility(View.VISIBLE);
        if(size > 14) dot15.setVisibility(View.VISIBLE);
    }

    /**
     * Every dot is first returned to its inactive look, then the one at pos modulo fifteen is
     * highlighted. From Lollipop on this is done with color filters (iconsColor off, fontColor
     * on); below it, the off and on images are swapped. For example, pos 17 gives 17 % 15 = 2,
     * which highlights dot3, and pos 15 wraps back to dot1.
     */
    private void setColoredDot(int pos) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dot1.setColorFilter(iconsColor);
            dot2.setColorFilter(iconsColor);
            dot3.setColorFilter(iconsColor);
            dot4.setColorFilter(iconsColor);
            dot5.setColorFilter(iconsColor);
            dot6.setColorFilter(iconsColor);
            dot7.setColorFilter(iconsColor);
            dot8.setColorFilter(iconsColor);
            dot9.setColorFilter(iconsColor);
            dot10.setColorFilter(iconsColor);
            dot11.setColorFilter(iconsColor);
            dot12.setColorFilter(iconsColor);
            dot13.setColorFilter(iconsColor);
            dot14.setColorFilter(iconsColor);
            dot15.setColorFilter(iconsColor);
        } else {
            dot1.setImageResource(R.drawable.ic_boton_off);
            dot2.setImageResource(R.drawable.ic_boton_off);
            dot3.setImageResource(R.drawable.ic_boton_off);
            dot4.setImageResource(R.drawable.ic_boton_off);
            dot5.setImageResource(R.drawable.ic_boton_off);
            dot6.setImageResource(R.drawable.ic_boton_off);
            dot7.setImageResource(R.drawable.ic_boton_off);
            dot8.setImageResource(R.drawable.ic_boton_off);
            dot9.setImageResource(R.drawable.ic_boton_off);
            dot10.setImageResource(R.drawable.ic_boton_off);
            dot11.setImageResource(R.drawable.ic_boton_off);
            dot12.setImageResource(R.drawable.ic_boton_off);
            dot13.setImageResource(R.drawable.ic_boton_off);
            dot14.setImageResource(R.drawable.ic_boton_off);
            dot15.setImageResource(R.drawable.ic_boton_off);
        }
        // A negative pos would give a negative remainder that matches no case, leaving every dot
        // inactive.
        switch (pos%15) {
            case 0:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot1.setColorFilter(fontColor);
                else
                    dot1.setImageResource(R.drawable.ic_boton_on);
                break;
            case 1:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot2.setColorFilter(fontColor);
                else
                    dot2.setImageResource(R.drawable.ic_boton_on);
                break;
            case 2:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot3.setColorFilter(fontColor);
                else
                    dot3.setImageResource(R.drawable.ic_boton_on);
                break;
            case 3:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot4.setColorFilter(fontColor);
                else
                    dot4.setImageResource(R.drawable.ic_boton_on);
                break;
            case 4:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot5.setColorFilter(fontColor);
                else
                    dot5.setImageResource(R.drawable.ic_boton_on);
                break;
            case 5:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot6.setColorFilter(fontColor);
                else
                    dot6.setImageResource(R.drawable.ic_boton_on);
                break;
            case 6:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot7.setColorFilter(fontColor);
                else
                    dot7.setImageResource(R.drawable.ic_boton_on);
                break;
            case 7:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot8.setColorFilter(fontColor);
                else
                    dot8.setImageResource(R.drawable.ic_boton_on);
                break;
            case 8:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot9.setColorFilter(fontColor);
                else
                    dot9.setImageResource(R.drawable.ic_boton_on);
                break;
            case 9:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot10.setColorFilter(fontColor);
                else
                    dot10.setImageResource(R.drawable.ic_boton_on);
                break;
            case 10:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot11.setColorFilter(fontColor);
                else
                    dot11.setImageResource(R.drawable.ic_boton_on);
                break;
            case 11:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot12.setColorFilter(fontColor);
                else
                    dot12.setImageResource(R.drawable.ic_boton_on);
                break;
            case 12:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot13.setColorFilter(fontColor);
                else
                    dot13.setImageResource(R.drawable.ic_boton_on);
                break;
            case 13:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot14.setColorFilter(fontColor);
                else
                    dot14.setImageResource(R.drawable.ic_boton_on);
                break;
            case 14:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dot15.setColorFilter(fontColor);
                else
                    dot15.setImageResource(R.drawable.ic_boton_on);
                break;
        }
    }
}
