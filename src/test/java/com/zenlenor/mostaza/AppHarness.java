/*
 * Base class for the Robolectric tests. The first test to run in the JVM starts one BackendStub
 * and points the app's backend URLs at it. Before each test, library singletons are reset and
 * their content providers are created again. Tests open screens through launch or start so that
 * the After hook can destroy them, and they advance the main looper through waitFor and helpers
 * that idle after clicks and dialog presses. Users and sessions are made by posting straight to
 * the stub with OkHttp, and sessions are written into the app's preferences keys.
 */
package com.zenlenor.mostaza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.zenlenor.mostaza.ui.activity.MainActivity;
import com.zenlenor.mostaza.util.DialogUtils;

import backend.BackendStub;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What every test shares: the stubs/ backend on 127.0.0.1 with the app pointed at it, and the
 * device's part that Robolectric leaves out (content providers, granted location, a Dalvik VM
 * name for Retrofit's main-thread callbacks).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Static, so one server serves every test class in the JVM. startDevice starts it only while
     * this is null.
     */
    protected static BackendStub backend;
    /**
     * The client for the test's own requests to the stub, separate from the app's network clients.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Counter behind newEmail, so each call in the JVM gives a new address and registrations never
     * clash.
     */
    private static final AtomicInteger users = new AtomicInteger();

    protected Application app;
    /**
     * Controllers made through start, torn down in closeActivities. Activities built with
     * Robolectric.buildActivity directly are not listed here.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void startDevice() throws Exception {
        // Runs once per JVM. Later tests reuse the server and the system properties set here.
        if (backend == null) {
            backend = new BackendStub();
            // The address that start returns becomes the mostaza.backend property that
            // NetworkUtils.backend reads. It must be set before any app code builds a URL.
            System.setProperty("mostaza.backend", backend.start(0));
            // On a device the VM is Dalvik, so Retrofit answers on the main thread; OkHttp keeps
            // its JVM platform.
            ClassLoader loader = getClass().getClassLoader();
            // Loading OkHttp's Platform class now, while the real VM name is still set, fixes its
            // platform detection before the name changes.
            Class.forName("okhttp3.internal.platform.Platform", true, loader);
            String vm = System.getProperty("java.vm.name");
            // The name is swapped only around loading Retrofit's Platform class, whose detection
            // runs at that point. It is restored right after, so other code sees the real VM.
            System.setProperty("java.vm.name", "Dalvik");
            Class.forName("retrofit2.Platform", true, loader);
            System.setProperty("java.vm.name", vm);
        }
        app = RuntimeEnvironment.getApplication();
        // Location is granted up front. A test that needs the denied path revokes it itself, as
        // the delivery test does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Picasso's static singleton would outlive the test. Nulling it by reflection lets a new
        // one be built for this test's application.
        java.lang.reflect.Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        // JobIntentService caches one work enqueuer per component in a static map. Clearing the
        // map stops an enqueuer from a previous test from being reused.
        java.lang.reflect.Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        // Cleared so that FirebaseInitProvider below can initialize again instead of finding a
        // default app already made.
        FirebaseApp.clearInstancesForTest();
        // The providers are created after the resets above, so each library initializes against
        // this test's application.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to fifteen seconds of wall time. Each pass advances the main looper's clock
        // by 50 ms, then sleeps 10 ms so background work such as network calls can finish.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Checked one last time after the time runs out, so a condition met at the end still
        // passes. Otherwise the failure message names what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected <A extends Activity> A launch(Class<A> activity, Intent intent) {
        return start(activity, intent).get();
    }

    protected <A extends Activity> ActivityController<A> start(Class<A> activity, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // returned screen is fully shown.
        ActivityController<A> controller = Robolectric.buildActivity(activity, intent).setup();
        launched.add(controller);
        return controller;
    }

    /** Closes what the test opened, so its timers and callbacks end with it. */
    @After
    public void closeActivities() {
        // Controllers are torn down in launch order. A failure from one that has already finished
        // is swallowed, so the rest still close.
        for (ActivityController<?> controller : launched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        // The progress dialog lives in the DialogUtils singleton, which outlives the test, so it
        // is closed here too.
        DialogUtils.getInstance().dismissDialog();
    }

    protected <A extends Activity> A launch(Class<A> activity) {
        return launch(activity, new Intent(app, activity));
    }

    /** The next activity the app started, after waiting for one. */
    protected Intent nextStarted() {
        // A one-slot array lets the lambda keep the intent it polled, because
        // getNextStartedActivity removes that intent from the queue.
        final Intent[] next = new Intent[1];
        waitFor("an activity to start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The text of the newest dialog, other than a progress one, after waiting for it to show. */
    protected static String dialogText() {
        // The progress-bar check skips DialogUtils' spinner, so a test waiting for a result notice
        // is not handed the loading dialog.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getProgressBar() == null);
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    /**
     * Presses the positive button of the newest dialog, then idles the looper so that the button's
     * callback, such as a finish or a started activity, has run before the test checks it.
     */
    protected static void acceptDialog() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view, then idles the main looper so that work the click posted has run when this
     * returns.
     */
    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String newEmail() {
        return "cliente" + users.incrementAndGet() + "@mail.example";
    }

    protected android.content.SharedPreferences preferences() {
        // The app's own preferences file, which holds the session keys that loggedIn writes.
        return app.getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
    }

    /** A new account at the backend, with password "secreto1". */
    protected static String registered() throws IOException {
        String email = newEmail();
        // The form carries the stub's account fields. The response is closed unread, because only
        // the account's creation matters.
        post("/api/users/create/", null, new FormBody.Builder().add("username", email).add("password", "secreto1")
                .add("gender", "F").add("birth", "1990-03-05").build()).close();
        return email;
    }

    /** A user with a session stored the way LoginActivity stores it. */
    protected String loggedIn() throws Exception {
        String email = registered();
        // The password grant returns the tokens as JSON. commit writes them synchronously, so the
        // app sees the session on its first read.
        try (Response token = passwordGrant(email, "secreto1")) {
            JSONObject body = new JSONObject(token.body().string());
            preferences().edit().putString("USER_ACCESS_TOKEN", body.getString("access_token"))
                    .putString("USER_REFRESH_TOKEN", body.getString("refresh_token"))
                    .putString("USER_TOKEN_TYPE", body.getString("token_type"))
                    .putBoolean("USER_LOGGED", true).commit();
        }
        return email;
    }

    protected static Response passwordGrant(String email, String password) throws IOException {
        // The client credentials go in an HTTP Basic header and the user's in form fields with
        // grant_type password, as the OAuth password grant expects.
        return post("/oauth/token", Credentials.basic("app", "secret"), new FormBody.Builder().add("username", email)
                .add("password", password).add("grant_type", "password").build());
    }

    /** The stored user as the backend keeps it, asked with the stored session. */
    protected JSONObject me() {
        // Reads the token from preferences at call time, so it uses whatever the app last stored,
        // not necessarily the token loggedIn wrote.
        try (Response me = HTTP.newCall(new Request.Builder().url(backend.url() + "/api/users/me/")
                .header("Authorization", "Bearer " + preferences().getString("USER_ACCESS_TOKEN", "")).build()).execute()) {
            return new JSONObject(me.body().string());
        } catch (IOException | org.json.JSONException e) {
            // IO and parse failures become an AssertionError, which fails the test without every
            // caller having to declare a checked exception.
            throw new AssertionError(e);
        }
    }

    private static Response post(String path, String authorization, FormBody form) throws IOException {
        Request.Builder request = new Request.Builder().url(backend.url() + path).post(form);
        // Only the token request sends an Authorization header; registration posts without one.
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return HTTP.newCall(request.build()).execute();
    }

    /** The section MainActivity shows. */
    protected static Fragment shown(MainActivity activity) {
        // Idling first lets pending fragment transactions commit, so the container holds the
        // section that was just chosen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
