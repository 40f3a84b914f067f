package com.zenlenor.mostaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zenlenor.mostaza.ui.activity.MainActivity;
import com.zenlenor.mostaza.ui.activity.SplashActivity;
import com.zenlenor.mostaza.ui.fragment.HomeFragment;
import com.zenlenor.mostaza.util.Constants;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;

/**
 * Jobs 1 to 4 and 16 to 18: start, main screen, home, menu, stores, delivery and web sections.
 * Runs first (surefire's alphabetical order, then by name): the start job is the first to open Home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest extends AppHarness {

    @Test
    public void job01StartDropsShortTokensAppliesSettingsAndOpensHomeWithThePromo() {
        preferences().edit().putString("USER_ACCESS_TOKEN", "corto").putString("USER_REFRESH_TOKEN", "corto")
                .putBoolean("USER_LOGGED", true).commit();
        Intent intent = new Intent(app, SplashActivity.class).putExtra("promo_id", 101);
        Robolectric.buildActivity(SplashActivity.class, intent).setup();

        assertEquals("", preferences().getString("USER_ACCESS_TOKEN", null));
        assertTrue(!preferences().getBoolean("USER_LOGGED", true));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(101, main.getIntExtra("promo_id", 0));
        assertEquals("#C8102E", Constants.MAIN_COLOR);
        assertTrue(Constants.HAS_AUTOPICKUP);

        MainActivity activity = launch(MainActivity.class, new Intent(app, MainActivity.class));
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(home instanceof HomeFragment);
        View root = home.getView();
        assertEquals(Color.parseColor("#C8102E"), ((ColorDrawable) root.findViewById(R.id.bottomPanel).getBackground()).getColor());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_auto).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.layout_auto_off).getVisibility());
    }
}
