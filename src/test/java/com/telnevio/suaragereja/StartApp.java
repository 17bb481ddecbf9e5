/*
 * A single Robolectric test resolves the launcher from the package's launch intent, runs it
 * through its lifecycle, then reads its action bar, dashboard grid and window decor to print text
 * and render a PNG. The grid and decor only have content once setup has created, resumed and shown
 * the activity.
 */
package com.telnevio.suaragereja;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as the device would (README: the start command): finds the launcher through the
 * launch intent, brings it up to resumed and visible, prints what the screen shows and saves a
 * screenshot to target/screenshot.png. The test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher in the manifest", launch);
        final Class<? extends Activity> launcher =
            (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible in order; the cast requires
        // the launcher to extend AppCompatActivity, which getSupportActionBar below needs.
        final AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Launcher: " + launcher.getName());
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        final RecyclerView grid = activity.findViewById(R.id.dashboardGrid);
        // Only the children the RecyclerView has attached are printed, so buttons outside the
        // visible area would not appear.
        for (int i = 0; i < grid.getChildCount(); i++)
            System.out.println("Grid button: " + ((TextView) grid.getChildAt(i)).getText());
        System.out.println("Span count: " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        final View decor = activity.getWindow().getDecorView();
        // createBitmap throws if the decor's width or height is zero, so this depends on the view
        // being measured after setup.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
