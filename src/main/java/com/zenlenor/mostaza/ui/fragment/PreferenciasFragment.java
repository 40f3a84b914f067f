package com.zenlenor.mostaza.ui.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.UserDTO;
import com.zenlenor.mostaza.network.ServiceAuthGenerator;
import com.zenlenor.mostaza.network.client.PushVarsClient;
import com.zenlenor.mostaza.network.client.UserClient;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.DialogUtils;
import com.google.firebase.messaging.FirebaseMessaging;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragmento de preferencias sobre el permiso de recibir notificaciones
 */
public class PreferenciasFragment extends Fragment {

    /**
     * Set while the preference update request is in flight and cleared when it finishes.
     */
    private boolean sending = false;
    /**
     * Set while the fragment itself changes the switch (the server's value or a revert), so the
     * change sends nothing.
     */
    private boolean settingSwitch = false;
    private SwitchCompat switchButton;

    // Estado del fragmento para la navegación
    private static int currentPos = 0;

    // Colores
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);
    private static int iconsColor = Color.parseColor(Constants.ICONS_COLOR);


    public PreferenciasFragment() {
        // Requires empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_preferencias, container, false);

        // Inicializar vistas
        initViews(rootView);

        // Cambiar los colores del fragmento
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This paints the switch gray, so it must come after initViews() has bound
            // switchButton.
            setColors(rootView);
        }

        // Obtener estado actual de las notificaciones
        UserClient userClient = ServiceAuthGenerator.createAuthService(UserClient.class);
        Call<UserDTO> call = userClient.myUser();
        call.enqueue(new Callback<UserDTO>() {
            @Override
            public void onResponse(Call<UserDTO> call, Response<UserDTO> response) {
                // The switch changes only when the server says pushes are on; any failure leaves
                // it unchecked.
                if (response != null && response.isSuccessful() && response.body() != null && response.body().getReceivePush()) {
                    // The answer arrives after the checked-change listener is attached; the flag
                    // keeps this change from sending an update request.
                    settingSwitch = true;
                    switchButton.setChecked(true);
                    settingSwitch = false;

                    // Cambiar el color
                    setSwitchColor(switchButton, fontColor);
                }
            }

            @Override
            public void onFailure(Call<UserDTO> call, Throwable t) {}
        });

        // Listener del switch
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean bChecked) {
                if (settingSwitch) {
                    return;
                }

                // Progress
                DialogUtils.getInstance().showIndeterminateProgressDialog(getActivity(), R.string.enviando_info);
                sending = true;

                PushVarsClient pushVarsClient = ServiceAuthGenerator.createAuthService(PushVarsClient.class);
                Call<UserDTO> call = pushVarsClient.updateReceivePush(bChecked);
                call.enqueue(new Callback<UserDTO>() {
                    @Override
                    public void onResponse(Call<UserDTO> call, Response<UserDTO> response) {
                        // An error status saved nothing, so it is undone like a failure.
                        if (!response.isSuccessful()) {
                            onFailure(call, null);
                            return;
                        }
                        sending = false;
                        DialogUtils.getInstance().dismissDialog();
                    }

                    @Override
                    public void onFailure(Call<UserDTO> call, Throwable t) {
                        try {
                            sending = false;
                            DialogUtils.getInstance().dismissDialog();

                            // Volver al estado anterior, sin enviarlo
                            settingSwitch = true;
                            switchButton.setChecked(!bChecked);
                            settingSwitch = false;

                            // Cambiar el color y el tópico
                            if (!bChecked) {
                                setSwitchColor(switchButton, fontColor);
                                FirebaseMessaging.getInstance().subscribeToTopic("general");
                            } else {
                                setSwitchColor(switchButton, PreferenciasFragment.this.getResources().getColor(R.color.colorGrayLight));
                                FirebaseMessaging.getInstance().unsubscribeFromTopic("general");
                            }
                        } catch(Exception ex) {}
                    }
                });

                // The color and topic change right away, before the server answers, and are
                // reverted by the failure path above, which an error status also takes.
                if (bChecked) {
                    // Cambiar el color
                    setSwitchColor(switchButton, fontColor);

                    // Suscribir al tópico
                    FirebaseMessaging.getInstance().subscribeToTopic("general");
                } else {
                    // Cambiar el color
                    setSwitchColor(switchButton, PreferenciasFragment.this.getResources().getColor(R.color.colorGrayLight));

                    // Desuscribir del tópico
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("general");
                }

            } // onCheckedChanged()
        });

        return rootView;
    } // onCreateView()


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setColors(View rootView) {
        // Color de los iconos
        ((ImageView) rootView.findViewById(R.id.logo)).setColorFilter(mainColor);

        // Color de los textos
        ((TextView) rootView.findViewById(R.id.tvApp)).setTextColor(mainColor);
        ((TextView) rootView.findViewById(R.id.tvVersion)).setTextColor(mainColor);
        ((TextView) rootView.findViewById(R.id.todos_los_derechos)).setTextColor(mainColor);
        ((TextView) rootView.findViewById(R.id.copyright)).setTextColor(mainColor);
        ((TextView) rootView.findViewById(R.id.allowNotifications)).setTextColor(mainColor);

        // Color del switch (OFF)
        setSwitchColor(switchButton, getResources().getColor(R.color.colorGrayLight));
    }


    private void initViews(View rootView) {
        ((TextView) rootView.findViewById(R.id.tvApp)).setText(getString(R.string.app_name));

        // Switch de notificaciones
        switchButton = rootView.findViewById(R.id.sw_receive_push);
        // The switch starts unchecked; the server response in onCreateView may turn it on.
        switchButton.setChecked(false);
    }


    /**
     * mutate() gives the thumb and track their own drawable state, so tinting does not change
     * other switches that share the same drawables.
     */
    public static void setSwitchColor(SwitchCompat switchCompat, int color) {

        // Asegurarse de que el color de la pista sea un poco transparente en comparación con el pulgar
        int trackColor = Color.argb(77, Color.red(color), Color.green(color), Color.blue(color));

        // Establecer el color del pulgar
        Drawable thumbDrawable = switchCompat.getThumbDrawable().mutate();
        thumbDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Establecer el color de la pista
        Drawable trackDrawable = switchCompat.getTrackDrawable().mutate();
        trackDrawable.setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);

    } // setSwitchColor()

} // class PreferenciasFragment
