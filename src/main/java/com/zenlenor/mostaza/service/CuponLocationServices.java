/*
 * Background job that takes one location fix, stores it, asks the server for promos near it and
 * posts a local notification for promos that saveData returns. onHandleWork returns right after
 * requesting the fix, so the rest runs later in callbacks: the listener calls getPromosByLocation,
 * and its Retrofit callback hands the promos to AppPreference and builds notifications through
 * generateLocalPush.
 */
package com.zenlenor.mostaza.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.zenlenor.mostaza.AppPreference;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.PromoDTO;
import com.zenlenor.mostaza.network.ServiceGenerator;
import com.zenlenor.mostaza.network.client.PromosClient;
import com.zenlenor.mostaza.ui.activity.MainActivity;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CuponLocationServices extends JobIntentService {


    /**
     * Runs on the one location fix that each run of the job asks for; a null location is ignored.
     */
    OnLocationUpdatedListener locationListener = new OnLocationUpdatedListener() {
        @Override
        public void onLocationUpdated(Location lastLocation) {

            if (lastLocation != null) {
                // Guardar posición actual
                new AppPreference(getApplicationContext()).setCurrentLocation(lastLocation);

                getPromosByLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        }
    };

    /**
     * Only asks for one location fix; the rest of the work continues asynchronously in the
     * listener.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // Get location data.
        SmartLocation.with(getApplicationContext())
                .location()
                .oneFix()
                .start(locationListener);
    }


    /**
     * Fetches promos through the overload of PromosClient that takes coordinates; a null response
     * or body, or an empty list, is skipped, and stopSelf is reached only after a non-empty list.
     */
    private void getPromosByLocation(Double latitude, Double longitude) {
        Call<List<PromoDTO>> call = ServiceGenerator.createService(PromosClient.class).listPromos(latitude, longitude);

        call.enqueue(new Callback<List<PromoDTO>>() {
            @Override
            public void onResponse(Call<List<PromoDTO>> call, Response<List<PromoDTO>> response) {
                if (response != null && response.body() != null){
                    if(response.body().size() > 0){
                        // Guardar nuevas promociones
                        List<PromoDTO> promos = response.body();
                        // saveData stores the new promos and returns the ones to notify about; the
                        // loop below runs only on a non-null, non-empty result.
                        List<PromoDTO> promosPush= new AppPreference(getApplicationContext()).saveData(promos);

                        if (promosPush != null && !promosPush.isEmpty()) {
                            for (PromoDTO promo : promosPush) {
                                Log.d("Cupons", "generate push: "+promo.getId()+"-> "+promo.getName());

                                // A promo with an empty body gets no notification; an empty title
                                // falls back to the app name so the notification still has a
                                // heading.
                                if (!promo.getBody().isEmpty()) {
                                    if(promo.getTitle().isEmpty()){promo.setTitle(getString(R.string.app_name));}
                                    generateLocalPush(promo);
                                }
                            }
                        }
                        // Fin del job
                        stopSelf();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<PromoDTO>> call, Throwable t) {

            }
        });
    }

    /**
     * Builds and posts one notification that opens MainActivity, using the promo id as both the
     * PendingIntent request code and the notification id.
     */
    private void generateLocalPush(PromoDTO promo){

        Intent intent = new Intent(this, MainActivity.class);
        // The extra named promo_id carries the promo's code, not its id, narrowed to int.
        intent.putExtra("promo_id", promo.getCode().intValue());
        // A different request code for each promo keeps FLAG_UPDATE_CURRENT from overwriting
        // another promo's pending intent; for example, promos 7 and 8 get separate intents, while
        // promo 7 posted again updates its own extra.
        PendingIntent contentIntent = PendingIntent.getActivity(this, promo.getId().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId);

        b.setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(promo.getTitle())
                .setContentText(promo.getBody())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8.0 a notification is shown only on an existing channel; creating a channel
        // with the same id again does not duplicate it, so it is created on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Promos", NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Because the promo id is also the notification id, a promo notified twice replaces its
        // earlier notification instead of adding a second one.
        notificationManager.notify(promo.getId().intValue(), b.build());
    }
}
