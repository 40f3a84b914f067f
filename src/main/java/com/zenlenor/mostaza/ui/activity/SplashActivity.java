/*
 * Shows a full-screen splash image fetched from the backend, then loads remote theme settings and
 * opens MainActivity. Before the image loads, stored tokens shorter than 60 characters cause a
 * local logout. The image load decides timing: on success the image becomes the layout background
 * and the handoff waits 1.5 s, while on error it starts at once. startMainActivity overwrites the
 * static color and auto-pickup values in Constants when the config body is present. Whether the
 * config call succeeds or fails, it forwards a non-zero promo_id extra to MainActivity and
 * finishes the splash.
 */
package com.zenlenor.mostaza.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.zenlenor.mostaza.MostazaApplication;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.network.ConfigVars;
import com.zenlenor.mostaza.network.ServiceGenerator;
import com.zenlenor.mostaza.network.client.ConfigClient;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.SingletonScreenControl;
import com.zenlenor.mostaza.util.NetworkUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        final LinearLayout llSplash = findViewById(R.id.llSplash);
        final ImageView image = findViewById(R.id.image1);

        //Logout in case of user without valid tokens
        try {
            SharedPreferences sharedPref = MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
            String access_token = sharedPref.getString("USER_ACCESS_TOKEN", "");
            String refresh_token = sharedPref.getString("USER_REFRESH_TOKEN", "");

            // Missing tokens are read as "", so a user who never logged in also fails this length
            // check and is logged out.
            if ((access_token.length() < 60) || (refresh_token.length() < 60)) {
                logOut();
            }
        } catch (Exception e) {

        }

        // Both memory and network caches are bypassed, so each launch requests the image again.
        Picasso.get()
                .load(NetworkUtils.backend("http://admin.burgerapp.example/api/splash"))
                .memoryPolicy(MemoryPolicy.NO_CACHE )
                .networkPolicy(NetworkPolicy.NO_CACHE )
                .into(image, new Callback() {
            @Override
            public void onSuccess() {
                // The loaded drawable is moved onto the layout background and the image view is
                // hidden.
                llSplash.setBackgroundDrawable(image.getDrawable());
                image.setVisibility(View.GONE);
                // Keeps the loaded image on screen for 1.5 s before the config request; on load
                // error it goes on at once. A splash left with back in the meantime goes nowhere.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            startMainActivity();
                        }
                    }
                }, 1500);
            }

            @Override
            public void onError(Exception e) {
                startMainActivity();
            }
        });
        // Runs right away in onCreate, before either image callback fires.
        SingletonScreenControl.getInstance().setMustReturnToHome(true);
    }

    /**
     * Only the logged-in flag and the two tokens are reset; every other preference is kept.
     */
    private void logOut() {
        SharedPreferences sharedPref = MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("USER_LOGGED", false);

        //Remove user tokens
        editor.putString("USER_ACCESS_TOKEN", "");
        editor.putString("USER_REFRESH_TOKEN", "");

        editor.apply();
    }

    private void startMainActivity() {

        //override constants colors
        ServiceGenerator.createService(ConfigClient.class).config().enqueue(new retrofit2.Callback<ConfigVars>() {
            @Override
            public void onResponse(Call<ConfigVars> call, Response<ConfigVars> response) {

                // A null body keeps the built-in Constants. The "#" prefix makes the hex values
                // accepted by Color.parseColor in screens that read them.
                if (response.body() != null) {
                    Constants.MAIN_COLOR = "#" + response.body().backHexaColorV2;
                    Constants.FONT_COLOR = "#" + response.body().fontHexaColorV2;
                    Constants.ICONS_COLOR = "#" + response.body().iconHexaColorV2;
                    Constants.HAS_AUTOPICKUP = response.body().enableAutoPickup;
                }

                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if(getIntent() != null) {
                    // Forward the promo id received by this activity
                    int promoId = getIntent().getIntExtra("promo_id", 0);

                    if(promoId != 0) {
                        intent.putExtra("promo_id", promoId);
                    }
                }
                startActivity(intent);
                // Finishing removes the splash from the back stack.
                finish();
            }

            @Override
            public void onFailure(Call<ConfigVars> call, Throwable t) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                int promoId = getIntent().getIntExtra("promo_id", 0);
                if (promoId != 0) {
                    intent.putExtra("promo_id", promoId);
                }
                startActivity(intent);
                finish();
            }
        });
    }

}
