/*
 * The steps must run in order. setup() lays out the views, which sizes the bitmap. Idling the
 * looper lets the poll task render before the text is read. The menu is built by hand after that.
 */
package com.a885.osight.base07;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric is the host. Starts gimAssist from the manifest's launcher intent, takes
 * it to resumed, prints what the screen shows and saves a screenshot to target/gimAssist.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.a885.osight.base07");
        Activity activity = Robolectric.buildActivity(gimAssist.class, launch).setup().get();
        // Advances the main looper by WARMUP_STEPS + 1 seconds, 4 s, so the once-a-second poll
        // task steps past warm-up and renders at least once before the screen is read.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(StateMachine.WARMUP_STEPS + 1));
        View root = activity.getWindow().getDecorView();
        print(root);
        // onCreateOptionsMenu is called by hand on a fresh MenuBuilder, so the printed title comes
        // from the activity's own menu code.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        System.out.println("menu: " + menu.findItem(R.id.menuitem_search).getTitle());

        // The bitmap takes the decor view's laid-out size. The class's NATIVE graphics mode is
        // what lets draw produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // A relative path resolves against the working directory, and FileOutputStream throws if
        // target does not exist there.
        File png = new File("target/gimAssist.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and prints the id and text of each shown TextView. That
     * includes Buttons and EditTexts, which are TextView subclasses. Views without an id print
     * with an empty name.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown()) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println(id + ": " + ((TextView) view).getText());
        }
    }
}
