/*
 * Offers a choice between two delivery options. Each button opens DeliveryActivity with the
 * boolean IS_PEDIDO_YA extra, true for one site and false for the other, and DeliveryActivity
 * turns that flag into the page it loads. onCreate reads colorPrimary, binds the toolbar in
 * initViews, applies theme colors from API 21, and then styles the benefits container and the
 * text.
 */
package com.zenlenor.mostaza.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.ui.customview.TextViewPlus;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.TypefaceSpanCustom;

public class DeliveryBaseActivity extends AppCompatActivity {

    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);
    private static int iconsColor = Color.parseColor(Constants.ICONS_COLOR);

    private Toolbar toolbar;
    /**
     * Fallback background for the benefits container on versions below API 21, where the main
     * color is not applied.
     */
    private int colorPrimary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_base);

        // Read before any view styling, since the container color below depends on it.
        colorPrimary = this.getResources().getColor(R.color.colorPrimary);

        initViews();

        // setColors calls setStatusBarColor, which needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setColors();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LinearLayout containerBeneficios = findViewById(R.id.containerBeneficios);

        // From API 21 the container uses the configured main color; older versions use the
        // resource colorPrimary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            containerBeneficios.setBackgroundColor(mainColor);
        else
            containerBeneficios.setBackgroundColor(colorPrimary);

        TextViewPlus textView_delivery_base = findViewById(R.id.textView_delivery_base);
        // The font color is applied on every API level, unlike the toolbar colors.
        textView_delivery_base.setTextColor(fontColor);

        findViewById(R.id.mPedidoYa).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(DeliveryBaseActivity.this, DeliveryActivity.class);
                    // true selects the default site in DeliveryActivity.initViews.
                    intent.putExtra("IS_PEDIDO_YA", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    DeliveryBaseActivity.this.startActivity(intent);

                } catch (Exception e) {
                }
            }
        });

        findViewById(R.id.mRappi).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(DeliveryBaseActivity.this, DeliveryActivity.class);
                    // false selects the alternative site in DeliveryActivity.initViews.
                    intent.putExtra("IS_PEDIDO_YA", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    DeliveryBaseActivity.this.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Must run before setColors and before the navigation listener in onCreate, since toolbar is
     * assigned here.
     */
    private void initViews() {

        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            SpannableString title = new SpannableString(getResources().getString(R.string.delivery));
            title.setSpan(new TypefaceSpanCustom(this, getString(R.string.font_poppins_bold_bar)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(title);
        }
    }


    /**
     * Only called behind the API 21 check in onCreate, which setStatusBarColor requires.
     */
    private void setColors() {

        //Cambiar color de toolbar
        toolbar.setBackgroundColor(mainColor);

        //Cambiar color de texto toolbar
        toolbar.setTitleTextColor(fontColor);

        getWindow().setStatusBarColor(mainColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView();
        }

        // No icon is set explicitly here; the up arrow comes from setDisplayHomeAsUpEnabled, so
        // the null check guards the tint.
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(fontColor, PorterDuff.Mode.SRC_ATOP);
    }
}
