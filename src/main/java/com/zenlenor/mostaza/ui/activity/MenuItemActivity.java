/*
 * Shows the items of one menu type as a swipeable carousel with back and forward buttons. onCreate
 * reads the type id and name from the intent and builds the toolbar, pager and buttons in
 * initViews. On Lollipop and later it colors the bars, then loadMenuItems fetches the items in the
 * background. The pager starts with a one-item adapter and gets a new adapter when a non-empty
 * list arrives. refreshButtons runs after each button press and each adapter change so the arrows
 * match the current index and count.
 */
package com.zenlenor.mostaza.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.MenuItemDTO;
import com.zenlenor.mostaza.network.ExpectedSizeRequest;
import com.zenlenor.mostaza.network.ServiceGenerator;
import com.zenlenor.mostaza.network.client.MenuTypeClient;
import com.zenlenor.mostaza.ui.adapter.MenuItemCarouselPagerAdapter;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.DialogUtils;
import com.zenlenor.mostaza.util.ScreenUtils;
import com.zenlenor.mostaza.util.TypefaceSpanCustom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MenuItemActivity extends AppCompatActivity {

    /**
     * Intent extra keys: MENU_TYPE carries the id sent with the item request, and MENU_TYPE_NAME
     * carries the text used as the toolbar title.
     */
    public static final String MENU_TYPE = "MENU_TYPE";
    public static final String MENU_TYPE_NAME = "MENU_TYPE_NAME";

    private String menuTypeId, menuTypeName;

    private Toolbar toolbar;
    private ViewPager viewPager;
    private MenuItemCarouselPagerAdapter menuItemPagerAdapter;
    private ImageButton backButton, fowardButton;
    /**
     * Parsed once when the class loads and shared by every instance; setColors applies them to the
     * toolbar, the navigation icon and the status bar.
     */
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR), fontColor = Color.parseColor(Constants.FONT_COLOR);
    /**
     * Holds the last non-empty list from the server and stays null until one arrives.
     */
    private List<MenuItemDTO> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menuitem);

        menuTypeId = getIntent().getStringExtra(MENU_TYPE);
        menuTypeName = getIntent().getStringExtra(MENU_TYPE_NAME);

        // initViews must run before setColors and before the navigation listener is set, because
        // both use the toolbar it looks up.
        initViews();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setColors();
        }

        loadMenuItems();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    private void initViews() {
        // The pager starts with one item built from id 1 and null fields. A single page therefore
        // shows, with both arrows hidden, until loadMenuItems supplies a list.
        ArrayList<MenuItemDTO> items = new ArrayList<>(Arrays.asList(new MenuItemDTO(1L, null, null, null)));

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            SpannableString s = new SpannableString(menuTypeName);
            s.setSpan(new TypefaceSpanCustom(this, getString(R.string.font_poppins_bold_bar)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        viewPager = findViewById(R.id.menuitem_carousel);
        menuItemPagerAdapter = new MenuItemCarouselPagerAdapter(getApplicationContext() ,items);
        viewPager.setAdapter(menuItemPagerAdapter);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int ind = viewPager.getCurrentItem();
                if(ind > 0) {
                    viewPager.setCurrentItem(ind - 1);
                }
                refreshButtons();
            }
        });

        fowardButton = findViewById(R.id.fowardButton);
        fowardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int ind = viewPager.getCurrentItem();

                // With a count of 4 the last index is 3, so from index 3 the page stays put and
                // refreshButtons hides this button.
                if (ind < menuItemPagerAdapter.getCount() - 1) {
                    viewPager.setCurrentItem(ind + 1);
                }
                refreshButtons();
            }
        });

        refreshButtons();
    }


    /**
     * Visibility comes only from the pager's current index and the adapter count: back shows past
     * index 0, forward shows before the last index, and with one page both are gone.
     */
    private void refreshButtons() {
        if (viewPager.getCurrentItem() > 0) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
        if (viewPager.getCurrentItem() < menuItemPagerAdapter.getCount() - 1) {
            fowardButton.setVisibility(View.VISIBLE);
        } else {
            fowardButton.setVisibility(View.GONE);
        }
    }


    /**
     * NewApi lint is suppressed because onCreate calls this only on Lollipop or later; the
     * Marshmallow-only flag is checked again inside.
     */
    @SuppressLint("NewApi")
    private void setColors() {

        toolbar.setBackgroundColor(mainColor);
        toolbar.setTitleTextColor(fontColor);

        if(toolbar.getNavigationIcon() != null){
            toolbar.getNavigationIcon().setColorFilter(fontColor, PorterDuff.Mode.SRC_ATOP);
        }

        Window window = getWindow();
        getWindow().setStatusBarColor(mainColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Requests dark status bar icons over the main color; this call replaces the decor
            // view's whole visibility flag set with this one flag.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

    }

    private void loadMenuItems() {
        DialogUtils.getInstance().showIndeterminateProgressDialog(this, R.string.descargando_menuitem);
        // The screen width in pixels is sent as a string, with null as the second argument.
        ExpectedSizeRequest request = new ExpectedSizeRequest(String.valueOf(ScreenUtils.getScreenSize(this).x), null);
        Call<List<MenuItemDTO>> call = ServiceGenerator.createService(MenuTypeClient.class).listItems(menuTypeId, request);
        call.enqueue(new Callback<List<MenuItemDTO>>() {

            @Override
            public void onResponse(Call<List<MenuItemDTO>> call, Response<List<MenuItemDTO>> response) {
                DialogUtils.getInstance().dismissDialog();
                // A null or empty body leaves the initial one-item adapter in place; the progress
                // dialog is dismissed either way.
                if (response != null && response.body() != null && response.body().size() > 0) {
                    items = response.body();
                    // A new adapter replaces the old one instead of updating it, which resets the
                    // pager to page 0; the buttons then follow the new count.
                    menuItemPagerAdapter = new MenuItemCarouselPagerAdapter(getApplicationContext(), items);
                    viewPager.setAdapter(menuItemPagerAdapter);
                    refreshButtons();
                }
            }

            @Override
            public void onFailure(Call<List<MenuItemDTO>> call, Throwable t) {
                // A failure only closes the progress dialog, so the carousel keeps its initial
                // item.
                DialogUtils.getInstance().dismissDialog();
            }

        });
    }

}
