/*
 * End-to-end checks of the app's main flows against the stub backend. Each test launches real
 * screens under Robolectric and asserts on views, started intents, dialogs and stored preferences.
 * The first test runs the splash screen, which must clear short stored tokens, load the server's
 * settings into Constants and open MainActivity. The other tests walk the drawer sections, the
 * home carousel, the menu, store search, the delivery pages and the web sections, advancing the
 * main looper through AppHarness's waitFor and click helpers.
 */
package com.zenlenor.mostaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenlenor.mostaza.service.CuponLocationServices;
import com.zenlenor.mostaza.ui.activity.DeliveryActivity;
import com.zenlenor.mostaza.ui.activity.DeliveryBaseActivity;
import com.zenlenor.mostaza.ui.activity.LocalDetailActivity;
import com.zenlenor.mostaza.ui.activity.LoginActivity;
import com.zenlenor.mostaza.ui.activity.MenuItemActivity;
import com.zenlenor.mostaza.ui.activity.SearchLocalActivity;
import com.zenlenor.mostaza.ui.adapter.HomeCarouselPagerAdapter;
import com.zenlenor.mostaza.ui.fragment.BeneficiosFragment;
import com.zenlenor.mostaza.ui.fragment.EcommerceFragment;
import com.zenlenor.mostaza.ui.fragment.FranquiciasFragment;
import com.zenlenor.mostaza.ui.fragment.MenuFragment;
import com.zenlenor.mostaza.ui.fragment.MiPerfilFragment;
import com.zenlenor.mostaza.ui.fragment.MisCuponesFragment;
import com.zenlenor.mostaza.ui.fragment.MisPedidosFragment;
import com.zenlenor.mostaza.ui.fragment.PreferenciasFragment;
import com.zenlenor.mostaza.ui.fragment.QRFragment;
import com.zenlenor.mostaza.util.LocalStorageJavaScriptInterface;
import com.zenlenor.mostaza.util.SingletonScreenControl;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zenlenor.mostaza.ui.activity.MainActivity;
import com.zenlenor.mostaza.ui.activity.SplashActivity;
import com.zenlenor.mostaza.ui.fragment.HomeFragment;
import com.zenlenor.mostaza.util.Constants;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Start, main screen, home, menu, stores, delivery and web sections. Runs first (surefire's
 * alphabetical order, then by name): the app's start is the first to open Home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest extends AppHarness {

    @Test
    public void appStartDropsShortTokensAppliesSettingsOpensHomeAndForwardsAPromo() {
        // Tokens this short are treated as invalid at start: the splash screen clears them to
        // empty and marks the user as logged out.
        preferences().edit().putString("USER_ACCESS_TOKEN", "corto").putString("USER_REFRESH_TOKEN", "corto")
                .putBoolean("USER_LOGGED", true).commit();
        // Built directly rather than through start, so it is not in the harness's list and
        // closeActivities does not destroy it.
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        assertEquals("", preferences().getString("USER_ACCESS_TOKEN", null));
        assertFalse(preferences().getBoolean("USER_LOGGED", true));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The stub's initial settings have replaced the built-in values in Constants, including
        // the main colour and the auto-pickup flag.
        assertEquals("#C8102E", Constants.MAIN_COLOR);
        assertTrue(Constants.HAS_AUTOPICKUP);

        MainActivity activity = launch(MainActivity.class, main);
        Fragment home = shown(activity);
        assertTrue(home instanceof HomeFragment);
        View root = home.getView();
        // Home paints its bottom panel in the server's main colour. With auto-pickup on, it shows
        // the auto-pickup shortcut and hides its off state.
        assertEquals(Color.parseColor("#C8102E"), ((ColorDrawable) root.findViewById(R.id.bottomPanel).getBackground()).getColor());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_auto).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.layout_auto_off).getVisibility());

        // A second start that carries promo_id must pass the same id on in the intent it starts.
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("promo_id", 101)).setup();
        assertEquals(101, nextStarted().getIntExtra("promo_id", 0));
    }

    @Test
    public void mainScreenReachesEverySectionAndStartsTheNearbyPromosJob() throws Exception {
        // A session is stored first, so the account sections open instead of asking the user to
        // log in.
        loggedIn();
        ActivityController<MainActivity> controller = start(MainActivity.class, new Intent(app, MainActivity.class));
        MainActivity activity = controller.get();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Opening the main screen must have scheduled the nearby promos job; it is checked as the
        // first pending job.
        assertEquals(CuponLocationServices.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // Drawer items in menu order: clicking item i must show sections[i].
        Class<?>[] sections = {HomeFragment.class, BeneficiosFragment.class, MisCuponesFragment.class, QRFragment.class,
                MiPerfilFragment.class, PreferenciasFragment.class, MisPedidosFragment.class, FranquiciasFragment.class,
                MenuFragment.class, EcommerceFragment.class};
        for (int i = 0; i < sections.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(i));
            assertEquals(sections[i], shown(activity).getClass());
        }
        // Opening benefits with a promo id must put that id in the fragment's arguments.
        activity.setBeneficiosFragment(101);
        assertEquals(101, shown(activity).getArguments().getInt("promo_id"));
        // true asks for the pickup page with auto-pickup, which the fragment reads from its isAuto
        // argument.
        activity.setEcommerceFragment(true);
        assertTrue(shown(activity).getArguments().getBoolean("isAuto"));
        activity.setCantCupones("3");
        assertEquals("3", text(activity, R.id.tvCantCupones));

        // With the flag set, the next resume must move the screen back to Home. pause followed by
        // resume gives the screen that resume.
        SingletonScreenControl.getInstance().setMustReturnToHome(true);
        controller.pause().resume();
        assertEquals(HomeFragment.class, shown(activity).getClass());

        // Asking for login must set isUserRequested on the activity and start the login screen.
        activity.startLoginActivity();
        assertTrue(activity.isUserRequested);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void mainScreenAccountSectionsNeedASession() {
        // With no stored session, the profile item (index 4) must keep Home shown and open the
        // need-login dialog instead.
        MainActivity activity = launch(MainActivity.class);
        shadowOf(activity).clickMenuItem(4);
        assertEquals(HomeFragment.class, shown(activity).getClass());
        assertEquals(app.getString(R.string.necesita_login), dialogText());
    }

    @Test
    public void homeShowsTheItemsAdvancesByDurationAndItsShortcutsOpenTheirSections() {
        MainActivity activity = launch(MainActivity.class);
        View root = shown(activity).getView();
        ViewPager pager = root.findViewById(R.id.home_carousel);
        // The stub serves three home items, and the first item's image must have loaded into the
        // first page.
        waitFor("the home items", () -> pager.getAdapter().getCount() == 3);
        assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.homeitem_imageurl)).getDrawable());
        // The carousel moves on by itself once the first item's duration has passed.
        waitFor("the first item's duration", () -> pager.getCurrentItem() == 1);
        // The video item plays when shown; leaving it stops it and the carousel goes on.
        pager.setCurrentItem(2);
        // Advancing the clock 600 ms gives the video item time to start playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(((HomeCarouselPagerAdapter) pager.getAdapter()).isPlayingVideo());
        // Leaving the video for the first page must let the timed advance start again, reaching
        // page one.
        pager.setCurrentItem(0);
        waitFor("the carousel after the video", () -> pager.getCurrentItem() == 1);

        // Pickup must open the shop section with isAuto false. Each shortcut is tried from a fresh
        // Home chosen from the drawer, because each click replaces the section.
        click(root, R.id.layout_pickup);
        assertFalse(shown(activity).getArguments().getBoolean("isAuto"));
        shadowOf(activity).clickMenuItem(0);
        click(shown(activity).getView(), R.id.layout_auto);
        assertTrue(shown(activity).getArguments().getBoolean("isAuto"));
        shadowOf(activity).clickMenuItem(0);
        click(shown(activity).getView(), R.id.layout_beneficios);
        assertEquals(BeneficiosFragment.class, shown(activity).getClass());
        shadowOf(activity).clickMenuItem(0);
        // Delivery is an activity, not a section, so it shows up as a started intent.
        click(shown(activity).getView(), R.id.layout_delivery);
        assertEquals(DeliveryBaseActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void menuTypeOpensItsItemsWithWorkingButtons() {
        MainActivity activity = launch(MainActivity.class);
        // Index 8 is the menu section, whose root view is itself a ListView of menu types.
        shadowOf(activity).clickMenuItem(8);
        ListView types = (ListView) shown(activity).getView();
        waitFor("the menu types", () -> types.getAdapter() != null && types.getAdapter().getCount() == 2);
        // Clicking the first type's row must start the item screen with that type's id passed as a
        // string.
        types.getAdapter().getView(0, null, types).performClick();
        Intent intent = nextStarted();
        assertEquals("1", intent.getStringExtra(MenuItemActivity.MENU_TYPE));

        MenuItemActivity menu = launch(MenuItemActivity.class, intent);
        ViewPager pager = menu.findViewById(R.id.menuitem_carousel);
        waitFor("the menu items", () -> pager.getAdapter().getCount() == 3);
        // On the first of three items, back must be hidden. Two forward steps reach the last item,
        // where forward hides. One step back shows forward again.
        assertEquals(View.GONE, menu.findViewById(R.id.backButton).getVisibility());
        click(menu.getWindow().getDecorView(), R.id.fowardButton);
        click(menu.getWindow().getDecorView(), R.id.fowardButton);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, menu.findViewById(R.id.fowardButton).getVisibility());
        click(menu.getWindow().getDecorView(), R.id.backButton);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.fowardButton).getVisibility());
    }

    @Test
    public void storesFromTheSavedLocationNearestFirstAndTheirDetail() {
        // The stores shortcut reads the saved location and passes it to the search screen as
        // extras.
        Location here = new Location("test");
        here.setLatitude(-34.6037);
        here.setLongitude(-58.3816);
        new AppPreference(app).setCurrentLocation(here);
        launch(MainActivity.class).setLocalesFragment();
        Intent intent = nextStarted();
        assertEquals(-34.6037, intent.getDoubleExtra(SearchLocalActivity.LATITUD, 0), 1e-9);

        SearchLocalActivity search = launch(SearchLocalActivity.class, intent);
        RecyclerView list = search.findViewById(R.id.recyclerView);
        // Three stores come back. At least two rows must be laid out before their names are read.
        // The list runs nearest first, so the store at the saved location shows 0.0 km.
        waitFor("the stores of CABA", () -> list.getAdapter().getItemCount() == 3 && list.getChildCount() >= 2);
        assertEquals("Mostaza Obelisco", text(list.getChildAt(0), R.id.local_name));
        assertEquals("0.0 km", text(list.getChildAt(0), R.id.local_distance));
        assertEquals("Mostaza Florida", text(list.getChildAt(1), R.id.local_name));

        // Tapping the second row must open that store's detail screen with its name, address and
        // opening hours.
        list.getChildAt(1).findViewById(R.id.elementItem).performClick();
        LocalDetailActivity detail = launch(LocalDetailActivity.class, nextStarted());
        assertEquals("Mostaza Florida", text(detail, R.id.tvName));
        assertEquals("Florida 100", text(detail, R.id.tvAddress));
        assertEquals("Lun a Dom 10 a 23", text(detail, R.id.tvOpen));
        // checkActivities(true) makes starting an activity that nothing can handle fail. The
        // navigation button then takes its not-installed path and shows that dialog.
        shadowOf(app).checkActivities(true);
        click(detail.getWindow().getDecorView(), R.id.btnNavigation);
        assertEquals("No esta instalado.", dialogText());

        ((Spinner) search.findViewById(R.id.spProvinces)).setSelection(2);
        // Selecting the third province, which has no cities, must empty the city spinner and the
        // store list and leave no loading dialog showing.
        Spinner cities = search.findViewById(R.id.spCities);
        waitFor("a province without cities", () -> cities.getCount() == 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void deliveryOpensTheChosenPageAndHidesTheProgressWhenItEnds() {
        // The base screen only picks a delivery service; each button starts the web screen with
        // that service's page.
        DeliveryBaseActivity base = launch(DeliveryBaseActivity.class);
        click(base.getWindow().getDecorView(), R.id.mRappi);
        DeliveryActivity rappi = launch(DeliveryActivity.class, nextStarted());
        WebView web = rappi.findViewById(R.id.webView);
        assertEquals("https://www.rappi.com.ar/restaurantes/mostaza", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, rappi.findViewById(R.id.pbWebView).getVisibility());
        // Calling onPageFinished directly runs the client's end-of-page handling, which must hide
        // the progress bar.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, rappi.findViewById(R.id.pbWebView).getVisibility());

        // The page's location requests: allowed with the permission, else asked for.
        List<Boolean> answers = new ArrayList<>();
        // Records, in order, each allow answer the page's callback receives.
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(allow);
        // With location granted, the prompt is answered with allow at once. Once the permission is
        // denied, the screen requests it and answers the page after the result.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.rappi.com.ar", page);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.rappi.com.ar", page);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(rappi).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with empty result arrays counts as not granted, so the waiting page is
        // answered with false.
        rappi.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(Arrays.asList(true, false), answers);

        // The base screen is still open, so the second service can be chosen from it.
        click(base.getWindow().getDecorView(), R.id.mPedidoYa);
        DeliveryActivity pedidosYa = launch(DeliveryActivity.class, nextStarted());
        assertEquals("https://www.pedidosya.com.ar/cadenas/mostaza", shadowOf((WebView) pedidosYa.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void webSectionsLoadTheirPagesKeepStorageAndStepBack() {
        MainActivity activity = launch(MainActivity.class);
        // true loads the pickup page with auto-pickup set in its query.
        activity.setEcommerceFragment(true);
        WebView shop = shown(activity).getView().findViewById(R.id.webview_ecommerce);
        waitFor("the pickup page", () -> shadowOf(shop).getLastLoadedUrl() != null);
        assertTrue(shadowOf(shop).getLastLoadedUrl().startsWith("https://ecommerce.burgerapp.example?auto-pickup=1"));
        // The page's bridge writes to shared preferences, so a new bridge on the same context must
        // read what the page stored.
        LocalStorageJavaScriptInterface storage = (LocalStorageJavaScriptInterface) shadowOf(shop).getJavascriptInterface("LocalStorage");
        storage.setItem("carrito", "2 combos");
        assertEquals("2 combos", new LocalStorageJavaScriptInterface(app).getItem("carrito"));
        // When the page can step back, back must go through the WebView's history instead of
        // leaving the screen.
        shadowOf(shop).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(shop).getGoBackInvocations());

        // Index 6 is the orders section, and index 7 is the franchises section.
        shadowOf(activity).clickMenuItem(6);
        WebView orders = shown(activity).getView().findViewById(R.id.webview_mis_pedidos);
        waitFor("the orders page", () -> shadowOf(orders).getLastLoadedUrl() != null);
        assertTrue(shadowOf(orders).getLastLoadedUrl().startsWith("https://ecommerce.restaurant.example/mis-pedidos"));

        shadowOf(activity).clickMenuItem(7);
        WebView franchises = shown(activity).getView().findViewById(R.id.webview_franquicias);
        assertEquals("https://www.burgerapp.example/franquicias-app", shadowOf(franchises).getLastLoadedUrl());
        // A new-window request from a link must open the link's URL in an outside browser through
        // ACTION_VIEW. A request with no link target must start nothing.
        shadowOf(franchises).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://www.burgerapp.example/requisitos"));
        shadowOf(franchises).getWebChromeClient().onCreateWindow(franchises, false, true, null);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.burgerapp.example/requisitos", browser.getDataString());
        shadowOf(franchises).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        shadowOf(franchises).getWebChromeClient().onCreateWindow(franchises, false, false, null);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Back leaves a web section whose page can't step back: an order's page, or the first one.
        shadowOf(activity).clickMenuItem(6);
        WebView order = shown(activity).getView().findViewById(R.id.webview_mis_pedidos);
        // On the payment-method page, back must finish the activity even though the WebView
        // reports that it has history.
        order.loadUrl("https://ecommerce.restaurant.example/mis-pedidos/payment-method");
        shadowOf(order).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        // A fresh screen shows the first shop page, which has no history, so back must finish it
        // too.
        MainActivity again = launch(MainActivity.class);
        again.setEcommerceFragment(false);
        // Called for its looper idle, so the section is attached before back is pressed.
        shown(again);
        again.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(again.isFinishing());
    }
}
