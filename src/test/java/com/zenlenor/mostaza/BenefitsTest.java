/*
 * Robolectric tests that drive the benefits screens of MainActivity, DetailBeneficiosActivity,
 * BeneficiosQRActivity and CuponDetailActivity against the test backend, checking what each screen
 * shows and which intent it starts. Most tests follow one path: log in or not, open a screen, wait
 * for its asynchronous load, click a view, then read the next started intent or the dialog text.
 * Internals the app doesn't expose are reached by reflection: find digs the barcode processor out
 * of the QR fragment's CameraSource, and runLocationJob calls the location service's onHandleWork
 * directly. The nearby-promo test shares the fixes counter with at, which uses it to space the
 * fixes' times.
 */
package com.zenlenor.mostaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.zenlenor.mostaza.dto.CuponDTO;
import com.zenlenor.mostaza.network.ServiceAuthGenerator;
import com.zenlenor.mostaza.network.client.CuponClient;
import com.zenlenor.mostaza.service.CuponLocationServices;
import com.zenlenor.mostaza.ui.activity.BeneficiosQRActivity;
import com.zenlenor.mostaza.ui.activity.CuponDetailActivity;
import com.zenlenor.mostaza.ui.activity.DetailBeneficiosActivity;
import com.zenlenor.mostaza.ui.activity.LoginActivity;
import com.zenlenor.mostaza.ui.activity.MainActivity;
import com.zenlenor.mostaza.ui.adapter.CuponesAdapter;
import com.zenlenor.mostaza.ui.fragment.QRFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Benefits, benefit detail, QR benefits, QR reader, coupon detail, my coupons and the
 * nearby-promo notifications.
 */
public class BenefitsTest extends AppHarness {

    /**
     * Number of location fixes built by at in the current test; each one stamps its fix 10 seconds
     * further ahead. JUnit makes a new instance for each test, so the count starts at zero every
     * time.
     */
    private int fixes;

    @Test
    public void benefitsShowGroupsAndFeaturedAndGetTheCouponOnceLoggedIn() throws Exception {
        // Started through a controller rather than launch so the activity can be paused and
        // resumed later, which stands for coming back from LoginActivity.
        ActivityController<MainActivity> controller = start(MainActivity.class, new Intent(app, MainActivity.class));
        MainActivity activity = controller.get();
        // Page 0 opens the plain benefits list; the next test shows that a real promo id instead
        // goes straight to that promo's coupon.
        activity.setBeneficiosFragment(0);
        View root = shown(activity).getView();
        RecyclerView titles = root.findViewById(R.id.beneficios_grupos_titulos);
        RecyclerView groups = root.findViewById(R.id.beneficios_grupos_lista);
        // Three group titles are expected; the group list may still be binding rows, so only a
        // non-empty count is awaited.
        waitFor("the groups", () -> titles.getChildCount() == 3 && groups.getChildCount() > 0);
        assertEquals("HAMBURGUESAS", ((TextView) titles.getChildAt(0)).getText().toString());
        assertEquals("Hamburguesas", text(groups.getChildAt(0), R.id.group_title));
        waitFor("the featured promos", () -> root.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
        assertEquals("2x1 en hamburguesas clásicas.", text(root, R.id.tvDescripcion));
        // The dots follow the number of featured pages: the second dot shows and the third is
        // gone.
        assertEquals(View.VISIBLE, root.findViewById(R.id.dot2).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.dot3).getVisibility());

        // Each group row holds its own nested list of promos; clicking the first one opens the
        // benefit detail with code 102.
        RecyclerView promos = groups.getChildAt(0).findViewById(R.id.group_promos_recyclerview);
        waitFor("the group's promos", () -> promos.getChildCount() == 2);
        promos.getChildAt(0).performClick();
        Intent detail = nextStarted();
        assertEquals(DetailBeneficiosActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("102", detail.getStringExtra("code"));

        // The carousel wraps a ViewPager as its first child; page 1 is chosen so the download
        // button targets promo 102 rather than 101.
        ViewPager pages = (ViewPager) ((ViewGroup) root.findViewById(R.id.carouselView)).getChildAt(0);
        pages.setCurrentItem(1);
        click(root, R.id.btnDownload);
        assertEquals(app.getString(R.string.necesita_login), dialogText());
        acceptDialog();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Logging in and then pausing and resuming the screen makes it go on with the download the
        // user asked for before logging in, for the page chosen then.
        loggedIn();
        controller.pause().resume();
        Intent coupon = nextStarted();
        assertEquals(CuponDetailActivity.class.getName(), coupon.getComponent().getClassName());
        assertEquals("102", coupon.getStringExtra(CuponDetailActivity.PROMO_CODE));

        // The featured promos, fetched again, put the carousel back on the page its text shows.
        waitFor("the carousel's first page", () -> pages.getCurrentItem() == 0);
        assertEquals("2x1 en hamburguesas clásicas.", text(root, R.id.tvDescripcion));
        // Page 0 is promo 101, so the download now opens coupon 101.
        click(root, R.id.btnDownload);
        assertEquals("101", nextStarted().getStringExtra(CuponDetailActivity.PROMO_CODE));
        // A second download of the same promo opens nothing and shows the backend's refusal
        // instead.
        click(root, R.id.btnDownload);
        assertEquals("Ya tenés un cupón de esta promo.", dialogText());
    }

    @Test
    public void promoIdOpensItsCouponAndAPromoTheServerLacksShowsTheError() throws Exception {
        // A session exists first, so the promo id given to setBeneficiosFragment leads straight to
        // that promo's coupon instead of a login prompt.
        loggedIn();
        MainActivity activity = launch(MainActivity.class);
        activity.setBeneficiosFragment(103);
        shown(activity);
        assertEquals("103", nextStarted().getStringExtra(CuponDetailActivity.PROMO_CODE));
        // 999 is an id the backend has no promo for, so getting its coupon fails and the error
        // dialog shows.
        activity.setBeneficiosFragment(999);
        assertEquals(app.getString(R.string.error_obtener_cupon), dialogText());
    }

    @Test
    public void benefitDetailGetsTheCouponOfItsPromo() throws Exception {
        // detailOf fills the code and description extras the detail screen reads.
        DetailBeneficiosActivity detail = launch(DetailBeneficiosActivity.class, detailOf("103"));
        assertEquals("Cuatro combos con 20% de descuento.", text(detail, R.id.textview_promo_description));
        click(detail.getWindow().getDecorView(), R.id.promo_btn_download);
        assertEquals(app.getString(R.string.necesita_login), dialogText());
        acceptDialog();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        loggedIn();
        click(detail.getWindow().getDecorView(), R.id.promo_btn_download);
        Intent coupon = nextStarted();
        assertEquals("103", coupon.getStringExtra(CuponDetailActivity.PROMO_CODE));
        assertEquals("Cuatro combos con 20% de descuento.", coupon.getStringExtra(CuponDetailActivity.PROMO_TEXT));
        // The coupon code comes from the backend, so it is only checked to be non-empty.
        assertFalse(coupon.getStringExtra(CuponDetailActivity.COUPON_CODE).isEmpty());
        click(detail.getWindow().getDecorView(), R.id.promo_btn_download);
        assertEquals("Ya tenés un cupón de esta promo.", dialogText());
    }

    @Test
    public void qrBenefitsGetTheCouponOfThePageShown() throws Exception {
        loggedIn();
        BeneficiosQRActivity qr = launch(BeneficiosQRActivity.class);
        waitFor("the QR promos", () -> text(qr, R.id.tvDescripcion).equals("Papas medianas gratis."));
        ViewPager pages = (ViewPager) ((ViewGroup) qr.findViewById(R.id.carouselView)).getChildAt(0);
        // Two QR promos give two pages; after moving to the second page, the description must
        // switch to that promo's text.
        assertEquals(2, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        assertEquals("Cuatro combos con 20% de descuento.", text(qr, R.id.tvDescripcion));
        click(qr.getWindow().getDecorView(), R.id.btnDownload);
        assertEquals("103", nextStarted().getStringExtra(CuponDetailActivity.PROMO_CODE));
    }

    @Test
    public void qrReaderOpensQrBenefitsForTheClubsCodesOnly() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        // Menu item 3 shows the QR reader fragment.
        shadowOf(activity).clickMenuItem(3);
        QRFragment fragment = (QRFragment) shown(activity);
        // The CameraSource is a direct field of the fragment (depth 0); its Detector may sit one
        // vision object deeper (depth 1); the processor is then a direct field of the detector.
        // Detections can then be fed to it without a camera.
        CameraSource camera = find(fragment, CameraSource.class, 0);
        @SuppressWarnings("unchecked")
        Detector.Processor<Barcode> processor = find(find(camera, Detector.class, 1), Detector.Processor.class, 0);

        // A value that isn't one of the club's codes is only shown in qr_text and starts no
        // activity.
        processor.receiveDetections(read("hola"));
        assertEquals("hola", text(fragment.getView(), R.id.qr_text));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The detector's thread reads a code that stays in view on several frames: it opens once.
        Thread frames = new Thread(() -> {
            processor.receiveDetections(read("https://club.restaurant.example/qr/7"));
            processor.receiveDetections(read("https://club.restaurant.example/qr/7"));
        });
        frames.start();
        frames.join();
        Intent intent = nextStarted();
        assertEquals(BeneficiosQRActivity.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is tested bitwise because other flags may be set as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No second start: the repeated detection of the same code was ignored.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A frame read after the reader has left its screen is dropped.
        shadowOf(activity).clickMenuItem(0);
        shown(activity);
        // The late detection runs on its own thread; get() waits for it and rethrows anything it
        // threw, so the test fails if a frame handled off-screen throws.
        FutureTask<Void> late = new FutureTask<>(() -> processor.receiveDetections(read("https://club.restaurant.example/qr/8")), null);
        new Thread(late).start();
        late.get();
    }

    @Test
    public void couponDetailShowsTheCouponWithItsQrAndDeletesIt() throws Exception {
        loggedIn();
        // Code 104 gets the description Un helado de regalo. from detailOf.
        DetailBeneficiosActivity detail = launch(DetailBeneficiosActivity.class, detailOf("104"));
        click(detail.getWindow().getDecorView(), R.id.promo_btn_download);
        Intent intent = nextStarted();
        CuponDetailActivity coupon = launch(CuponDetailActivity.class, intent);
        assertEquals(intent.getStringExtra(CuponDetailActivity.COUPON_CODE), text(coupon, R.id.tvCode));
        assertEquals("Un helado de regalo.", text(coupon, R.id.tvDescripcion));
        // Only the shape of the expiry text is checked, dd/MM/yyyy after Vence el, since the date
        // comes from the backend.
        assertTrue(text(coupon, R.id.tvVencimiento).matches("Vence el \\d\\d/\\d\\d/\\d{4}"));
        // The QR image is made asynchronously; its progress bar going GONE marks that the image is
        // set.
        waitFor("the QR image", () -> coupon.findViewById(R.id.pbCuponImageQR).getVisibility() == View.GONE);
        assertNotNull(((ImageView) coupon.findViewById(R.id.ivImagenQR)).getDrawable());

        assertEquals(app.getString(R.string.eliminar_cupon), text(coupon, R.id.btn_delete_cupon));
        click(coupon.getWindow().getDecorView(), R.id.btn_delete_cupon);
        assertEquals(app.getString(R.string.eliminar_cupon_pregunta), dialogText());
        acceptDialog();
        // Deleting answers asynchronously with a second dialog; accepting that one finishes the
        // screen.
        waitFor("the deleted dialog", () -> dialogText().equals(app.getString(R.string.cupon_eliminado)));
        acceptDialog();
        assertTrue(coupon.isFinishing());
        // coupons() asks the backend directly, so an empty list proves the delete reached the
        // server.
        assertTrue(coupons().isEmpty());
    }

    @Test
    public void myCouponsListsThemWithTheirCountAndOpensOne() throws Exception {
        loggedIn();
        // Gets coupon 101 synchronously through the authenticated client, so the list holds
        // exactly one coupon when the screen opens.
        ServiceAuthGenerator.createAuthService(CuponClient.class).getCoupon("101").execute();
        MainActivity activity = launch(MainActivity.class);
        // Menu item 2 shows the user's coupons.
        shadowOf(activity).clickMenuItem(2);
        RecyclerView list = shown(activity).getView().findViewById(R.id.recyclerView);
        waitFor("the coupons", () -> list.getChildCount() == 1);
        assertEquals("1", text(activity, R.id.tvCantCupones));
        list.getChildAt(0).performClick();
        assertEquals("101", nextStarted().getStringExtra(CuponDetailActivity.PROMO_CODE));

        // A coupon that comes without its promo shows its code and opens nothing.
        ((CuponesAdapter) list.getAdapter()).refreshData(Collections.singletonList(new CuponDTO("SINPROMO", "2026-12-01", null, null, null)));
        waitFor("the coupon without promo", () -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.tvCode).equals("SINPROMO"));
        list.getChildAt(0).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noCouponsShowTheEmptyStateAndNoSessionAsksToLogIn() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        // Without a session, item 2 asks the user to log in instead of showing the list.
        shadowOf(activity).clickMenuItem(2);
        assertEquals(app.getString(R.string.necesita_login), dialogText());

        loggedIn();
        // Going to item 0 and back to item 2 opens the list again, now with a session.
        shadowOf(activity).clickMenuItem(0);
        shadowOf(activity).clickMenuItem(2);
        View root = shown(activity).getView();
        waitFor("the empty state", () -> root.findViewById(R.id.tvNoContent).getVisibility() == View.VISIBLE);
        assertEquals("0", text(activity, R.id.tvCantCupones));
    }

    @Test
    public void nearbyPromosAreNotifiedOnceEach() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // The job must run before a fix is simulated, since a run takes a single fix and the fix
        // would otherwise reach no listener.
        runLocationJob();
        shadowOf(locations).simulateLocation(at(-34.6037, -58.3816));
        // The first place yields two notifications: id 1 is promo 101 and opens MainActivity with
        // promo_id 101; id 2 has the app's name as its title.
        waitFor("two notifications", () -> shadowOf(notifications).getAllNotifications().size() == 2);
        // The fix is also stored as the current location in AppPreference.
        assertEquals(-34.6037, new AppPreference(app).getCurrentLocation().getLatitude(), 1e-9);
        Notification first = shadowOf(notifications).getNotification(1);
        assertEquals("2x1 cerca tuyo", first.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("promo_id", 0));
        assertEquals("Mostaza", shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TITLE));

        // A run of the job takes one fix: later ones wait for the next run.
        shadowOf(locations).simulateLocation(at(-34.5960, -58.3950));
        // Idling delivers the fix to any listener left; the stored latitude keeping the first
        // fix's value shows the finished run took no more.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(-34.6037, new AppPreference(app).getCurrentLocation().getLatitude(), 1e-9);
        runLocationJob();
        shadowOf(locations).simulateLocation(at(-34.5960, -58.3950));
        // The second place adds a single notification: the promos already notified are not
        // repeated.
        waitFor("the new promo's notification", () -> shadowOf(notifications).getAllNotifications().size() == 3);
        runLocationJob();
        shadowOf(locations).simulateLocation(at(-31.4201, -64.1888));
        // At the third place, promo 3 is recorded in NOTIFIED_PROMOS while the count stays at
        // three, so a promo without a body is saved but not shown.
        waitFor("the promo without body to be saved", () -> preferences().getStringSet("NOTIFIED_PROMOS", java.util.Collections.<String>emptySet()).contains("3"));
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
    }

    /** What JobIntentService does with the work MainActivity enqueues. */
    private void runLocationJob() throws Exception {
        // Robolectric builds and creates the service, but the job framework is skipped:
        // onHandleWork isn't public, so it is made accessible and called on the test thread with
        // an empty intent.
        CuponLocationServices service = Robolectric.buildService(CuponLocationServices.class).create().get();
        Method work = CuponLocationServices.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent());
    }

    private Intent detailOf(String code) {
        // Only code 103 gets its own description; any other code gets the text of promo 104, the
        // only other code the tests pass.
        return new Intent(app, DetailBeneficiosActivity.class).putExtra("code", code)
                .putExtra("description", code.equals("103") ? "Cuatro combos con 20% de descuento." : "Un helado de regalo.");
    }

    private static List<CuponDTO> coupons() throws Exception {
        // Lists the coupons of the stored session synchronously; Retrofit's body() is null on an
        // unsuccessful response.
        return ServiceAuthGenerator.createAuthService(CuponClient.class).listCoupons().execute().body();
    }

    /** A fix some seconds after the last one, as the job's location request asks them spaced. */
    private Location at(double latitude, double longitude) {
        // Advancing the main looper 10 seconds before each fix lets the location request's spacing
        // pass.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        fixes++;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // Wall-clock time also moves 10 seconds per fix: the third fix of a test is stamped 30
        // seconds after now.
        location.setTime(System.currentTimeMillis() + fixes * 10000L);
        // Taken after idling, so it follows the looper time just advanced.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Builds one detection holding a single barcode at key 0 whose displayValue is the given text;
     * the true argument marks the detector as operational.
     */
    private static Detector.Detections<Barcode> read(String value) {
        Barcode barcode = new Barcode();
        barcode.displayValue = value;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        return new Detector.Detections<>(items, new Frame.Metadata(), true);
    }

    /** A library object's field of the given type, looking inside its own vision objects too. */
    private static <T> T find(Object owner, Class<T> type, int depth) throws IllegalAccessException {
        // Walks the object's class and each superclass, since the wanted field may be declared in
        // a parent.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Statics and primitives are skipped: they can't be the wanted object or a vision
                // object to descend into.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(owner);
                // The first matching field found is returned, before any deeper search of later
                // fields.
                if (type.isInstance(value)) {
                    return type.cast(value);
                }
                // Only objects whose class is in the com.google.android.gms.vision packages are
                // searched deeper, and depth caps how many levels down the search goes.
                if (depth > 0 && value != null && value.getClass().getName().startsWith("com.google.android.gms.vision")) {
                    T found = find(value, type, depth - 1);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        // null when no field within the depth matches.
        return null;
    }
}
