/*
 * Robolectric tests of the account flows through LoginActivity, SignUpActivity and MainActivity's
 * profile and push screens, checking both the screens and what the backend stored, read through
 * me(). The session lives in the app's preferences under USER_LOGGED, USER_ACCESS_TOKEN and
 * USER_REFRESH_TOKEN; tests read these keys to see a login or logout, and overwrite them to fake a
 * session the backend refuses. Token expiry is tested by moving the backend's clock past
 * ACCESS_TOKEN_MILLIS. RetryInterceptor is tested on its own against a local HttpServer that fails
 * a set number of times.
 */
package com.zenlenor.mostaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;
import com.zenlenor.mostaza.dto.UserDTO;
import com.zenlenor.mostaza.network.RetryInterceptor;
import com.zenlenor.mostaza.network.ServiceAuthGenerator;
import com.zenlenor.mostaza.network.client.UserClient;
import com.zenlenor.mostaza.ui.activity.LoginActivity;
import com.zenlenor.mostaza.ui.activity.MainActivity;
import com.zenlenor.mostaza.ui.activity.SignUpActivity;

import backend.BackendStub;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Response;

/**
 * Login, Facebook login, sign-up, profile, push preference and keeping the session.
 */
public class UserAccountTest extends AppHarness {

    private static final String WRONG_CREDENTIALS = "Usuario o contraseña incorrectos. Por favor, revise la información ingresada.";
    /** A session the backend doesn't know, as after it revoked one. */
    private static final String REVOKED = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Both tokens are replaced, so neither the access token nor a refresh can restore the session;
     * USER_LOGGED is left as it was. commit writes synchronously, so the next request already sees
     * them.
     */
    private void storeRevokedSession() {
        preferences().edit().putString("USER_ACCESS_TOKEN", REVOKED).putString("USER_REFRESH_TOKEN", REVOKED).commit();
    }

    @Test
    public void loginValidatesTheEmailStoresTheTokensAndRegistersTheDevice() throws Exception {
        // registered() gives the email of an existing user whose password is secreto1, as used
        // below.
        String email = registered();
        // The push token arrives before any session exists, so it is the login that must send it
        // to the backend.
        newPushToken("token-de-firebase-1");
        LoginActivity login = launch(LoginActivity.class);
        View screen = login.getWindow().getDecorView();
        EditText user = login.findViewById(R.id.etUsername);
        EditText password = login.findViewById(R.id.etPassword);
        // The checks run in order: empty email, email without @, then the password refused by the
        // server.
        click(screen, R.id.btnLogin);
        assertEquals("El email es requerido", user.getError().toString());
        user.setText("sin-arroba");
        click(screen, R.id.btnLogin);
        assertEquals("El email es inválido", user.getError().toString());
        user.setText(email);
        password.setText("otra");
        click(screen, R.id.btnLogin);
        assertEquals(WRONG_CREDENTIALS, dialogText());
        acceptDialog();

        password.setText("secreto1");
        click(screen, R.id.btnLogin);
        waitFor("the session", () -> preferences().getBoolean("USER_LOGGED", false));
        assertTrue(preferences().getString("USER_ACCESS_TOKEN", "").length() >= 60);
        assertTrue(preferences().getString("USER_REFRESH_TOKEN", "").length() >= 60);
        assertTrue(login.isFinishing());
        // The device is registered after login, in the background; deviceType ANDROID marks its
        // arrival, and the token must be the one delivered before login.
        waitFor("the device registration", () -> "ANDROID".equals(me().optString("deviceType")));
        assertEquals("token-de-firebase-1", me().getString("deviceToken"));
    }

    @Test
    public void newPushTokenIsSentWhenThereIsASession() throws Exception {
        loggedIn();
        // With a session, onNewToken by itself must send the token to the backend.
        newPushToken("token-de-firebase-2");
        waitFor("the token at the backend", () -> "token-de-firebase-2".equals(me().optString("deviceToken")));
    }

    /** What Firebase's SDK does when it gets the device a new push token: the app's service hears it. */
    private void newPushToken(String token) throws ClassNotFoundException {
        // Finds the app's service for the MESSAGING_EVENT action through the package manager,
        // builds it with Robolectric and calls onNewToken directly.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        Class<?> service = Class.forName(app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        ((FirebaseMessagingService) Robolectric.buildService(service.asSubclass(Service.class)).create().get()).onNewToken(token);
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() throws Exception {
        String email = registered();
        LoginActivity login = launch(LoginActivity.class);
        click(login.getWindow().getDecorView(), R.id.tvForgotPassword);
        // The forgot-password form is a dialog; its root view is taken so click can find tvSend in
        // it.
        View form = ShadowDialog.getLatestDialog().findViewById(R.id.etEmailForgotPass).getRootView();
        ((EditText) form.findViewById(R.id.etEmailForgotPass)).setText(email);
        click(form, R.id.tvSend);
        assertEquals("Te enviamos un email para restablecer tu contraseña.", dialogText());
        acceptDialog();

        click(login.getWindow().getDecorView(), R.id.tvForgotPassword);
        form = ShadowDialog.getLatestDialog().findViewById(R.id.etEmailForgotPass).getRootView();
        ((EditText) form.findViewById(R.id.etEmailForgotPass)).setText("nadie@mail.example");
        click(form, R.id.tvSend);
        assertEquals("Ocurrió un error al intentar enviar el email de reseteo.", dialogText());
    }

    @Test
    public void facebookLoginStartsTheSdkAndLogsInWithItsToken() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        // The Facebook button starts the SDK's FacebookActivity for a result; only that start is
        // checked, since no real SDK answer comes.
        click(login.getWindow().getDecorView(), R.id.btnFacebookLogin);
        assertEquals("com.facebook.FacebookActivity",
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // What the SDK hands on once Facebook answers with the user's id, token and profile.
        String email = newEmail();
        // The method isn't public, so it is looked up with its six String parameters and made
        // accessible.
        Method answer = LoginActivity.class.getDeclaredMethod("getAccessTokenFromFacebookCredentials",
                String.class, String.class, String.class, String.class, String.class, String.class);
        answer.setAccessible(true);
        // Arguments follow the declared order; the value male must reach the backend as gender M.
        answer.invoke(login, "10001", "EAAB-token-de-facebook", email, null, "male", null);
        waitFor("the session", () -> preferences().getBoolean("USER_LOGGED", false));
        assertEquals(email, me().getString("username"));
        assertEquals("M", me().getString("gender"));
    }

    @Test
    public void signUpValidatesPicksTheDateCreatesTheUserAndLogsIn() throws Exception {
        String email = newEmail();
        SignUpActivity signUp = launch(SignUpActivity.class);
        View screen = signUp.getWindow().getDecorView();
        ((EditText) signUp.findViewById(R.id.etEmail)).setText(email);
        // Only the email is filled, so the password length check fails first.
        click(screen, R.id.btnConfirm);
        assertEquals("La contraseña es demasiado corta", ((EditText) signUp.findViewById(R.id.etPassword)).getError().toString());
        ((EditText) signUp.findViewById(R.id.etPassword)).setText("clave123");
        EditText confirm = signUp.findViewById(R.id.etConfirmPassword);
        confirm.setText("clave124");
        click(screen, R.id.btnConfirm);
        assertEquals("Las contraseñas no coinciden", confirm.getError().toString());
        confirm.setText("clave123");
        click(screen, R.id.btnConfirm);
        // A missing date is refused with a dialog rather than a field error.
        assertEquals("Debe seleccionar una fecha de nacimiento.", dialogText());
        acceptDialog();

        click(screen, R.id.btnFechaNacimiento);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: month 2 is March, so the button reads 05/03/1990 and
        // the backend gets 1990-03-05.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date callback update the button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/03/1990", text(signUp, R.id.btnFechaNacimiento));
        click(screen, R.id.btnMujer);
        click(screen, R.id.btnConfirm);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(preferences().getBoolean("USER_LOGGED", false));
        assertEquals("1990-03-05", me().getString("birth"));
        assertEquals("F", me().getString("gender"));
        assertEquals("ANDROID", me().getString("deviceType"));

        SignUpActivity again = launch(SignUpActivity.class);
        ((EditText) again.findViewById(R.id.etEmail)).setText(email);
        ((EditText) again.findViewById(R.id.etPassword)).setText("x");
        ((EditText) again.findViewById(R.id.etConfirmPassword)).setText("x");
        // onDateSet is called directly with month 0, January 1 1991, instead of going through the
        // picker.
        again.onDateSet(null, 1991, 0, 1);
        click(again.getWindow().getDecorView(), R.id.btnConfirm);
        assertEquals("El usuario ya existe.", dialogText());
        acceptDialog();

        // A new screen starts on "Hombre" and sends it, whatever the last one picked.
        ((EditText) again.findViewById(R.id.etEmail)).setText(newEmail());
        // Every field but the email is kept from the refused attempt and no gender button is
        // clicked, so gender M comes from the new screen's default.
        click(again.getWindow().getDecorView(), R.id.btnConfirm);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("M", me().getString("gender"));
    }

    @Test
    public void profileShowsEditsAndLogsOut() throws Exception {
        // The logged-in user's stored birth date and gender are expected as 05/03/1990 and Mujer.
        String email = loggedIn();
        MainActivity activity = launch(MainActivity.class);
        // Menu item 4 shows the profile.
        shadowOf(activity).clickMenuItem(4);
        View profile = shown(activity).getView();
        waitFor("the user", () -> text(profile, R.id.tvEmail).equals(email));
        assertEquals("05/03/1990", text(profile, R.id.btnFechaNacimiento));
        assertEquals("Mujer", text(profile, R.id.tvGenero));

        // The first btnConfirm click enters edit mode; the next one in edit mode saves.
        click(profile, R.id.btnConfirm);
        Spinner genders = profile.findViewById(R.id.spGenero);
        // Spinner position 0 is shown as Hombre and sent as M once saved.
        genders.setSelection(0);
        ((EditText) profile.findViewById(R.id.etPassword)).setText("");
        ((EditText) profile.findViewById(R.id.etConfirmPassword)).setText("");
        click(profile, R.id.btnConfirm);
        assertEquals("La contraseña es demasiado corta", ((EditText) profile.findViewById(R.id.etPassword)).getError().toString());
        ((EditText) profile.findViewById(R.id.etPassword)).setText("nueva123");
        ((EditText) profile.findViewById(R.id.etConfirmPassword)).setText("nueva123");
        click(profile, R.id.btnConfirm);
        assertEquals(app.getString(R.string.usuario_actualizado), dialogText());
        acceptDialog();
        assertEquals("M", me().getString("gender"));
        assertEquals("1990-03-05", me().getString("birth"));
        // The new password is checked by asking the backend for a password grant with it.
        assertEquals(200, passwordGrant(email, "nueva123").code());
        assertEquals("Hombre", text(profile, R.id.tvGenero));
        // Entering edit mode and saving with no new password keeps the old one: the grant with
        // nueva123 still succeeds.
        click(profile, R.id.btnConfirm);
        click(profile, R.id.btnConfirm);
        assertEquals(app.getString(R.string.usuario_actualizado), dialogText());
        acceptDialog();
        assertEquals(200, passwordGrant(email, "nueva123").code());

        // An update the server refuses is shown as such and keeps the form in edit mode.
        String access = preferences().getString("USER_ACCESS_TOKEN", ""), refresh = preferences().getString("USER_REFRESH_TOKEN", "");
        click(profile, R.id.btnConfirm);
        // The tokens are revoked only after edit mode is entered, so only the save request is
        // refused.
        storeRevokedSession();
        click(profile, R.id.btnConfirm);
        assertEquals(app.getString(R.string.error_actualizar_usuario), dialogText());
        acceptDialog();
        assertEquals(app.getString(R.string.guardar), text(profile, R.id.btnConfirm));
        // Puts the saved tokens back and sets USER_LOGGED to true again for the rest of the test.
        preferences().edit().putString("USER_ACCESS_TOKEN", access).putString("USER_REFRESH_TOKEN", refresh).putBoolean("USER_LOGGED", true).commit();

        // In edit mode "Atrás" is reached by scrolling the form, and leaves it, dropping the pick.
        genders.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View back = profile.findViewById(R.id.btnSalir);
        // Asks the form to scroll the button into view; the visible-rect check proves it is fully
        // on screen before the click.
        back.requestRectangleOnScreen(new Rect(0, 0, back.getWidth(), back.getHeight()), true);
        Rect shown = new Rect();
        assertTrue(back.getGlobalVisibleRect(shown) && shown.height() == back.getHeight());
        click(profile, R.id.btnSalir);
        waitFor("the end of edit mode", () -> text(profile, R.id.btnSalir).equals("Salir"));
        click(profile, R.id.btnConfirm);
        // Reopening edit mode shows position 0 again, so leaving dropped the pick of position 1.
        assertEquals(0, genders.getSelectedItemPosition());
        click(profile, R.id.btnSalir);
        waitFor("the end of edit mode", () -> text(profile, R.id.btnSalir).equals("Salir"));

        // Outside edit mode btnSalir logs out after a confirmation, restarting MainActivity and
        // clearing the stored tokens to empty strings.
        click(profile, R.id.btnSalir);
        assertEquals(app.getString(R.string.cerrar_sesion_pregunta), dialogText());
        acceptDialog();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(preferences().getBoolean("USER_LOGGED", true));
        assertEquals("", preferences().getString("USER_ACCESS_TOKEN", null));
    }

    @Test
    public void profileOfARevokedSessionLogsOutLocally() throws Exception {
        loggedIn();
        // With revoked tokens the profile can't load the user, so the app logs out locally and
        // restarts MainActivity.
        storeRevokedSession();
        MainActivity activity = launch(MainActivity.class);
        shadowOf(activity).clickMenuItem(4);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(preferences().getBoolean("USER_LOGGED", true));
    }

    @Test
    public void pushPreferenceShowsAndSendsTheFlag() throws Exception {
        loggedIn();
        MainActivity activity = launch(MainActivity.class);
        // Menu item 5 shows the push preference switch.
        shadowOf(activity).clickMenuItem(5);
        SwitchCompat receivePush = shown(activity).getView().findViewById(R.id.sw_receive_push);
        waitFor("the stored flag", receivePush::isChecked);
        // Idling after the switch shows the stored flag lets any send caused by setting it open
        // its dialog, which the next check must not find.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("showing the stored flag sends it", ShadowDialog.getShownDialogs().stream().anyMatch(dialog ->
                ((MaterialDialog) dialog).getContentView().getText().toString().equals(app.getString(R.string.enviando_info))));
        receivePush.performClick();
        waitFor("the flag sent off", () -> !me().optBoolean("receivePush"));
        receivePush.performClick();
        waitFor("the flag sent on", () -> me().optBoolean("receivePush"));

        // A change the server refuses is undone.
        storeRevokedSession();
        receivePush.performClick();
        waitFor("the refused change undone", receivePush::isChecked);
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheRequestRetried() throws Exception {
        String email = loggedIn();
        String expired = preferences().getString("USER_ACCESS_TOKEN", "");
        // Moves the backend's clock one second past the access token's life, so the next request
        // meets an expired token.
        backend.advanceClock(BackendStub.ACCESS_TOKEN_MILLIS + 1000);
        // A 200, a new stored access token and USER_LOGGED still true show that the token was
        // refreshed and the request retried.
        Response<UserDTO> me = ServiceAuthGenerator.createAuthService(UserClient.class).myUser().execute();
        assertEquals(200, me.code());
        assertEquals(email, me.body().getUsername());
        assertNotEquals(expired, preferences().getString("USER_ACCESS_TOKEN", ""));
        assertTrue(preferences().getBoolean("USER_LOGGED", false));
    }

    @Test
    public void refusedRefreshLogsOut() throws Exception {
        loggedIn();
        // A refresh token the backend doesn't know, so the refresh after expiry is refused.
        preferences().edit().putString("USER_REFRESH_TOKEN", "refresh-que-el-servidor-no-conoce-0123456789abcdef0123456789ab").commit();
        backend.advanceClock(BackendStub.ACCESS_TOKEN_MILLIS + 1000);
        // The 401 reaches the caller, and the stored session is cleared, the refresh token to an
        // empty string.
        assertEquals(401, ServiceAuthGenerator.createAuthService(UserClient.class).myUser().execute().code());
        assertFalse(preferences().getBoolean("USER_LOGGED", true));
        assertEquals("", preferences().getString("USER_REFRESH_TOKEN", null));
    }

    @Test
    public void retryInterceptorRetriesAServerErrorUpToItsLimit() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        AtomicInteger failures = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            calls.incrementAndGet();
            byte[] body = "{\"message\":\"Error interno\"}".getBytes();
            // failures counts down on each call: while the old value is positive the answer is
            // 500, then 200. With 2: 500, 500, 200, so three calls.
            exchange.sendResponseHeaders(failures.getAndDecrement() > 0 ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new RetryInterceptor()).build();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            failures.set(2);
            assertEquals(200, client.newCall(new Request.Builder().url(base + "/api/groups/").build()).execute().code());
            assertEquals(3, calls.getAndSet(0));
            failures.set(5);
            // With 5 failures the retries stop after three calls and the last 500 is returned.
            assertEquals(500, client.newCall(new Request.Builder().url(base + "/api/groups/").build()).execute().code());
            assertEquals(3, calls.getAndSet(0));
            failures.set(5);
            // The Facebook login path gets more attempts: five 500s then a 200 make six calls.
            assertEquals(200, client.newCall(new Request.Builder().url(base + "/api/login/facebook/").build()).execute().code());
            assertEquals(6, calls.get());
        } finally {
            // Stops the server at once, with no delay for open exchanges.
            server.stop(0);
        }
    }
}
