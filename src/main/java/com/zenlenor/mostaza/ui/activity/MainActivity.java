/*
 * Swaps the app's sections into R.id.container as fragments. The toolbar menu is built from
 * R.array.secciones, and each entry's position becomes its item id, which onOptionsItemSelected
 * maps to a section. On create, and on resume when SingletonScreenControl asks for it,
 * showStartSection picks Home or Beneficios opened at an intent's promo_id. onCreate also queues
 * the CuponLocationServices job once location permission is granted, and the location that job
 * saves is what setLocalesFragment measures from. Fragments call the public methods to switch
 * sections, set the coupon count or start login.
 */
package com.zenlenor.mostaza.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;

import com.zenlenor.mostaza.AppPreference;
import com.zenlenor.mostaza.MostazaApplication;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.service.CuponLocationServices;
import com.zenlenor.mostaza.ui.fragment.BeneficiosFragment;
import com.zenlenor.mostaza.ui.fragment.EcommerceFragment;
import com.zenlenor.mostaza.ui.fragment.FranquiciasFragment;
import com.zenlenor.mostaza.ui.fragment.HomeFragment;
import com.zenlenor.mostaza.ui.fragment.MenuFragment;
import com.zenlenor.mostaza.ui.fragment.MiPerfilFragment;
import com.zenlenor.mostaza.ui.fragment.MisCuponesFragment;
import com.zenlenor.mostaza.ui.fragment.MisPedidosFragment;
import com.zenlenor.mostaza.ui.fragment.PreferenciasFragment;
import com.zenlenor.mostaza.ui.fragment.QRFragment;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.DialogUtils;
import com.zenlenor.mostaza.util.SingletonScreenControl;

/**
 * Hosts the app's sections as fragments, Home first; the toolbar's menu lists them in the order of
 * R.array.secciones. Also starts the nearby-promos job.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * JobIntentService ties queued work for one service class to this id.
     */
    private static final int LOCATION_JOB_ID = 1000;
    /**
     * Request code that onRequestPermissionsResult matches to restart the job.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * Set when a section sends the user to log in; BeneficiosFragment then reopens the promo that
     * asked for it.
     */
    public boolean isUserRequested = false;

    /**
     * Assigned in onCreate, so setCantCupones works only after the layout is set.
     */
    private TextView tvCantCupones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // parseColor throws IllegalArgumentException if the Constants strings are not valid
        // colors.
        toolbar.setBackgroundColor(Color.parseColor(Constants.MAIN_COLOR));
        toolbar.setTitleTextColor(Color.parseColor(Constants.FONT_COLOR));
        tvCantCupones = findViewById(R.id.tvCantCupones);
        tvCantCupones.setTextColor(Color.parseColor(Constants.FONT_COLOR));

        showStartSection();
        startLocationJob();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets a later showStartSection see the new intent's promo_id rather
        // than the one that first launched the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared inside showStartSection, so one request causes one reload.
        if (SingletonScreenControl.getInstance().isMustReturnToHome()) {
            showStartSection();
        }
    }

    /**
     * Home, or the promo of a "promo_id" extra, as a notification asks for.
     */
    private void showStartSection() {
        SingletonScreenControl.getInstance().setMustReturnToHome(false);
        // 0 is both the default and the value for "no promo", so a promo with id 0 can never be
        // opened this way.
        int promoId = getIntent().getIntExtra("promo_id", 0);
        if (promoId != 0) {
            setBeneficiosFragment(promoId);
        } else {
            setFragment(new HomeFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] sections = getResources().getStringArray(R.array.secciones);
        for (int i = 0; i < sections.length; i++) {
            // Each item's id and order equal its index, so the array's order must match the cases
            // in onOptionsItemSelected.
            menu.add(Menu.NONE, i, i, sections[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For example, the fifth entry (id 4) opens MiPerfil only when a session exists.
        switch (item.getItemId()) {
            case 0: setFragment(new HomeFragment()); break;
            case 1: setBeneficiosFragment(0); break;
            case 2: setFragment(new MisCuponesFragment()); break;
            case 3: setFragment(new QRFragment()); break;
            case 4: setSessionFragment(new MiPerfilFragment()); break;
            case 5: setSessionFragment(new PreferenciasFragment()); break;
            case 6: setFragment(new MisPedidosFragment()); break;
            case 7: setFragment(new FranquiciasFragment()); break;
            case 8: setFragment(new MenuFragment()); break;
            case 9: setEcommerceFragment(false); break;
            // Ids outside 0 to 9, such as an eleventh array entry, fall through to the default
            // handling.
            default: return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setFragment(Fragment fragment) {
        // replace without addToBackStack, so Back leaves the activity instead of returning to the
        // previous section.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * The account sections need a session; without one the need-login dialog is shown instead.
     */
    private void setSessionFragment(Fragment fragment) {
        // Reads the same MOSTAZA_PREFERENCES file the messaging service uses; USER_LOGGED is false
        // when it was never set.
        if (MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE).getBoolean("USER_LOGGED", false)) {
            setFragment(fragment);
        } else {
            DialogUtils.getInstance().showNeedLoginDialog(this);
        }
    }

    /**
     * A non-zero promo id opens that promo's coupon as soon as Beneficios shows.
     */
    public void setBeneficiosFragment(int promoId) {
        BeneficiosFragment fragment = new BeneficiosFragment();
        // With 0 no arguments are set at all, so the fragment's getArguments() returns null.
        if (promoId != 0) {
            Bundle args = new Bundle();
            args.putInt("promo_id", promoId);
            fragment.setArguments(args);
        }
        setFragment(fragment);
    }

    public void setEcommerceFragment(boolean isAuto) {
        EcommerceFragment fragment = new EcommerceFragment();
        Bundle args = new Bundle();
        // The flag is always set; the toolbar menu passes false.
        args.putBoolean("isAuto", isAuto);
        fragment.setArguments(args);
        setFragment(fragment);
    }

    /**
     * Opens the store search measuring from the last location the nearby-promos job saved, if any.
     */
    public void setLocalesFragment() {
        Intent intent = new Intent(this, SearchLocalActivity.class);
        // Null until the location job has saved a position; the search then starts without
        // coordinates.
        Location location = new AppPreference(this).getCurrentLocation();
        if (location != null) {
            intent.putExtra(SearchLocalActivity.LATITUD, location.getLatitude());
            intent.putExtra(SearchLocalActivity.LONGITUD, location.getLongitude());
        }
        startActivity(intent);
    }

    public void setCantCupones(String cantCupones) {
        tvCantCupones.setText(cantCupones);
    }

    public void startLoginActivity() {
        // Set before login starts, so the flag is already true when the user comes back; it is not
        // cleared here.
        isUserRequested = true;
        startActivity(new Intent(this, LoginActivity.class));
    }

    private void startLocationJob() {
        // Only fine location is checked, although both location permissions are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            JobIntentService.enqueueWork(this, CuponLocationServices.class, LOCATION_JOB_ID, new Intent(this, CuponLocationServices.class));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the dialog is dismissed, or a denial of the first permission
        // (fine location), leaves the job unstarted.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationJob();
        }
    }
}
