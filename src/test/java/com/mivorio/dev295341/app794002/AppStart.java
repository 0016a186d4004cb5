/*
 * Drives the app from its launcher entry and reports what the resulting screen shows. start owns
 * the HTTP server's lifetime, and show does the work in a fixed order. It binds the two podcast
 * services and builds the launch activity. It may tap a tile and follow the activity that tap
 * starts. Then it runs the services the screen queued, prints the visible texts and writes a PNG
 * of the window. The print and find helpers walk the view tree depth first.
 */
package com.mivorio.dev295341.app794002;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * Starts the app as Android would, with Robolectric as its host and the stand-in server of stubs/ serving the feeds:
 * the launcher activity of the manifest, what its screen shows, and a picture of it in target/screen.png. With -Dtap=<tile title> it taps that dashboard tile and
 * shows what opens. Run: mvn -q test -Dtest=AppStart [-Dtap=Email]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1280dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server is started before show builds any screen, so feed requests made during setup
        // find it. The finally stops it with no delay, even when show throws or returns early.
        HttpServer server = StandInServer.start(StandInServer.PORT, new File("stubs/www"));
        try {
            show();
        } finally {
            server.stop(0);
        }
    }

    private void show() throws Exception {
        // Android binds the app's own services for the screens; the podcast screens bind these two.
        PodcastTestSupport.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        PodcastTestSupport.bind(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        // The launch activity is looked up through the package manager rather than named, so the
        // run follows whatever the manifest marks as launcher. If there is no launcher entry,
        // launch is null and the next line fails.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup drives the activity through create, start, resume and visible, so its views exist
        // before find or print walks them.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        String tap = System.getProperty("tap");
        // An unset or empty tap property skips tapping, and the launch screen itself is shown and
        // saved.
        if (tap != null && !tap.isEmpty()) {
            View tile = find(screen.getWindow().getDecorView(), tap);
            if (tile == null) {
                System.out.println("No tile titled " + tap);
                return;
            }
            ((View) tile.getParent()).performClick();
            // Idling the main looper runs the work the click posted, so the started activity is
            // recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // An intent with a component names an activity of this app, which becomes the screen
            // that is shown. An intent without one is handed to another app, and with no intent at
            // all nothing was started. In both of those cases only text and any toast are printed,
            // and no picture is saved.
            if (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            } else {
                System.out.println(next != null ? "Handed to another app: " + next.toUri(0) : "Nothing started");
                if (ShadowToast.getTextOfLatestToast() != null) {
                    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                }
                return;
            }
        }
        // Android would run the services the screen started; here they are run by hand.
        for (int i = 0; i < 50; i++) {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class), service).create().startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the screen qualifiers in
        // @Config. Bitmap.createBitmap throws if either side is zero. NATIVE graphics mode makes
        // draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist,
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    /**
     * isShown is false when the view or any ancestor is hidden, so a hidden group cuts off its
     * whole subtree. TextViews with empty text print nothing.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Returns the first TextView, depth first, whose text equals the given title exactly.
     * contentEquals compares characters of any CharSequence, including styled text. A title that
     * differs only in case or spacing is not found, and null comes back.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
