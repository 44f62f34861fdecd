/*
 * Starts the app the way a device would and saves a picture of its first screen. The link system
 * property picks the intent, and the package manager resolves it to a screen class from the
 * manifest. Robolectric then runs that screen through setup, and after the looper idles the decor
 * view is drawn into a PNG.
 */
package com.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of a start, for the README's start command: Robolectric creates the manifest's
 * Application, the launcher (or the screen the manifest routes the link to) goes through its
 * lifecycle, and the window is drawn to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        String link = System.getProperty("link", "");
        // With no link the app's launcher intent is used; otherwise a VIEW intent goes to
        // whichever screen the manifest matches.
        Intent intent = link.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.plus.fb")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // resolveActivity yields null when nothing matches, and asSubclass throws if the named
        // class is not an Activity.
        Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Two seconds of main-looper time let delayed posts run before the window is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Started " + screen.getName());
        // The cast fails if the resolved screen is not a BaseActivity.
        System.out.println("Main WebView loaded: " + ((BaseActivity) activity).mainWebView.getUrl());
        View window = activity.getWindow().getDecorView();
        // Sized by the qualifiers: 360 by 640 dp at xhdpi, two pixels per dp, gives 720 by 1280
        // pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and target must already exist or the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to target/main-screen.png");
    }
}
