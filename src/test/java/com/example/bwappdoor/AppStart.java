/*
 * Starts MainActivity as the launcher would and drains the worker and main loopers. It then prints
 * the visible view tree with ids and texts, names any activity started on top, and draws the decor
 * view into a PNG. The asserts only check that the toolbar and the grid adapter exist.
 */
package com.example.bwappdoor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host here: Cloud and MainActivity as the manifest declares them, with
 * the root shell stand-ins of stubs/bin on PATH. Prints what the main screen shows and writes
 * target/screenshot.png. Run alone with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // the installer's part: the app's own folder, which holds what the app saves
        new File("/data/data/com.example.bwappdoor").mkdirs();
        // setup runs create, start and resume, so the work queued by onCreate is waiting on the
        // loopers when it returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Four alternating rounds let work that one looper posts to the other, and back again, run
        // before the screen is read.
        for (int i = 0; i < 4; i++) {
            shadowOf(((Cloud) activity.getApplication()).getLoopThread().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen of " + activity.getApplication().getClass().getSimpleName() + ":");
        print(root, "  ");
        // Reports an activity started over the main screen, such as the first-start Help screen,
        // without failing the test.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started over it: " + (next == null ? "nothing" : next.getComponent().getClassName()));

        // Measures and lays out again at the decor view's current size, so the drawing matches the
        // tree that was printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // With the NATIVE graphics mode this draws real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertNotNull(activity.findViewById(R.id.tool_bar));
        assertNotNull(activity.gridAdapter);
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // NO_ID (-1) and other non-positive ids print no name.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level is indented two more spaces.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
