/*
 * Collects email, password, birth date and gender on a sign-up form and creates the account
 * through Retrofit. A create response of 200 with a body triggers a password-grant login with the
 * same credentials. The login tokens and a logged-in flag are saved to shared preferences. The
 * device's stored push token is then sent, the "general" topic is subscribed or unsubscribed, and
 * MainActivity opens. The tryingSignUp flag is set just before the create call and reset in the
 * callbacks that end the attempt, so taps on confirm during a request are ignored. The chosen
 * birth date lives only as dd/MM/yyyy text on the date button: onDateSet writes it and signUp
 * parses it back.
 */
package com.zenlenor.mostaza.ui.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.zenlenor.mostaza.MostazaApplication;
import com.zenlenor.mostaza.R;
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
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Application context, passed to the ColorUtils drawable calls in setColors.
     */
    private Context mContext;

    // Colors
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    /**
     * Both colors are parsed once, when this class is first loaded. Later changes to the Constants
     * strings in the same process (SplashActivity rewrites them from its config response) don't
     * reach these fields.
     */
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);

    // UI references.
    private EditText etEmail;
    private EditText etPassword;
    private EditText etConfirmPassword;
    /**
     * Its text doubles as form state: attemptSignUp treats text equal to
     * R.string.fecha_de_nacimiento as no date chosen.
     */
    private TextView btnFechaNacimiento;
    private TextViewPlus btnConfirm;
    /**
     * Starts false with each screen, which matches the checked male button drawn in setColors and
     * is sent as "M".
     */
    private boolean mujer;
    private TextView btnHombre;
    private TextView btnMujer;
    /**
     * True from just before the create request until a callback ends the attempt; attemptSignUp
     * returns at once while it is set.
     */
    private boolean tryingSignUp;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        mContext = getApplicationContext();

        initViews();

        // The window bar colors and Drawable.setTint used by setColors need API 21, so older
        // devices keep the layout's own colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setColors();
        }

        // The navigation icon (replaced by a close icon in setColors) behaves like back.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignUp();
            }
        });

        // The male and female handlers are mirrors: each sets the checked icon on its own view and
        // the unchecked icon on the other, then records the choice in mujer.
        btnHombre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Freshly loaded drawables carry the resource's white color, so each is retinted
                // right after it is set; below API 21 they stay white.
                btnHombre.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.ic_radio_button_checked_white_24dp),
                        null, null, null);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setRadioButtonColor(btnHombre.getCompoundDrawables());
                }

                btnMujer.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.ic_radio_button_unchecked_white_24dp),
                        null, null, null);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setRadioButtonColor(btnMujer.getCompoundDrawables());
                }

                mujer = false;
            }
        });

        btnMujer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMujer.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.ic_radio_button_checked_white_24dp),
                        null, null, null);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setRadioButtonColor(btnMujer.getCompoundDrawables());
                }

                btnHombre.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.ic_radio_button_unchecked_white_24dp),
                        null, null, null);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setRadioButtonColor(btnHombre.getCompoundDrawables());
                }

                mujer = true;
            }
        });

        // The view argument is passed along but not read by showDatePickerDialog.
        btnFechaNacimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog(view);
            }
        });

    }

    /**
     * getCompoundDrawables returns four slots (left, top, right, bottom), and only the left one is
     * set here, so the null check skips the other three. mutate() keeps the tint from spreading to
     * other drawables loaded from the same resource.
     */
    private void setRadioButtonColor(Drawable[] drawables) {
        for (Drawable d : drawables) {
            if (d != null)
                d.mutate().setTint(fontColor);
        }
    }

    /**
     * Must run before setColors and before the listeners in onCreate are attached, since both
     * dereference the fields assigned here.
     */
    private void initViews() {
        // Set up the sign up form.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Poppins bold toolbar title
        ActionBar actionBar = SignUpActivity.this.getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            SpannableString s = new SpannableString(getString(R.string.welcome));
            // The span covers the whole title, from 0 to its length, so every character gets the
            // bold toolbar typeface.
            s.setSpan(new TypefaceSpanCustom(this, getString(R.string.font_poppins_bold_bar)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btnFechaNacimiento = findViewById(R.id.btnFechaNacimiento);
        btnHombre = findViewById(R.id.btnHombre);
        btnMujer = findViewById(R.id.btnMujer);
        btnConfirm = findViewById(R.id.btnConfirm);
    }

    // Set views colors
    private void setColors() {
        // Each getBackground() is cast to GradientDrawable, so these views need shape backgrounds
        // in the layout or the cast throws. mutate() is called first so recoloring one field
        // leaves the others using the same background resource untouched.
        getWindow().setNavigationBarColor(mainColor);
        getWindow().setStatusBarColor(mainColor);
        findViewById(R.id.scrollViewSignUp).setBackgroundColor(mainColor);
        findViewById(R.id.containerSignUpData).setBackgroundColor(mainColor);

        etEmail.setTextColor(fontColor);
        ColorUtils.setCursorBubbleColor(etEmail, fontColor); //SDK 21 Cursor Color
        etEmail.setHintTextColor(fontColor);
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) etEmail.getBackground().mutate(), mainColor, fontColor, mContext);

        etPassword.setTextColor(fontColor);
        ColorUtils.setCursorBubbleColor(etPassword, fontColor); //SDK 21 Cursor Color
        etPassword.setHintTextColor(fontColor);
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) etPassword.getBackground().mutate(), mainColor, fontColor, mContext);

        etConfirmPassword.setTextColor(fontColor);
        ColorUtils.setCursorBubbleColor(etConfirmPassword, fontColor); //SDK 21 Cursor Color
        etConfirmPassword.setHintTextColor(fontColor);
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) etConfirmPassword.getBackground().mutate(), mainColor, fontColor, mContext);

        TextViewPlus tvCuandoNaciste = findViewById(R.id.tvCuandoNaciste);
        tvCuandoNaciste.setTextColor(fontColor);
        btnFechaNacimiento.setTextColor(fontColor);
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) btnFechaNacimiento.getBackground().mutate(), mainColor, fontColor, mContext);
        // The initial icons show male as checked, matching mujer's starting false value.
        btnHombre.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.ic_radio_button_checked_white_24dp),
                null, null, null);
        btnHombre.setTextColor(fontColor);
        setRadioButtonColor(btnHombre.getCompoundDrawables());
        btnMujer.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.ic_radio_button_unchecked_white_24dp),
                null, null, null);
        btnMujer.setTextColor(fontColor);
        setRadioButtonColor(btnMujer.getCompoundDrawables());

        btnConfirm.setTextColor(mainColor);
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) btnFechaNacimiento.getBackground().mutate(), mainColor, fontColor, mContext);
        // The confirm button is drawn inverted: main-color text on a font-color background.
        btnConfirm.getBackground().mutate().setTint(fontColor);

        // Recents bar
        ColorUtils.setTaskDescriptionVisuality(this);

        // Toolbar
        toolbar.setBackgroundColor(mainColor);
        toolbar.setTitleTextColor(fontColor);

        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.getNavigationIcon().mutate().setTint(fontColor);
    }


    /**
     * Checks run in a fixed order and only the first failure is reported. For example, an empty
     * email together with mismatched passwords shows just the email error.
     */
    private void attemptSignUp() {

        // To avoid click multiples times.
        if (tryingSignUp) {
            return;
        }

        // Reset errors.
        etEmail.setError(null);
        etPassword.setError(null);
        etConfirmPassword.setError(null);

        // Store values at the time of the sign up attempt.
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();
        String birth = btnFechaNacimiento.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check form.
        if (StringUtils.isEmpty(email)) {
            etEmail.setError("El email es requerido");
            focusView = etEmail;
            cancel = true;

        } else if (StringUtils.emailIsNotValid(email)) {
            etEmail.setError("El email es inválido");
            focusView = etEmail;
            cancel = true;

        } else if (password.length() < 1) {
            etPassword.setError("La contraseña es demasiado corta");
            focusView = etPassword;
            cancel = true;

        } else if (!(password.equals(confirmPassword))) {
            etConfirmPassword.setError("Las contraseñas no coinciden");
            focusView = etConfirmPassword;
            cancel = true;
        }

        if (cancel) {
            // focusView is non-null here because every branch that sets cancel also sets it.
            focusView.requestFocus();

        } else if (birth.equals(getString(R.string.fecha_de_nacimiento))) {
            DialogUtils.getInstance().showBasicDialog(this, R.string.error, "Debe seleccionar una fecha de nacimiento.");

        } else {
            if (NetworkUtils.checkInternetConnection()) {
                try {
                    signUp(email, password, birth);

                } catch (ParseException e) {
                    e.printStackTrace();
                    DialogUtils.getInstance().showBasicDialog(this, R.string.error, "Ocurrió un error al leer los datos ingresados. Por favor, intente nuevamente.");
                }

            } else {
                DialogUtils.getInstance().showBasicDialog(this, R.string.app_name, R.string.no_internet_connection);
            }
        }
    }


    /**
     * Converts the button's dd/MM/yyyy text to yyyy-MM-dd for the server; for example,
     * "07/03/1990" becomes "1990-03-07".
     */
    private void signUp(String email, String clave, String fechaNacimiento) throws ParseException {

        if (!NetworkUtils.checkInternetConnection()) {
            DialogUtils.getInstance().showBasicDialog(this, R.string.app_name, R.string.no_internet_connection);
            return;
        }

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        cal.setTime(sdf.parse(fechaNacimiento));
        fechaNacimiento = DateFormat.format("yyyy-MM-dd", cal).toString();

        // The progress dialog stays up until a failure branch or endRegister's callback dismisses
        // it.
        DialogUtils.getInstance().showIndeterminateProgressDialog(this, R.string.registrando_nuevo_usuario);

        tryingSignUp = true;
        // Gender goes as "F" or "M" from getGenderString.
        Call<UserDTO> call = ServiceGenerator.createService(UserClient.class).create(email, clave, getGenderString(mujer), fechaNacimiento);
        call.enqueue(new Callback<UserDTO>() {

            @Override
            public void onResponse(Call<UserDTO> call, Response<UserDTO> response) {

                // Only a 200 response with a body counts as created. A 402 is reported as an
                // existing user. Any other code, a null body or a transport failure gets the
                // generic error.
                if (response != null && response.body() != null && response.code() == 200) {
                    // Logs in with the same email and password, using the "password" grant type.
                    final Call<AccessTokenOur> loginCall = ServiceAuthGenerator.createAuthService(LoginClient.class, "CLIENT_ID", "CLIENT_SECRET").getAccessToken(email, clave, "password");

                    loginCall.enqueue(new Callback<AccessTokenOur>() {
                        @Override
                        public void onResponse(Call<AccessTokenOur> call, Response<AccessTokenOur> response) {

                            // The flag is cleared as soon as login answers. On success the
                            // progress dialog stays up until endRegister's callback.
                            tryingSignUp = false;
                            // Retrofit returns a body only for successful responses, so a rejected
                            // login lands in the else branch.
                            if (response != null && response.body() != null) {

                                SharedPreferences sharedPref = MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();

                                // SplashActivity reads these token keys on later launches and logs
                                // out if either token is too short.
                                editor.putString("USER_ACCESS_TOKEN", response.body().getAccess_token());
                                editor.putString("USER_REFRESH_TOKEN", response.body().getRefresh_token());
                                editor.putString("USER_TOKEN_TYPE", response.body().getToken_type());
                                editor.putBoolean("USER_LOGGED", true);

                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background, so endRegister can read the same file
                                // right away.
                                editor.apply();

                                endRegister();

                            } else {
                                DialogUtils.getInstance().dismissDialog();
                                DialogUtils.getInstance().showBasicDialog(SignUpActivity.this, R.string.error,
                                        "Ocurrió un error al crear el usuario. Por favor, intente nuevamente.");
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenOur> call, Throwable t) {
                            // Any exception while dismissing or showing the dialogs is caught and
                            // dropped.
                            try {
                                DialogUtils.getInstance().dismissDialog();
                                tryingSignUp = false;
                                DialogUtils.getInstance().showBasicDialog(SignUpActivity.this, R.string.error,
                                        "Ocurrió un error al crear el usuario. Por favor, intente nuevamente.");

                            } catch (Exception e) {
                            }
                        }
                    });


                } else if (response != null && response.code() == 402) {
                    // A 402 from the create call is reported as "user already exists".
                    DialogUtils.getInstance().dismissDialog();
                    tryingSignUp = false;
                    DialogUtils.getInstance().showBasicDialog(SignUpActivity.this, R.string.error, "El usuario ya existe.");

                } else {
                    DialogUtils.getInstance().dismissDialog();
                    tryingSignUp = false;
                    DialogUtils.getInstance().showBasicDialog(SignUpActivity.this, R.string.error,
                            "Ocurrió un error al crear el usuario. Por favor, intente nuevamente.");
                }
            }

            @Override
            public void onFailure(Call<UserDTO> call, Throwable t) {
                try {
                    DialogUtils.getInstance().dismissDialog();
                    tryingSignUp = false;
                    DialogUtils.getInstance().showBasicDialog(SignUpActivity.this, R.string.error,
                            "Ocurrió un error al crear el usuario. Por favor, intente nuevamente.");

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses a MainActivity already on top. finish() removes the sign-up
     * screen, so back does not return to it.
     */
    private void startMainActivity() {
        Intent intent = new Intent(SignUpActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Sends "ANDROID" and the push token stored under FIREBASE_NOTIF_TOKEN ("" if none is stored)
     * through the authenticated service. MainActivity opens whatever the result.
     */
    private void endRegister() {

        ServiceAuthGenerator.createAuthService(PushVarsClient.class)
                .updateDeviceType("ANDROID", MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE)
                        .getString("FIREBASE_NOTIF_TOKEN", "")).enqueue(new retrofit2.Callback<UserDTO>() {
            @Override
            public void onResponse(@NonNull Call<UserDTO> call, @NonNull Response<UserDTO> response) {
                DialogUtils.getInstance().dismissDialog();

                //Subscribe or unsuscribe to topic for push notifications sending.
                if (response != null && response.isSuccessful() && response.body() != null && !response.body().getReceivePush()){
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("general");
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("general");
                }

                startMainActivity();

            }
            @Override
            public void onFailure(@NonNull Call<UserDTO> call, @NonNull Throwable t) {
                DialogUtils.getInstance().dismissDialog();

                startMainActivity();
            }
        });
    }

    /**
     * Maps the flag to the server's code: true gives "F", false gives "M".
     */
    private String getGenderString(boolean mujer) {
        if (mujer) {
            return "F";
        } else {
            return "M";
        }
    }

    public void showDatePickerDialog(View v) {
        // Any exception while creating or showing the picker is dropped, leaving the date text
        // unchanged.
        try {
            DatePickerFragment newFragment = new DatePickerFragment();
            // The activity serves as both the date listener and the context.
            newFragment.init(this, this);
            newFragment.show(getSupportFragmentManager(), "date_picker");

        } catch (Exception ex) {

        }
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        String date = DateFormat.format("dd/MM/yyyy", cal).toString();

        btnFechaNacimiento.setText(date);
    }


    /**
     * init must be called before show, because onCreateDialog hands the stored listener to the
     * DatePickerDialog it builds.
     */
    public static class DatePickerFragment extends DialogFragment {

        DatePickerDialog.OnDateSetListener listener;
        Context context;

        public void init(DatePickerDialog.OnDateSetListener onDateListener, Context context) {
            this.listener = onDateListener;
            this.context = context;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            if(getContext() != null) {
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                // Create a new instance of DatePickerDialog and return it
                DatePickerDialog dpdialog = new DatePickerDialog(getContext(), listener, year, month, day);
                // The upper limit is one second before now, so future dates can't be picked; the
                // initial selection is today.
                dpdialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);

                return dpdialog;
            }

            // With no attached context, no dialog is built.
            return null;
        }

    }

}
