/*
 * Provides the shared base for the app's Robolectric tests. Before and after each test it empties
 * the app's fixed folders and the state folder of the su that the tests run. Its helpers run both
 * loopers, write and read the saved config, and mark packages as frozen or root as refused through
 * files in that state folder. Others send touches and patterns and install apps in the shadow
 * package manager.
 */
package com.example.bwappdoor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sample.drawpassword.component.LocusPassWordView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shared set-up: the app's fixed folders and the root shell stand-in's state start empty, and
 * what a test wrote there is gone when it ends.
 */
public abstract class AppTestBase {
    /**
     * These fixed paths follow the package name; the config and the first-start marker file live
     * here.
     */
    static final File FILES = new File("/data/data/com.example.bwappdoor/files");
    static final File CONFIG = new File(FILES, "bwappdoor.json");
    static final File SDCARD = new File("/sdcard/bwappdoor");
    /**
     * Read from the environment when the class loads; if BWAPPDOOR_STUB_STATE is unset, getenv
     * returns null and new File throws, so the class cannot load.
     */
    static final File DEVICE = new File(System.getenv("BWAPPDOOR_STUB_STATE"));
    private static final File[] FOLDERS = {FILES, SDCARD, DEVICE, new File("/data/data/com.example.bwappdoor/databases")};

    @Before
    public void cleanFolders() throws IOException {
        // Deletes and then recreates each folder, so every test starts with existing, empty
        // folders.
        for (File dir : FOLDERS) {
            delete(dir);
            dir.mkdirs();
        }
    }

    @After
    public void removeFolders() {
        for (File dir : FOLDERS) {
            delete(dir);
        }
    }

    /**
     * Deletes depth first because File.delete fails on a folder that is not empty; a missing path
     * lists as null and its delete just returns false.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static Cloud cloud() {
        // The application Robolectric creates is the manifest's Cloud, so this cast holds.
        return (Cloud) RuntimeEnvironment.getApplication();
    }

    /** Runs what the worker thread and the main thread have queued, until both are quiet. */
    static void settle() {
        // Alternates four times so that a post from the worker to the main thread and back runs; a
        // longer chain would need more rounds.
        for (int i = 0; i < 4; i++) {
            shadowOf(cloud().getLoopThread().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits, running both loopers, until a background thread of the app has done its part. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 50 ms each, about five seconds, and returns without failing if
        // done is still false; the caller's asserts then report it.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
    }

    static void writeConfig(String json) throws IOException {
        // Replaces the whole config file.
        try (FileOutputStream out = new FileOutputStream(CONFIG)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String readConfig() throws IOException {
        return new String(Files.readAllBytes(CONFIG.toPath()), StandardCharsets.UTF_8);
    }

    /** Skips the first-start Help screen. */
    static void markStarted() throws IOException {
        // Creates an empty file, and leaves it alone if it already exists.
        new File(FILES, "done").createNewFile();
    }

    static boolean frozen(String pkg) {
        // A package counts as frozen while a file named after it exists under frozen in the state
        // folder.
        return new File(DEVICE, "frozen/" + pkg).exists();
    }

    static void freeze(String pkg) throws IOException {
        // mkdirs comes first because createNewFile needs the parent folder to exist.
        new File(DEVICE, "frozen").mkdirs();
        new File(DEVICE, "frozen/" + pkg).createNewFile();
    }

    /** Makes the su stand-in refuse root. */
    static void denyRoot() throws IOException {
        new File(DEVICE, "denied").createNewFile();
    }

    /** Sends one touch event to the view, with the current time, and runs the main looper. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current time, and metaState is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Idling after each event lets callbacks posted by the view run before the next event.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a pattern such as "1235" on the dots where LocusPassWordView lays them out. */
    static void drawPattern(LocusPassWordView view, String pattern) {
        // Follows the view's own dot layout, so a change there needs the same change here.
        int width = view.getWidth();
        int height = view.getHeight();
        float side = Math.min(width, height);
        // e.g. a 600 x 800 view has side 600 and gap 185, so dot 1 lies at (300 - 185, 400 - 185)
        // = (115, 215) and dot 5 at the centre (300, 400).
        float gap = side / 3 - 15;
        view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < pattern.length(); i++) {
            // The characters '1' to '9' become 0 to 8; the column dot % 3 and the row dot / 3 each
            // shift to -1, 0 or 1 around the centre.
            int dot = pattern.charAt(i) - '1';
            float x = width / 2f + gap * (dot % 3 - 1);
            float y = height / 2f + gap * (dot / 3 - 1);
            // The first dot presses and later ones move; the last dot also gets a lift.
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == pattern.length() - 1) {
                touch(view, MotionEvent.ACTION_UP, x, y);
            }
        }
    }

    /** The label's colour stands out from the first plain colour behind the list that holds it. */
    static boolean readable(TextView label, View list) {
        View behind = list;
        // Walks up the parents to the first ColorDrawable background; if there is none, the walk
        // reaches a parent that is not a View and the cast throws.
        while (!(behind.getBackground() instanceof ColorDrawable)) {
            behind = (View) behind.getParent();
        }
        int background = ((ColorDrawable) behind.getBackground()).getColor();
        // Luminance runs from 0 to 1; e.g. white text on black differs by 1 and passes, while 0.4
        // on 0.7 differs by 0.3 and fails.
        return Math.abs(Color.luminance(label.getCurrentTextColor()) - Color.luminance(background)) > 0.5f;
    }

    /** Installs an app in Robolectric's package manager, with a launcher activity if asked. */
    static void installApp(String pkg, String label, boolean launcher, boolean system) {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // A system app gets only FLAG_SYSTEM, and any other app gets no flags.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        spm.installPackage(info);
        // The icon is a blank 48 x 48 bitmap.
        spm.setApplicationIcon(pkg, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        if (launcher) {
            // An activity named pkg + ".Main" gets a MAIN/LAUNCHER filter, so a query for the
            // package's launch intent finds it.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            spm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            spm.addIntentFilterForActivity(main, filter);
        }
    }
}
