package com.zenlenor.mostaza.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.zenlenor.mostaza.dto.UserDTO;
import com.zenlenor.mostaza.network.ServiceAuthGenerator;
import com.zenlenor.mostaza.network.client.PushVarsClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's Firebase messaging service: keeps the device's push token for the login, sign-up and
 * profile screens and, with a session, sends it to the backend. Firebase's SDK shows the pushes.
 */
public class MostazaFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // This is the same preferences file that holds the session flag, so the login, sign-up and
        // profile screens can read the token.
        SharedPreferences preferences = getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
        // Stored even without a session, so the token is at hand once the user logs in.
        preferences.edit().putString("FIREBASE_NOTIF_TOKEN", token).apply();

        // Sent only while the session flag is set.
        if (preferences.getBoolean("USER_LOGGED", false)) {
            ServiceAuthGenerator.createAuthService(PushVarsClient.class).updateDeviceToken(token).enqueue(new Callback<UserDTO>() {
                // Both outcomes are ignored, and a failed upload is not retried here.
                @Override
                public void onResponse(Call<UserDTO> call, Response<UserDTO> response) {
                }

                @Override
                public void onFailure(Call<UserDTO> call, Throwable t) {
                }
            });
        }
    }
}
