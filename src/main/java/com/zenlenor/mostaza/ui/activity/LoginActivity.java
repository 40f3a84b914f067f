/*
 * Signs a user in either with email and password or through the Facebook SDK, and closes once a
 * login succeeds. Both paths end in `loginMail`, which asks the auth service for tokens and stores
 * them in the "MOSTAZA_PREFERENCES" shared preferences. The Facebook path first obtains a Facebook
 * token, then reads the profile from the Graph API, then registers the account with the backend,
 * and only then calls `loginMail` with the email and that token. The `tryingLogin` flag and a
 * shared progress dialog span the network calls, and every callback resets the flag to allow a new
 * attempt. After tokens are saved, `endLogin` reports the push token, sets the "general" topic
 * subscription and finishes the screen.
 */
package com.zenlenor.mostaza.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenlenor.mostaza.MostazaApplication;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.ResponseDTO;
import com.zenlenor.mostaza.dto.UserDTO;
import com.zenlenor.mostaza.network.AccessTokenOur;
import com.zenlenor.mostaza.network.ServiceAuthGenerator;
import com.zenlenor.mostaza.network.ServiceGenerator;
import com.zenlenor.mostaza.network.client.LoginClient;
import com.zenlenor.mostaza.network.client.PushVarsClient;
import com.zenlenor.mostaza.network.client.UserClient;
import com.zenlenor.mostaza.ui.customview.TextViewPlus;
import com.zenlenor.mostaza.util.ColorUtils;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.DialogUtils;
import com.zenlenor.mostaza.util.NetworkUtils;
import com.zenlenor.mostaza.util.StringUtils;
import com.zenlenor.mostaza.util.TypefaceSpanCustom;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pantalla del login nativo y con Facebook.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Sole read permission requested from the Facebook `LoginManager`. It is what makes the Graph
     * "email" field available.
     */
    private static final String EMAIL = "email";

    /**
     * Parsed once when the class loads and shared by every instance. `Color.parseColor` throws
     * `IllegalArgumentException` if the constant is not a valid color string.
     */
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);

    /**
     * Application context, used only when recoloring drawables in `setColors`.
     */
    private Context mContext;

    /**
     * Created in `initFacebookManager` and fed by `onActivityResult`. The Facebook login callbacks
     * never fire unless both steps happen.
     */
    CallbackManager facebookCallbackManager;

    // UI
    private Toolbar toolbar;
    private RelativeLayout btnFacebookLogin;
    private EditText etUsername;
    private EditText etPassword;
    private TextViewPlus btnLogin;

    /**
     * True while a backend login request is in flight, from showing the progress dialog until a
     * response or failure callback clears it. `login` ignores clicks while it is set.
     */
    private boolean tryingLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.mContext = getApplicationContext();

        // Must run before `setColors` and the listener setup, because both dereference the view
        // fields assigned here.
        initViews();

        // Window bar colors and `Drawable.setTint` need API 21, so older devices keep the layout's
        // default colors.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setColors();
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(false);
            }
        });

        btnFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(true);
            }
        });

        findViewById(R.id.btnSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
            }
        });

        findViewById(R.id.tvForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        // Registers the SDK callback before any Facebook login can start, so the result delivered
        // through `onActivityResult` has a receiver.
        initFacebookManager();

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A cached, unexpired Facebook token skips the SDK login screen and goes straight to the
        // Graph lookup and backend login.
        boolean isLoggedInWithFacebook = accessToken != null && !accessToken.isExpired();

        if (isLoggedInWithFacebook) {
            Log.d(TAG, "onCreate: Facebook is logged in");
            getMostazaToken(accessToken);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences preferences = MostazaApplication.getInstance().getSharedPreferences
                ("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
        // Defaults to false when the key was never written. `loginMail` sets it to true after
        // storing tokens, so returning to this screen once logged in closes it.
        boolean logged = preferences.getBoolean("USER_LOGGED", false);

        if (logged) {
            finish();
        }
    }

    /**
     * Inicializa las vistas.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            SpannableString s = new SpannableString(getResources().getString(R.string.hello));
            // The typeface span covers the whole title, from 0 to its length. The
            // exclusive-exclusive flag keeps text inserted at either edge unstyled.
            s.setSpan(new TypefaceSpanCustom(this, getString(R.string.font_poppins_bold_bar)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);

        btnFacebookLogin = findViewById(R.id.btnFacebookLogin);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
    }

    /**
     * Aplica los colores del arhivo constants.
     */
    private void setColors() {
        getWindow().setNavigationBarColor(mainColor);
        getWindow().setStatusBarColor(mainColor);

        LinearLayout containerLogin = findViewById(R.id.containerLogin);
        containerLogin.setBackgroundColor(mainColor);

        RelativeLayout containerLoginData = findViewById(R.id.containerLoginData);
        containerLoginData.setBackgroundColor(mainColor);

        TextViewPlus tvIngresoMail = findViewById(R.id.tvIngresoMail);
        tvIngresoMail.setTextColor(fontColor);

        etUsername.setTextColor(fontColor);
        etUsername.setHintTextColor(fontColor);
        // The background must be a `GradientDrawable` (a shape resource), otherwise this cast
        // throws `ClassCastException`. `mutate()` gives this view its own drawable state, so the
        // color change does not leak to other views built from the same resource.
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) etUsername.getBackground
                ().mutate(), mainColor, fontColor, this.mContext);

        findViewById(R.id.middleLine).setBackgroundColor(mainColor);

        etPassword.setTextColor(fontColor);
        etPassword.setHintTextColor(fontColor);
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) etPassword.getBackground
                ().mutate(), mainColor, fontColor, this.mContext);

        // The button text uses `mainColor` while its background is tinted with `fontColor` below,
        // so the button shows the inverse of the input fields' colors.
        btnLogin.setTextColor(mainColor);
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) btnLogin.getBackground()
                .mutate(), mainColor, fontColor, this.mContext);
        // The tint is applied after the solid and stroke change and recolors the mutated
        // background as a whole.
        btnLogin.getBackground().mutate().setTint(fontColor);

        TextViewPlus tvForgotPassword = findViewById(R.id.tvForgotPassword);
        tvForgotPassword.setTextColor(fontColor);

        TextViewPlus btnSignUp = findViewById(R.id.btnSignUp);
        btnSignUp.setTextColor(fontColor);

        ColorUtils.setTaskDescriptionVisuality(this);

        toolbar.setBackgroundColor(mainColor);
        toolbar.setTitleTextColor(fontColor);

        // Safe to dereference here because `initViews` always sets the navigation icon before this
        // method runs.
        toolbar.getNavigationIcon().mutate().setTint(fontColor);
    }

    /**
     * Iniciar dialogo de recuperar contraseña.
     */
    private void showForgotPasswordDialog() {
        // Inflated with a null parent, since the dialog, not an existing view group, will host the
        // layout.
        View forgotPasswordLayout = getLayoutInflater().inflate(R.layout.dialog_forgot_password,
                null);
        final EditText etEmail = forgotPasswordLayout.findViewById(R.id.etEmailForgotPass);
        TextView tvCancel = forgotPasswordLayout.findViewById(R.id.tvCancel);
        TextView tvSend = forgotPasswordLayout.findViewById(R.id.tvSend);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etEmail.getBackground().mutate().setTint(mainColor);
            tvCancel.setTextColor(mainColor);
            tvSend.setTextColor(mainColor);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setView(forgotPasswordLayout)
                .setTitle("");

        // The dialog is created but not shown yet, so the button listeners can capture it as a
        // final variable and close it.
        final AlertDialog dialog = builder.create();

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset errors.
                etEmail.setError(null);

                View focusView = null;
                boolean cancel = false;

                String email = etEmail.getText().toString();

                // Check for a valid e-mail.
                if (StringUtils.isEmpty(email)) {
                    etEmail.setError("El email es requerido");
                    focusView = etEmail;
                    cancel = true;
                } else if (StringUtils.emailIsNotValid(email)) {
                    etEmail.setError("El email es inválido");
                    focusView = etEmail;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    sendEmail(dialog, email);
                }
            }
        });

        dialog.show();
    }

    /**
     * Enviar el email para el reseteo de contraseña.
     */
    private void sendEmail(final AlertDialog dialog, String email) {
        // Without a connection, only an info dialog appears and the reset dialog stays open,
        // keeping the typed email.
        if (NetworkUtils.checkInternetConnection()) {
            DialogUtils.getInstance().showIndeterminateProgressDialog(this, R.string
                    .enviando_email);

            UserClient userClient = ServiceGenerator.createService(UserClient.class);
            Call<ResponseDTO> call = userClient.forgot(email);
            call.enqueue(new Callback<ResponseDTO>() {
                @Override
                public void onResponse(Call<ResponseDTO> call, Response<ResponseDTO> response) {
                    // Both the form dialog and the progress dialog are closed on every response,
                    // whatever the outcome.
                    dialog.dismiss();
                    DialogUtils.getInstance().dismissDialog();

                    // Success needs exactly code 200 and a body, and then the server's own message
                    // is shown. For example, a 204 reply or a 200 reply with no body shows the
                    // generic error instead.
                    if (response != null && response.body() != null && response.code() == 200) {
                        DialogUtils.getInstance().showBasicDialog(LoginActivity.this,
                                R.string.app_name, response.body().getResponse());
                    } else {
                        DialogUtils.getInstance().showBasicDialog(LoginActivity.this,
                                "Error", "Ocurrió un error al intentar enviar el " +
                                        "email de reseteo.");
                    }
                }

                @Override
                public void onFailure(Call<ResponseDTO> call, Throwable t) {
                    // Any exception thrown while dismissing or showing dialogs is swallowed, so a
                    // network failure never crashes from this callback.
                    try {
                        dialog.dismiss();
                        DialogUtils.getInstance().dismissDialog();
                        DialogUtils.getInstance().showBasicDialog(LoginActivity.this,
                                "Error", "Ocurrió un error al intentar enviar el " +
                                        "email de reseteo.");
                    } catch (Exception ignored) {
                    }
                }
            });
        } else {
            // The offline case shows an info dialog and leaves the form dialog open.
            DialogUtils.getInstance().showBasicDialog(LoginActivity.this, R.string.app_name,
                    R.string.no_internet_connection);
        }
    }

    private void initFacebookManager() {
        // Se instancia el Manager de Facebook y se instancia la clase para obtener la info desde FB
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new
                FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        DialogUtils.getInstance().dismissDialog();
                        Log.d(TAG, "onSuccess: Success from Facebook");
                        // The flag is cleared here, and `getAccessTokenFromFacebookCredentials`
                        // sets it again once the backend call starts.
                        tryingLogin = false;
                        getMostazaToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        DialogUtils.getInstance().dismissDialog();
                        Log.d(TAG, "onCancel: Login to Facebook canceled");
                        tryingLogin = false;
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(TAG, "onError: Login to Facebook error");
                        // On an authorization error with a cached token, logging out clears that
                        // token, so the next attempt does not reuse it.
                        if (exception instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                            }
                        }

                        DialogUtils.getInstance().dismissDialog();
                        tryingLogin = false;
                        // Shows the raw exception text to the user. Uses the base context, so the
                        // toast does not depend on this activity's window.
                        Toast.makeText(getBaseContext(), exception.toString(), Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }

    /**
     * Loads the Facebook profile for the given token and passes it on to the backend login. The
     * email is mandatory, and every other field may be missing. Runs both for a fresh SDK login
     * and for a cached token found in `onCreate`.
     */
    private void getMostazaToken(AccessToken accessToken) {
        final String userId = accessToken.getUserId();
        final String token = accessToken.getToken();

        Log.d(TAG, "onSuccess: UserId: " + userId);

        final GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A null object means the Graph request returned no profile. The user is
                        // then sent to the sign-up screen message, and no backend call is made.
                        if (object != null) {
                            String email;
                            String gender = null;
                            String age_range = null;
                            String birthday = null;

                            try {
                                // `getString` throws `JSONException` when "email" is absent, for
                                // example when the user denied that permission. That leads to the
                                // error dialog and stops here. The other fields are read only when
                                // `isNull` is false, which also covers absent keys, so they stay
                                // null.
                                email = object.getString("email");
                                if (!object.isNull("gender")) {
                                    gender = object.getString("gender");
                                }
                                if (!object.isNull("age_range")) {
                                    age_range = object.getString("age_range");
                                }
                                if (!object.isNull("birthday")) {
                                    birthday = object.getString("birthday");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                DialogUtils.getInstance().showBasicDialog(LoginActivity.this,
                                        "Error", "Facebook no tiene acceso a tu email, y " +
                                                "Mostaza lo requiere para funcionar correctamente. " +
                                                "Por favor, ingresá creando una cuenta desde la " +
                                                "pantalla de registro.");
                                return;
                            }


                            getAccessTokenFromFacebookCredentials(userId, token, email, birthday, gender, age_range);
                        } else {
                            DialogUtils.getInstance().showBasicDialog(LoginActivity.this,
                                    "Error", "Facebook no tiene acceso a tu email, y Mostaza " +
                                            "lo requiere para funcionar correctamente. Por " +
                                            "favor, ingresá creando una cuenta desde la pantalla " +
                                            "de registro.");
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Asks Graph for exactly these fields. Without a "fields" parameter, the me request would
        // not return email, gender, birthday or age range.
        parameters.putString("fields", "id,name,email,gender,birthday,age_range");
        request.setParameters(parameters);
        // The request runs asynchronously, so this method returns before `onCompleted` is called.
        request.executeAsync();
    }

    /**
     * Registers or updates the Facebook account with the backend, then reuses the email and
     * Facebook token as the username and password for the regular token request. The progress
     * dialog shown here stays up across both calls.
     */
    private void getAccessTokenFromFacebookCredentials(String userId, String token, final String email, String birth, String gender, String age_range) {
        DialogUtils.getInstance().showIndeterminateProgressDialog(this, R.string.logging_in);
        tryingLogin = true;

        // Only the exact string "male" maps to "M". Every other value, including null and
        // "female", is sent as "F".
        String genderString = "F";
        if (gender != null && gender.equals("male")) {
            genderString = "M";
        }
        UserClient userClient = ServiceGenerator.createService(UserClient.class);
        Call<ResponseDTO> responseCall = userClient.facebookLogin(userId, token, email, genderString, "3", birth);
        responseCall.enqueue(new Callback<ResponseDTO>() {
            @Override
            public void onResponse(Call<ResponseDTO> call, Response<ResponseDTO> response) {
                // Only code 200 continues. The flag stays true and the dialog stays open until
                // `loginMail`'s callbacks clear them. Any other code clears both and shows the
                // Facebook error dialog.
                if (response != null && response.code() == 200) {
                    loginMail(email, token);
                } else {
                    tryingLogin = false;
                    DialogUtils.getInstance().dismissDialog();
                    DialogUtils.getInstance().showBasicDialog(LoginActivity.this,
                            R.string.error, "Ocurrió un error al iniciar sesión con " +
                                    "Facebook. Por favor, intente nuevamente.");
                }
            }

            @Override
            public void onFailure(Call<ResponseDTO> call, Throwable t) {
                // Exceptions from dialog handling in the failure path are swallowed so the
                // callback cannot crash.
                try {
                    tryingLogin = false;
                    DialogUtils.getInstance().dismissDialog();
                    DialogUtils.getInstance().showBasicDialog(LoginActivity.this,
                            R.string.error, "Ocurrió un error al iniciar sesión con " +
                                    "Facebook. Por favor, intente nuevamente.");
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Iniciar sesión con Facebook.
     */
    private void loginFacebook() {
        // Logging out first drops any cached Facebook token, so the SDK always runs a fresh login.
        // The result comes back through `onActivityResult` and the callback registered in
        // `initFacebookManager`.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(EMAIL));
    }

    /**
     * Iniciar sesión.
     */
    private void login(final boolean facebook) {
        // Drops taps while a backend login is running. The Facebook path does not set the flag
        // itself, so it blocks only once the backend call has started.
        if (tryingLogin) {
            return;
        }

        // The Facebook branch skips form validation and the connectivity check, and leaves the SDK
        // to handle them.
        if (facebook) {
            loginFacebook();
        } else {
            // Reset errors.
            etUsername.setError(null);
            etPassword.setError(null);

            // Store values at the time of the login attempt.
            String username = etUsername.getText().toString();
            String password = etPassword.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid e-mail.
            if (StringUtils.isEmpty(username)) {
                etUsername.setError("El email es requerido");
                focusView = etUsername;
                cancel = true;
            } else if (StringUtils.emailIsNotValid(username)) {
                etUsername.setError("El email es inválido");
                focusView = etUsername;
                cancel = true;
            } else if (password.length() < 1) {
                etPassword.setError("La contraseña es demasiado corta");
                focusView = etPassword;
                cancel = true;
            }

            // The checks are chained with `else if`, so only the first failing field gets an error
            // and the focus.
            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                if (NetworkUtils.checkInternetConnection()) {
                    DialogUtils.getInstance().showIndeterminateProgressDialog(this, R.string
                            .logging_in);
                    // Set together with the progress dialog. `loginMail`'s callbacks reset both in
                    // every path.
                    tryingLogin = true;
                    loginMail(etUsername.getText().toString(), etPassword.getText().toString());
                } else {
                    DialogUtils.getInstance().showBasicDialog(LoginActivity.this, R.string
                            .app_name, R.string.no_internet_connection);
                }
            }
        }
    }

    /**
     * Obtiene el token de acceso con usuario y contraseña y lo guarda en las preferencias.
     */
    private void loginMail(String user, String pass) {
        // Builds the token service with client credentials and requests the "password" grant for
        // the given user and password. For Facebook logins, the user is the profile email and the
        // password is the Facebook token.
        LoginClient loginService = ServiceAuthGenerator.createAuthService(LoginClient.class, "CLIENT_ID_PLACEHOLDER", "CLIENT_SECRET_PLACEHOLDER");
        Call<AccessTokenOur> callLogin = loginService.getAccessToken(user, pass, "password");
        callLogin.enqueue(new Callback<AccessTokenOur>() {
            @Override
            public void onResponse(Call<AccessTokenOur> call, Response<AccessTokenOur> response) {
                // The flag and the progress dialog are cleared before any branch, so every outcome
                // leaves the form usable again.
                tryingLogin = false;
                DialogUtils.getInstance().dismissDialog();
                // Codes 400 and 401 are both treated as wrong credentials. Any other reply without
                // a body, such as a 500, falls to the generic error.
                if (response != null && (response.code() == 400 || response.code() == 401)) {
                    DialogUtils.getInstance().showBasicDialog(LoginActivity.this, R.string
                            .error, "Usuario o contraseña incorrectos. Por favor, revise " +
                            "la información ingresada.");
                } else if (response != null && response.body() != null) {
                    // The stored token fields and the login flag live in the same preferences file
                    // that `onResume` reads. `apply()` writes them asynchronously.
                    SharedPreferences preferences = MostazaApplication
                            .getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("USER_ACCESS_TOKEN", response.body().getAccess_token());
                    editor.putString("USER_REFRESH_TOKEN", response.body().getRefresh_token());
                    editor.putString("USER_TOKEN_TYPE", response.body().getToken_type());
                    editor.putBoolean("USER_LOGGED", true);
                    editor.apply();

                    // Called only after the tokens are saved, so the push registration that
                    // follows runs after a successful login.
                    endLogin();
                } else {
                    DialogUtils.getInstance().showBasicDialog(LoginActivity.this, R.string
                            .error, "Ocurrió un error al iniciar sesión. Por favor, intente " +
                            "nuevamente.");
                }
            }

            @Override
            public void onFailure(Call<AccessTokenOur> call, Throwable t) {
                try {
                    tryingLogin = false;
                    DialogUtils.getInstance().dismissDialog();
                    DialogUtils.getInstance().showBasicDialog(LoginActivity.this, R.string
                            .error, "Ocurrió un error al iniciar sesión. Por favor, intente " +
                            "nuevamente.");
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Registra el dispositivo y ajusta la suscripción al tópico general según la preferencia del usuario.
     */
    private void endLogin() {
        PushVarsClient pushVarsClient = ServiceAuthGenerator.createAuthService(PushVarsClient
                .class);

        // Sends the device type and the stored Firebase token, or an empty string if none was
        // saved.
        Call<UserDTO> callReceivePush = pushVarsClient.updateDeviceType
                ("ANDROID", MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE).getString("FIREBASE_NOTIF_TOKEN", ""));
        callReceivePush.enqueue(new Callback<UserDTO>() {
            @Override
            public void onResponse(Call<UserDTO> call, Response<UserDTO> response) {
                // Unsubscribes only when a successful reply explicitly says the user does not want
                // pushes. An error code, an empty body or a true value all subscribe.
                if (response != null && response.isSuccessful() && response.body() != null && !response.body().getReceivePush()) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic
                            ("general");
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic
                            ("general");
                }
            }

            // On a network failure, the topic subscription is left as it was.
            @Override
            public void onFailure(Call<UserDTO> call, Throwable t) {
            }
        });
        // Closes the screen right after queuing the request, without waiting for the push reply.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook SDK delivers its login result here.
        Log.d(TAG, "onActivityResult: Came Back from Facebook");
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: Sending On Activity result to callback manager");
        // Forwarding to the callback manager is what triggers `onSuccess`, `onCancel` or `onError`
        // in `initFacebookManager`. Without it, the Facebook login never completes.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
