/*
 * Tests what the app does in the background: the accessibility service freezing apps swiped out of
 * recents, package replace and remove broadcasts, the clean-when-locked timer and the boot
 * receiver. Each test installs four launcher apps, writes a config of black, opened and settings
 * entries, starts MainActivity and settles the loopers. It then checks frozen packages through the
 * state folder, the saved opened list and the number of children in the opened bar.
 */
package com.example.bwappdoor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTestBase {

    /** 一号 and 二号 are opened, 三号 is opened and locked, 四号 is black only. */
    static final String CONFIG_JSON = "{\"BL\":[{\"PN\":\"com.u.one\"},{\"PN\":\"com.u.two\"},{\"PN\":\"com.u.three\",\"L\":true},{\"PN\":\"com.u.four\"}],"
            + "\"EL\":[\"com.u.one\",\"com.u.two\",\"com.u.three\"],\"A\":{SETTINGS},\"B\":[]}";

    /**
     * settings goes into the A object, e.g. "CWL":true,"CWLT":2; markStarted comes before the
     * activity starts, so no first-start screen covers it.
     */
    private MainActivity start(String settings) throws Exception {
        installApp("com.u.one", "一号", true, false);
        installApp("com.u.two", "二号", true, false);
        installApp("com.u.three", "三号", true, false);
        installApp("com.u.four", "四号", true, false);
        markStarted();
        writeConfig(CONFIG_JSON.replace("SETTINGS", settings));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    private static String opened() throws Exception {
        // Quotes are stripped so the list compares as text, e.g. [com.u.two,com.u.three].
        return new JSONObject(readConfig()).getJSONArray("EL").toString().replace("\"", "");
    }

    private static int bar(MainActivity main) {
        // The asserts expect one child per opened app.
        return ((LinearLayout) main.findViewById(R.id.black_enabled)).getChildCount();
    }

    private static void recents(String... packages) throws Exception {
        // Writes the recents list into the state folder, one package per line.
        Files.write(new File(DEVICE, "recents").toPath(), String.join("\n", packages).getBytes(StandardCharsets.UTF_8));
    }

    private static AccessibilityEvent windowOf(String className) {
        // Only the event type and the class name are set.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setClassName(className);
        return event;
    }

    @Test
    public void appsSwipedOutOfRecentsAreFrozen() throws Exception {
        MainActivity main = start("");
        AutoKillService service = Robolectric.setupService(AutoKillService.class);
        recents("com.u.one", "com.u.two", "com.u.three");
        // an event without a class name, which Android allows, is one from another window
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED));
        // The recents window is seen while one, two and three are listed; back at the launcher
        // only two is left, so one, which was swiped out, is frozen, while three stays unfrozen
        // and opened because it is locked.
        service.onAccessibilityEvent(windowOf("com.android.systemui.recents.RecentsActivity"));
        recents("com.u.two");
        service.onAccessibilityEvent(windowOf("com.android.launcher3.Launcher"));
        settle();
        assertTrue(frozen("com.u.one"));
        assertFalse(frozen("com.u.two"));
        assertFalse(frozen("com.u.three"));
        // one leaves the opened list, and the bar drops from three children to two.
        assertEquals("[com.u.two,com.u.three]", opened());
        assertEquals(2, bar(main));
    }

    /**
     * Hands one of Android's own broadcasts to the receivers whose manifest filter takes it, as the
     * system does (Robolectric's own delivery leaves out the filters' data).
     */
    private static void system(Intent intent) throws Exception {
        // queryBroadcastReceivers matches the manifest filters, including their package: data
        // scheme; each matching receiver is then created by reflection and called directly.
        for (ResolveInfo receiver : cloud().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(cloud(), intent);
        }
    }

    @Test
    public void updatedBlackAppIsFrozenAgainUnlessOpened() throws Exception {
        start("");
        // four is black but not opened, so its update freezes it again.
        system(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.u.four")));
        cloud().sendBroadcast(new Intent("bwappdoor.mission").putExtra("what", 1).putExtra("pkg", "com.u.one"));
        settle();
        assertTrue(frozen("com.u.four"));
        assertFalse(frozen("com.u.one"));
    }

    @Test
    public void removedAppLeavesBothListsAndTheBar() throws Exception {
        MainActivity main = start("");
        // Removes one by mission what 2, then four by a plain removal; two's removal carries
        // EXTRA_REPLACING and keeps its entries, so two and three remain in both lists.
        cloud().sendBroadcast(new Intent("bwappdoor.mission").putExtra("what", 2).putExtra("pkg", "com.u.one"));
        system(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.u.four")));
        system(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.u.two"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        settle();
        assertNull(cloud().getData().findFolder("com.u.one"));
        assertNull(cloud().getData().findFolder("com.u.four"));
        assertEquals("[com.u.two,com.u.three]", opened());
        assertEquals(2, bar(main));
        // The grid shows the two black apps that are left, two and three.
        assertEquals(2, main.gridAdapter.getCount());
    }

    private static void screen(MainActivity main, String action) {
        // Sent as an ordinary broadcast with the main looper run afterwards, so receivers
        // registered at runtime get it.
        main.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffClosesAllBlackDoorsAfterTheSetMinutes() throws Exception {
        // With these settings nothing is frozen after 119 seconds and one is frozen after 121,
        // which fits a two-minute timer of 2 x 60000 ms.
        MainActivity main = start("\"CWL\":true,\"CWLT\":2");
        screen(main, Intent.ACTION_SCREEN_OFF);
        assertNotNull(cloud().getTimer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        settle();
        assertFalse(frozen("com.u.one"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertTrue(frozen("com.u.one"));
        // three is locked, so it stays open and unfrozen.
        assertFalse(frozen("com.u.three"));
        assertEquals("[com.u.three]", opened());
    }

    @Test
    public void screenOnCancelsTheTimerAndTheSettingOffStartsNone() throws Exception {
        MainActivity main = start("\"CWL\":true,\"CWLT\":1");
        screen(main, Intent.ACTION_SCREEN_OFF);
        // Screen on cancels the first timer; with the setting then turned off, the next screen off
        // starts none, so nothing is frozen even after two minutes.
        screen(main, Intent.ACTION_SCREEN_ON);
        cloud().getData().setCleanWhenLock(false);
        screen(main, Intent.ACTION_SCREEN_OFF);
        assertNull(cloud().getTimer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        settle();
        assertFalse(frozen("com.u.one"));
    }

    @Test
    public void bootClosesAllBlackDoorsWhenAutoStartIsOn() throws Exception {
        start("");
        ComponentName boot = new ComponentName(cloud(), BootupReceiver.class);
        // BootupReceiver is disabled until enabled, so it is switched on here as MenuActivity's
        // switch would do.
        cloud().getPackageManager().setComponentEnabledSetting(boot, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        cloud().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertTrue(frozen("com.u.one"));
        assertTrue(frozen("com.u.two"));
        // three is locked, so boot leaves it opened and unfrozen.
        assertFalse(frozen("com.u.three"));
        assertEquals("[com.u.three]", opened());
    }
}
