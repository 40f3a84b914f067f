/*
 * Runs the app through its first screens with native graphics and writes a PNG of each to
 * target/screenshots: splash, home carousel, benefits list and menu. The splash is built directly,
 * and the intent it starts after 300 ms of looper time is what launches MainActivity. Each later
 * step waits for its screen's data, idles the looper so images arrive, then draws the window's
 * decor view into a bitmap.
 */
package com.zenlenor.mostaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenlenor.mostaza.ui.activity.MainActivity;
import com.zenlenor.mostaza.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (README): the app as a user opens it, against the stubs/ backend. Launches
 * SplashActivity, follows it to MainActivity and saves what each screen shows in
 * target/screenshots/. Not one of the tests: run it with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

    /**
     * A relative path, resolved against the directory the test runs in.
     */
    private static final File SCREENSHOTS = new File("target/screenshots");

    @Test
    public void start() throws IOException {
        SCREENSHOTS.mkdirs();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        save(splash, "1-splash.png");

        MainActivity main = launch(MainActivity.class, nextStarted());
        ViewPager home = main.findViewById(R.id.home_carousel);
        // More than one item shows the carousel has loaded from the backend.
        waitFor("the home items", () -> home.getAdapter().getCount() > 1);
        settle();
        save(main, "2-home.png");

        main.setBeneficiosFragment(0);
        View benefits = shown(main).getView();
        waitFor("the benefits", () -> ((RecyclerView) benefits.findViewById(R.id.beneficios_grupos_lista)).getChildCount() > 0);
        settle();
        save(main, "3-beneficios.png");

        // Menu item 8 shows a fragment whose root view is a ListView.
        shadowOf(main).clickMenuItem(8);
        ListView menu = (ListView) shown(main).getView();
        waitFor("the menu", () -> menu.getChildCount() > 0);
        settle();
        save(main, "4-menu.png");
        System.out.println("Screenshots in " + SCREENSHOTS.getAbsolutePath());
    }

    /** Lets the images that are loading arrive. */
    private static void settle() {
        // Idles in 50 ms steps for 1.5 s of real time, so both the looper clock and the background
        // image loads move on.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void save(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out: createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(SCREENSHOTS, name))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
