/*
 * Shows the signed-in user's profile and lets them change birth date, gender and password, or log
 * out. onCreateView inflates the layout, tints it on Lollipop and newer, calls loadUser and starts
 * in view mode. The confirm button switches to edit mode on the first tap and submits through
 * attemptUpdateUser and update on the next. The exit button either reloads the user, which drops
 * the edits, or opens the logout dialog that leads to logOut. The static editing and gender fields
 * are shared state between the click and spinner listeners, the server callbacks and cancelEdit,
 * and the server calls are asynchronous Retrofit calls framed by a DialogUtils progress dialog.
 */
package com.zenlenor.mostaza.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenlenor.mostaza.MostazaApplication;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.ResponseDTO;
import com.zenlenor.mostaza.dto.UserDTO;
import com.zenlenor.mostaza.network.ServiceAuthGenerator;
import com.zenlenor.mostaza.network.client.LoginClient;
import com.zenlenor.mostaza.network.client.UserClient;
import com.zenlenor.mostaza.ui.activity.MainActivity;
import com.zenlenor.mostaza.ui.activity.SignUpActivity;
import com.zenlenor.mostaza.util.ColorUtils;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.DateUtils;
import com.zenlenor.mostaza.util.DialogUtils;
import com.zenlenor.mostaza.util.NetworkUtils;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnDateSetListener so the date picker it opens reports the chosen date straight to
 * onDateSet.
 */
public class MiPerfilFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * True from the first confirm tap until cancelEdit runs; being static, it is shared by every
     * instance, so onCreateView resets it for each new view.
     */
    public static boolean editing = false;

    /**
     * Holds "M" or "F" once the spinner has fired, otherwise whatever loadUser read from the
     * server; update sends this value, so the last writer wins.
     */
    private static String gender = "";
    private static boolean mujer = false;

    /**
     * Parsed once when the class loads; Color.parseColor throws IllegalArgumentException for a
     * string it cannot read, which would make class initialization fail.
     */
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);
    private static int iconsColor = Color.parseColor(Constants.ICONS_COLOR);

    private Context mContext;

    private TextView btnConfirm;
    private TextView tvEmail;
    private TextView btnFechaNacimiento;
    private TextView btnSalir;
    private TextView tvPassword;
    private TextView tvGenero;
    private Spinner spGenero;
    private EditText etEmail;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private TextView etDeviceToken;

    /**
     * Backs the gender spinner, and the order matters: the selection listener maps index 0 to "M"
     * and any other index to "F".
     */
    List<String> genderNames = new ArrayList<>();

    private LinearLayout container_confirm_pass;

    public MiPerfilFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mi_perfil, container, false);

        // The application context is kept for the ColorUtils calls; getActivity() is non-null
        // while onCreateView runs.
        mContext = getActivity().getApplicationContext();

        // initViews must run before setColors, which uses the view fields assigned there.
        initViews(rootView);

        // setTint and the drawable tint helpers need API 21, so older devices keep the colors
        // defined in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setColors(rootView);
        }

        // loadUser is asynchronous; its success path calls cancelEdit, which fills the gender
        // label and hides the edit widgets.
        loadUser();

        // Written through this, but the field is static, so this resets the flag left by any
        // earlier instance as well.
        this.editing = false;

        return rootView;
    }

    /**
     * Each drawable is mutated before tinting so the view gets its own drawable state and the tint
     * does not carry over to other views sharing the same resource. The buttons invert the scheme,
     * with fontColor backgrounds and mainColor text.
     */
    private void setColors(View rootView) {
        ((ImageView) rootView.findViewById(R.id.icPerfilEmail)).getDrawable().mutate().setTint(fontColor);
        ((ImageView) rootView.findViewById(R.id.icPerfilCumple)).getDrawable().mutate().setTint(fontColor);
        ((ImageView) rootView.findViewById(R.id.icPerfilGenero)).getDrawable().mutate().setTint(fontColor);
        ((ImageView) rootView.findViewById(R.id.icPerfilPass)).getDrawable().mutate().setTint(fontColor);
        ((ImageView) rootView.findViewById(R.id.icPerfilPassConfirm)).getDrawable().mutate().setTint(fontColor);

        rootView.findViewById(R.id.containerLayout).setBackgroundColor(mainColor);

        tvEmail.setTextColor(fontColor);
        btnFechaNacimiento.setTextColor(fontColor);
        tvGenero.setTextColor(fontColor);
        tvPassword.setTextColor(fontColor);

        btnConfirm.setTextColor(mainColor);
        btnConfirm.getBackground().mutate().setTint(fontColor);

        btnSalir.setTextColor(mainColor);
        btnSalir.getBackground().mutate().setTint(fontColor);

        etEmail.setHintTextColor(fontColor);
        etEmail.setTextColor(fontColor);
        // The cast needs the field backgrounds to be shape drawables; any other drawable type
        // throws ClassCastException here.
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) etEmail.getBackground().mutate(), mainColor, fontColor, mContext);

        etPassword.setHintTextColor(fontColor);
        ColorUtils.setCursorBubbleColor(etPassword, fontColor);
        etPassword.setTextColor(fontColor);
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) etPassword.getBackground().mutate(), mainColor, fontColor, mContext);

        etConfirmPassword.setHintTextColor(fontColor);
        ColorUtils.setCursorBubbleColor(etConfirmPassword, fontColor);
        etConfirmPassword.setTextColor(fontColor);
        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) etConfirmPassword.getBackground().mutate(), mainColor, fontColor, mContext);

        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable)spGenero.getBackground().mutate(), mainColor, fontColor, mContext);

    }

    private void initViews(View rootView) {

        btnConfirm = rootView.findViewById(R.id.btnConfirm);
        tvEmail = rootView.findViewById(R.id.tvEmail);
        btnFechaNacimiento = rootView.findViewById(R.id.btnFechaNacimiento);
        btnSalir = rootView.findViewById(R.id.btnSalir);
        tvPassword = rootView.findViewById(R.id.tvPassword);
        tvGenero = rootView.findViewById(R.id.tvGenero);
        spGenero = rootView.findViewById(R.id.spGenero);
        etEmail = rootView.findViewById(R.id.etEmail);
        etPassword = rootView.findViewById(R.id.etPassword);
        container_confirm_pass = rootView.findViewById(R.id.container_confirm_pass);
        etConfirmPassword = rootView.findViewById(R.id.etConfirmPassword);
        etDeviceToken = rootView.findViewById(R.id.etDeviceToken);

        // The mask text is also the "unchanged" marker: update replaces a password equal to it
        // with null, and the two untouched fields match each other, so validation passes.
        tvPassword.setText("*******");
        etPassword.setText("*******");
        etConfirmPassword.setText("*******");

        // Two-state button: in view mode it reveals the editable widgets and sets editing; in edit
        // mode it validates and submits.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editing){
                    attemptUpdateUser();
                }else {
                    btnConfirm.setText(R.string.guardar);
                    btnSalir.setText(R.string.atras);
                    // Gives the date text a field border while editing; cancelEdit removes it by
                    // setting resource 0.
                    btnFechaNacimiento.setBackgroundResource(R.drawable.bg_field_login);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ColorUtils.changeSolidAndStrokeColorDrawable((GradientDrawable) btnFechaNacimiento.getBackground().mutate(), mainColor, fontColor, mContext);
                    }
                    tvGenero.setVisibility(View.GONE);
                    spGenero.setVisibility(View.VISIBLE);

                    // Index 1 is "Mujer" in genderNames. Any other gender value selects index 0,
                    // "Hombre", whatever an earlier edit left there.
                    spGenero.setSelection(gender.equals("F") ? 1 : 0);

                    tvPassword.setVisibility(View.GONE);
                    etPassword.setVisibility(View.VISIBLE);
                    container_confirm_pass.setVisibility(View.VISIBLE);

                    editing = true;
                }
            }
        });

        // Taps on the date are ignored in view mode, so the picker only opens while editing.
        btnFechaNacimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editing)
                    showDatePickerDialog(v);
            }
        });

        // While editing, reloading from the server discards the edits, because loadUser's success
        // path rewrites every field and calls cancelEdit; in view mode this fragment is handed to
        // the logout dialog.
        btnSalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editing){
                    loadUser();
                }else {
                    DialogUtils.getInstance().showLogoutDialog(MiPerfilFragment.this);
                }
            }
        });

        // Cleared first because initViews runs on every onCreateView while the list lives with the
        // fragment instance, so entries would otherwise pile up.
        genderNames.clear();
        genderNames.add("Hombre");
        genderNames.add("Mujer");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_spinner_gender, genderNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGenero.setAdapter(dataAdapter);

        spGenero.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Child 0 is the view showing the current choice in the closed spinner; it can
                    // be null before layout, and without the tint it would keep the item layout's
                    // text color.
                    TextView selectedText = (TextView) parent.getChildAt(0);
                    if (selectedText != null) {
                        selectedText.setTextColor(fontColor);
                    }
                }

                // Any selection, including the one caused by setSelection when entering edit mode,
                // overwrites the shared gender: position 0 gives "M", position 1 gives "F".
                gender = position == 0? "M" : "F";

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Uses SignUpActivity's picker fragment. init must come before show, because onCreateDialog
     * reads the listener and context it stores, and passing this makes onDateSet receive the
     * result.
     */
    public void showDatePickerDialog(View v) {
        SignUpActivity.DatePickerFragment newFragment = new SignUpActivity.DatePickerFragment();
        newFragment.init(this, getActivity());
        newFragment.show(getActivity().getSupportFragmentManager(), "date_picker");
    }

    /**
     * Dialog fragment that opens a DatePickerDialog on today's date and forwards the choice to the
     * stored listener; init must be called before it is shown, since onCreateDialog reads both
     * fields.
     */
    public static class DatePickerFragment extends DialogFragment {
        DatePickerDialog.OnDateSetListener listener;
        Context context;

        public void init(DatePickerDialog.OnDateSetListener listener, Context context) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // Calendar months are zero-based (January is 0), which is what the DatePickerDialog
            // constructor expects.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(context, listener, year, month, day);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        String date = DateFormat.format("dd/MM/yyyy", cal).toString();

        btnFechaNacimiento.setText(date);

    }

    /**
     * Checks the two password fields before sending. For example, "abc" and "abd" put an error on
     * the confirm field, and an empty password puts one on the first field. Only the first failing
     * check is reported.
     */
    private void attemptUpdateUser() {

        etPassword.setError(null);
        etConfirmPassword.setError(null);

        String password = etPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();

        View focusView = null;
        boolean cancel = false;

        if (password.length() < 1) {
            etPassword.setError("La contraseña es demasiado corta");
            focusView = etPassword;
            cancel = true;
        }else if(!password.equals(confirmPassword)){
            etConfirmPassword.setError("Las contraseñas no coinciden");
            focusView = etConfirmPassword;
            cancel = true;
        }

        // focusView is always set when cancel is true, since both branches that set cancel also
        // set a field.
        if (cancel) {
            focusView.requestFocus();
        } else {
            try {
                update();
            } catch (ParseException e) {
                e.printStackTrace();
                DialogUtils mostazaDialog = DialogUtils.getInstance();
                mostazaDialog.dismissDialog();
                mostazaDialog.showBasicDialog(getActivity(), R.string.error, getString(R.string.error_actualizar_usuario));
            }
        }
    }

    /**
     * Stops early with a dialog when offline; otherwise it shows progress, turns the displayed
     * birth date into the server format and enqueues the update. The ParseException is thrown
     * before any request is made.
     */
    private void update() throws ParseException {
        if (!NetworkUtils.checkInternetConnection()) {
            DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.app_name, R.string.no_internet_connection);
            return;
        }
        DialogUtils.getInstance().showIndeterminateProgressDialog(getActivity(), R.string.actualizando_usuario);
        // Reads the confirm field, which attemptUpdateUser has already checked equals the password
        // field.
        String password = etConfirmPassword.getText().toString();
        String birth = btnFechaNacimiento.getText().toString();

        Calendar cal = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // sdf.parse throws ParseException for text that does not match, and that includes an empty
        // date.
        cal.setTime(sdf.parse(birth));

        // Converts the day-first display text to ISO order, e.g. "05/03/2000" becomes
        // "2000-03-05".
        String date = DateFormat.format("yyyy-MM-dd", cal).toString();

        // The mask means the user did not type a new password, so null is passed instead of the
        // mask text.
        if(password.equals("*******"))
            password = null;

        // Create and configure your REST service
        ServiceAuthGenerator.createAuthService(UserClient.class)
                .update(password, gender, date)
                .enqueue(new Callback<UserDTO>() {

                    @Override
                    public void onResponse(Call<UserDTO> call, Response<UserDTO> response) {

                        // Only a successful status is shown as success and returns the screen to
                        // view mode; an error keeps the edits on screen.
                        DialogUtils.getInstance().dismissDialog();
                        if (response.isSuccessful()) {
                            DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.exito, R.string.usuario_actualizado);
                            cancelEdit();
                        } else {
                            DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.error, R.string.error_actualizar_usuario);
                        }

                    }

                    @Override
                    public void onFailure(Call<UserDTO> call, Throwable t) {
                        // getString throws IllegalStateException when the fragment is no longer
                        // attached; the catch keeps a late failure callback from crashing.
                        try{
                            DialogUtils.getInstance().dismissDialog();
                            DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.error, getString(R.string.error_actualizar_usuario));
                        }catch (Exception e){
                        }
                    }
                });
    }

    /**
     * Returns the screen to view mode and shows gender as text. The password fields go back to the
     * mask so a typed password is not kept, and a later save sends null unless a new one is typed.
     */
    private void cancelEdit(){
        btnConfirm.setText(R.string.editar);
        btnSalir.setText(R.string.salir);
        btnFechaNacimiento.setBackgroundResource(0);
        spGenero.setVisibility(View.GONE);
        tvGenero.setVisibility(View.VISIBLE);
        // "F" shows "Mujer", "M" shows "Hombre", and any other value leaves the label empty.
        tvGenero.setText(gender.equals("F")? "Mujer" : gender.equals("M")? "Hombre" : "");
        tvPassword.setVisibility(View.VISIBLE);

        tvPassword.setText("*******");
        etPassword.setText("*******");
        etConfirmPassword.setText("*******");
        etPassword.setVisibility(View.GONE);
        container_confirm_pass.setVisibility(View.GONE);

        editing = false;
    }

    /**
     * Whether the server call succeeds, returns an error or fails, both callbacks clear the stored
     * session and go to MainActivity, so logging out locally does not depend on the server. Only
     * the response path also unsubscribes from the "general" topic.
     */
    public void logOut() {
        if (!NetworkUtils.checkInternetConnection()) {
            DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.app_name, R.string.no_internet_connection);
            return;
        }
        DialogUtils.getInstance().showIndeterminateProgressDialog(getActivity(), R.string.cerrando_sesion);

        // Create and configure your REST service
        ServiceAuthGenerator.createAuthService(LoginClient.class)
                .logOut()
                .enqueue(new Callback<ResponseDTO>() {

                    @Override
                    public void onResponse(Call<ResponseDTO> call, Response<ResponseDTO> response) {

                        SharedPreferences sharedPref =
                                MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Clears the login flag and both tokens; apply writes the changes to disk
                        // asynchronously.
                        editor.putBoolean("USER_LOGGED", false);
                        editor.putString("USER_ACCESS_TOKEN", "");
                        editor.putString("USER_REFRESH_TOKEN", "");
                        editor.apply();

                        FirebaseMessaging.getInstance().unsubscribeFromTopic("general");

                        DialogUtils.getInstance().dismissDialog();

                        // The callback can arrive after the fragment has detached, so it stops
                        // here rather than dereference a null activity; the preferences have
                        // already been cleared by then.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();
                    }

                    @Override
                    public void onFailure(Call<ResponseDTO> call, Throwable t) {

                        SharedPreferences sharedPref =
                                MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("USER_LOGGED", false);
                        editor.putString("USER_ACCESS_TOKEN", "");
                        editor.putString("USER_REFRESH_TOKEN", "");
                        editor.apply();

                        DialogUtils.getInstance().dismissDialog();

                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();

                    }
                });
    }

    /**
     * Fetches the current user and fills every field from the response. A 401 is handled as an
     * expired session, and other errors show a dialog.
     */
    public void loadUser() {
        if (!NetworkUtils.checkInternetConnection()) {
            DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.app_name, R.string.no_internet_connection);
            return;
        }
        DialogUtils.getInstance().showIndeterminateProgressDialog(getActivity(), R.string.obteniendo_datos_usuario);

        // Create and configure your REST service
        ServiceAuthGenerator.createAuthService(UserClient.class)
                .myUser()
                .enqueue(new Callback<UserDTO>() {

                    @Override
                    public void onResponse(Call<UserDTO> call, Response<UserDTO> response) {

                        // Success needs a non-null body, because each line below dereferences it.
                        if (response != null && response.isSuccessful() && response.body() != null) {

                            DialogUtils.getInstance().dismissDialog();

                            tvEmail.setText(response.body().getUsername());
                            etEmail.setText(response.body().getUsername());

                            // The stored notification token is shown only for usernames containing
                            // either of the two listed substrings, with an empty default when none
                            // is saved.
                            if(response.body().getUsername().contains("@maker.example") || response.body().getUsername().contains("tester@mail.example")) {
                                etDeviceToken.setText(MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE).getString("FIREBASE_NOTIF_TOKEN", ""));
                                etDeviceToken.setVisibility(View.VISIBLE);
                            }else{
                                etDeviceToken.setVisibility(View.GONE);
                            }

                            String date = "";
                            // A missing birth date and the exact value "2111-11-11" both leave the
                            // text empty; any other value goes through DateUtils.expireDate for
                            // display.
                            if(response.body().getBirth() != null && !response.body().getBirth().equals("2111-11-11"))
                                date = DateUtils.expireDate(response.body().getBirth(), 0);
                            btnFechaNacimiento.setText(date);

                            // gender is set before cancelEdit so the label is built from the
                            // server's value.
                            gender = response.body().getGender();

                            cancelEdit();

                        }else if (response != null && response.code() == 401) {
                            // On 401 the stored credentials are cleared and MainActivity restarts;
                            // the catch absorbs a detached fragment, where getActivity() returns
                            // null.
                            try {
                                SharedPreferences sharedPref =
                                        MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putBoolean("USER_LOGGED", false);
                                editor.putString("USER_ACCESS_TOKEN", "");
                                editor.putString("USER_REFRESH_TOKEN", "");
                                editor.apply();

                                getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                                getActivity().finish();
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                DialogUtils.getInstance().dismissDialog();
                                DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.error, getString(R.string.error_datos_usuario));
                            } catch (Exception e) {

                            }
                        }
                    }

                    // Network or conversion failure: the progress dialog is closed and an error
                    // shown, guarded in case the fragment has detached.
                    @Override
                    public void onFailure(Call<UserDTO> call, Throwable t) {
                        try {
                            DialogUtils.getInstance().dismissDialog();
                            DialogUtils.getInstance().showBasicDialog(getActivity(), R.string.error, getString(R.string.error_datos_usuario));
                        } catch (Exception e) {

                        }
                    }
                });
    }

}
