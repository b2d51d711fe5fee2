/*
 * Drives the settings screens the way a user does, under Robolectric, against four installed apps
 * and a stored config with three black apps. MainActivity is opened first, and its quick menu
 * starts MenuActivity. From there each test clicks a control, opens the started intent as a new
 * activity, and checks toasts, frozen state, the saved config file and system settings. Touch
 * swipes on the list rows run on the main looper with scroll frames pumped, so the adapter changes
 * and root calls finish before the assertions. Some tests deny root to show that failed actions
 * are rolled back.
 */
package com.example.bwappdoor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sample.drawpassword.component.LocusPassWordView;
import com.sample.drawpassword.geometry.PasswordEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /** 二号 is black, 一号 is black and opened, 三号 is black, opened and locked. */
    static final String CONFIG_JSON = "{\"BL\":[{\"PN\":\"com.u.two\"},{\"PN\":\"com.u.one\"},{\"PN\":\"com.u.three\",\"L\":true}],"
            + "\"EL\":[\"com.u.one\",\"com.u.three\"],\"A\":{},\"B\":[]}";

    /**
     * Kept by openMenu so that later checks can read the main screen's grid and its row of opened
     * apps.
     */
    private MainActivity main;

    /**
     * Three user apps and one system app are installed, the app is marked as started, and the
     * config is written before any activity is built, so the first screen reads this state.
     */
    private static void install() throws Exception {
        installApp("com.u.one", "一号", true, false);
        installApp("com.u.two", "二号", true, false);
        installApp("com.u.three", "三号", true, false);
        installApp("com.s.sys", "系统", true, true);
        markStarted();
        writeConfig(CONFIG_JSON);
    }

    /** Opens MenuActivity from the main screen's quick menu, as a user does. */
    private MenuActivity openMenu() throws Exception {
        // The fourth quick-menu item, at position 3, is the one that starts MenuActivity.
        install();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ((android.widget.GridView) main.findViewById(R.id.fastmenugridview)).performItemClick(null, 3, 0);
        return (MenuActivity) open(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The activity class is resolved from the intent's component name and built with that intent,
     * so its extras reach onCreate as they would on a device.
     */
    private static Activity open(Intent intent) throws Exception {
        Activity activity = (Activity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return activity;
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * An item of -1 leaves the dialog open, so that a caller can check its message or press its
     * buttons.
     */
    private static AlertDialog clickMenuItem(MenuActivity menu, int id, int item) {
        menu.findViewById(id).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (item >= 0) {
            shadowOf(dialog).clickOnItem(item);
            settle();
        }
        return dialog;
    }

    /** Moves the row by dx, stepMillis between the events (0: released past half the row). */
    private static void swipe(ListView list, int position, float dx, long stepMillis) {
        // The touch goes to the middle of the row, both across and down.
        View row = list.getChildAt(position);
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The three events are spaced stepMillis apart. With 0 the row moves with no time passing,
        // which acts as a slow drag judged by distance alone. With 10 ms and a 30 px move the
        // velocity is high, which tests the fling path.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        touch(list, MotionEvent.ACTION_MOVE, x + dx / 4, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        touch(list, MotionEvent.ACTION_MOVE, x + dx, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        touch(list, MotionEvent.ACTION_UP, x + dx, y);
        // Sixty 20 ms frames, 1.2 seconds in all, each followed by computeScroll, let the row's
        // scroll animation run to its end before the result is checked.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            list.computeScroll();
        }
        settle();
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        // A row view is built from the adapter for each position, so off-screen rows are counted
        // as well.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_label)).getText().toString());
        }
        return labels;
    }

    @Test
    public void blackListEditorAddsAndRemovesApps() throws Exception {
        MenuActivity menu = openMenu();
        menu.findViewById(R.id.setting_black_edit).performClick();
        BlackEdit edit = (BlackEdit) open(started(menu));
        ListView apps = (ListView) edit.findViewById(R.id.app_list);
        ListView black = (ListView) edit.findViewById(R.id.black_app);
        // The apps list shows only apps that are not yet black, and only user apps at first.
        assertFalse(labels(apps).contains("二号"));
        assertFalse(labels(apps).contains("系统"));
        assertEquals("[二号, 一号, 三号]", labels(black).toString());
        // The label must be readable against the black list's background, as checked by
        // readable().
        assertTrue(readable((TextView) black.getAdapter().getView(0, null, black).findViewById(R.id.item_label), black));

        // Switching to system apps needs the confirm dialog's positive button.
        edit.findViewById(R.id.sys_app).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("[系统]", labels(apps).toString());

        // A 120 px swipe right on an app row freezes it and adds it to the black list as a system
        // folder.
        swipe(apps, 0, 120, 0);
        assertTrue(frozen("com.s.sys"));
        assertNotNull(cloud().getData().findFolder("com.s.sys"));
        assertTrue(cloud().getData().findFolder("com.s.sys").isSystem());
        assertEquals("[二号, 一号, 三号, 系统]", labels(black).toString());

        // The app is frozen first so that the left swipe can be seen to unfreeze it.
        freeze("com.u.two");
        // A left swipe on a black row unfreezes the app and removes its folder.
        swipe(black, 0, -120, 0);
        assertFalse(frozen("com.u.two"));
        assertNull(cloud().getData().findFolder("com.u.two"));
        edit.findViewById(R.id.user_app).performClick();
        assertTrue(labels(apps).contains("二号"));
        settle();
        // a quick flick, short of half the row
        swipe(apps, labels(apps).indexOf("二号"), 30, 10);
        assertTrue(frozen("com.u.two"));
        assertTrue(labels(black).contains("二号"));
        swipe(black, labels(black).indexOf("二号"), -120, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The config is written on pause, so the removal reaches the file only after onPause.
        edit.onPause();
        settle();
        assertFalse(readConfig().contains("com.u.two"));
    }

    @Test
    public void blackListEditorPutsTheRowBackWhenRootFails() throws Exception {
        denyRoot();
        install();
        // brought back as the first screen of a new process
        BlackEdit edit = (BlackEdit) open(new Intent(cloud(), BlackEdit.class));
        ListView black = (ListView) edit.findViewById(R.id.black_app);
        swipe(black, 0, -120, 0);
        // When disabling fails, a toast is shown and the row stays in the black list with its
        // folder kept.
        assertEquals("删除失败，请检查root权限", ShadowToast.getTextOfLatestToast());
        assertEquals("[二号, 一号, 三号]", labels(black).toString());
        assertNotNull(cloud().getData().findFolder("com.u.two"));

        ListView apps = (ListView) edit.findViewById(R.id.app_list);
        edit.findViewById(R.id.sys_app).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        swipe(apps, 0, 120, 0);
        // Adding fails in the same way, and the system app stays in the apps list.
        assertEquals("添加失败，请检查root权限", ShadowToast.getTextOfLatestToast());
        assertEquals("[系统]", labels(apps).toString());
    }

    /**
     * Returns null when no pinned shortcut has the id.
     */
    private static ShortcutInfo pinned(String id) {
        for (ShortcutInfo info : cloud().getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    @Test
    public void shortcutsArePinnedAndShortCutPerformsThem() throws Exception {
        MenuActivity menu = openMenu();
        // Items 0 and 1 pin the "closeallblack" and "onekeyclear" shortcuts, as the pinned()
        // lookups below show.
        clickMenuItem(menu, R.id.sendshortcut, 0);
        clickMenuItem(menu, R.id.sendshortcut, 1);
        Robolectric.buildActivity(ShortCut.class, pinned("closeallblack").getIntent()).setup();
        settle();
        // The shortcut freezes the opened app "com.u.one" but skips "com.u.three", which is
        // locked. The locked app stays in "EL".
        assertTrue(frozen("com.u.one"));
        assertFalse(frozen("com.u.three"));
        assertEquals("自动关闭:  一号", ShadowToast.getTextOfLatestToast());
        assertEquals("[com.u.three]", new JSONObject(readConfig()).getJSONArray("EL").toString().replace("\"", ""));
        Robolectric.buildActivity(ShortCut.class, pinned("onekeyclear").getIntent()).setup();
        settle();
        assertEquals("黑白门完成一键清理", ShadowToast.getTextOfLatestToast());

        // An app shortcut is keyed by its package name, and its intent opens ShortCut.
        ShortcutHelper.createShortcut("二号", "com.u.two", CommonUtils.drawableToBitmap(cloud().getAppIcon("com.u.two")), cloud());
        ShortCut shortCut = Robolectric.buildActivity(ShortCut.class, pinned("com.u.two").getIntent()).setup().get();
        settle();
        // ShortCut finishes itself after starting the target app and adding it to the opened list.
        // The main screen's opened row then grows to two, "com.u.three" and "com.u.two".
        assertTrue(shortCut.isFinishing());
        assertEquals("com.u.two", shadowOf(cloud()).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(2, ((android.widget.LinearLayout) main.findViewById(R.id.black_enabled)).getChildCount());
        assertNotNull(cloud().getData().findOpened("com.u.two"));
    }

    @Test
    public void appShortcutUnfreezesAnAppWithoutLaunchEntry() throws Exception {
        openMenu();
        // The app is reinstalled with false as the third flag and then frozen. The shortcut must
        // still unfreeze it and record it as opened.
        installApp("com.u.two", "二号", false, false);
        freeze("com.u.two");
        Intent intent = new Intent(cloud(), ShortCut.class).putExtra("pkg", "com.u.two");
        Robolectric.buildActivity(ShortCut.class, intent).setup();
        settle();
        assertFalse(frozen("com.u.two"));
        assertNotNull(cloud().getData().findOpened("com.u.two"));
    }

    @Test
    public void patternPasswordIsSetConfirmedClearedAndAskedOnWake() throws Exception {
        MenuActivity menu = openMenu();
        menu.findViewById(R.id.password_edit).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LocusPassWordView pattern = (LocusPassWordView) dialog.findViewById(R.id.password_main1);
        TextView hint = (TextView) dialog.findViewById(R.id.password_text1);
        // Digits name the grid cells of the pattern. The two draws differ, so a hint is shown and
        // no password is stored.
        drawPattern(pattern, "1235");
        drawPattern(pattern, "1478");
        assertEquals("两次绘制不一致，请重新绘制", hint.getText().toString());
        assertNull(cloud().getData().getPassword());
        // The real-time wait lets the view's reset after a mismatch run before the next draw.
        Thread.sleep(1500);
        settle();
        drawPattern(pattern, "1235");
        drawPattern(pattern, "1235");
        settle();
        assertFalse(dialog.isShowing());
        // The stored value is the PasswordEncoder output for the pattern with the argument "BD",
        // not the raw digits.
        assertEquals(new PasswordEncoder().encode("1235", "BD"), new JSONObject(readConfig()).getJSONObject("A").getString("PW"));

        // Once a password exists, the button opens a dialog instead of the pattern pad. Its
        // positive button turns on "PWET", and its neutral button removes "PW".
        menu.findViewById(R.id.password_edit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(new JSONObject(readConfig()).getJSONObject("A").getBoolean("PWET"));
        menu.findViewById(R.id.password_edit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertFalse(new JSONObject(readConfig()).getJSONObject("A").has("PW"));
    }

    @Test
    public void closeAllBlackDoorsFreezesOpenedAppsButNotLockedOnes() throws Exception {
        MenuActivity menu = openMenu();
        // Only unlocked opened apps are frozen and removed from the opened list, which leaves one
        // child in the main screen's row.
        menu.findViewById(R.id.closeallblack).performClick();
        settle();
        assertTrue(frozen("com.u.one"));
        assertFalse(frozen("com.u.three"));
        assertNull(cloud().getData().findOpened("com.u.one"));
        assertEquals("自动关闭:  一号", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((android.widget.LinearLayout) main.findViewById(R.id.black_enabled)).getChildCount());
    }

    @Test
    public void backupRestoreAndImportFromTheOldDatabase() throws Exception {
        MenuActivity menu = openMenu();
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Item 0 writes the config file byte for byte to bwappdoor.bak on external storage. A
        // second backup asks before overwriting.
        clickMenuItem(menu, R.id.backup, 0);
        assertEquals("备份完成", ShadowToast.getTextOfLatestToast());
        File backup = new File(SDCARD, "bwappdoor.bak");
        assertEquals(readConfig(), new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        clickMenuItem(menu, R.id.backup, 0);
        assertEquals("覆盖已存在的备份？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The config is emptied first, and "com.u.nine" is put in the file, so the restored data
        // can only have come from the backup.
        writeConfig("{\"BL\":[],\"EL\":[],\"A\":{}}");
        Files.write(backup.toPath(), CONFIG_JSON.replace("com.u.two", "com.u.nine").getBytes(StandardCharsets.UTF_8));
        clickMenuItem(menu, R.id.backup, 1);
        assertEquals("恢复完成", ShadowToast.getTextOfLatestToast());
        assertNotNull(cloud().getData().findFolder("com.u.nine"));
        // The main grid is refreshed after the restore and shows the three restored apps.
        assertEquals(3, main.gridAdapter.getCount());

        // The old database tables are created in the app's databases directory under the name the
        // importer reads.
        File dbDir = new File("/data/data/com.example.bwappdoor/databases");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dbDir, "bwappdoor.db"), null);
        db.execSQL("create table blackdoordir (indexid integer, dirname text)");
        db.execSQL("create table blackdoor (packagename text, parentdir text)");
        db.execSQL("insert into blackdoordir values (1, '工具')");
        // The package whose "parentdir" is '1' goes into the folder with "indexid" 1. The package
        // with a null "parentdir" stays at the top level.
        db.execSQL("insert into blackdoor values ('com.u.one', '1'), ('com.u.two', null)");
        db.close();
        clickMenuItem(menu, R.id.backup, 2);
        assertEquals("导入完毕", ShadowToast.getTextOfLatestToast());
        assertEquals("工具", cloud().getData().getFolders().get(0).getLabel(null));
        assertEquals("com.u.one", cloud().getData().getFolders().get(0).getApps().get(0).getPackageName());
        assertEquals("com.u.two", cloud().getData().getFolders().get(1).getPackageName());
        assertEquals(2, main.gridAdapter.getCount());
    }

    @Test
    public void backupWithoutStoragePermissionAsksForItFirst() throws Exception {
        MenuActivity menu = openMenu();
        // Without the storage permission, a prompt is shown before any item list appears.
        AlertDialog prompt = clickMenuItem(menu, R.id.backup, -1);
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("黑白门没有读取储存卡的权限"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The first positive click requests the permission through the system request activity.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(menu).getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        // refused for good: Android shows no dialog any more, so the settings page opens
        clickMenuItem(menu, R.id.backup, -1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(menu).getAction());
        // Nothing is written while the permission is missing.
        assertFalse(new File(SDCARD, "bwappdoor.bak").exists());
    }

    @Test
    public void helpShowsVersionAndHelpText() throws Exception {
        MenuActivity menu = openMenu();
        menu.findViewById(R.id.help).performClick();
        Activity help = open(started(menu));
        // The version label shows the version name.
        assertEquals("1.0", ((TextView) help.findViewById(R.id.versionname_tv)).getText().toString());
        assertTrue(((TextView) help.findViewById(R.id.help_texttext)).getText().toString().startsWith("黑白门使用说明\n"));
    }

    @Test
    public void payCopiesThePageAndOpensAViewer() throws Exception {
        MenuActivity menu = openMenu();
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu.findViewById(R.id.pay).performClick();
        // Pay copies an HTML page to external storage and opens it through the app's file provider
        // as text/html.
        assertTrue(new String(Files.readAllBytes(new File(SDCARD, "pay.html").toPath()), StandardCharsets.UTF_8).contains("<html>"));
        Intent viewer = started(menu);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/html", viewer.getType());
        assertEquals("com.example.bwappdoor.fileProvider", viewer.getData().getAuthority());
    }

    @Test
    public void exitEndsTheProcessAndKeepsTheSettings() throws Exception {
        install();
        // brought back as the first screen of a new process
        MenuActivity menu = (MenuActivity) open(new Intent(cloud(), MenuActivity.class));
        ((SwitchCompat) menu.findViewById(R.id.cleanwhenlock)).setChecked(true);
        menu.findViewById(R.id.exit).performClick();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(new JSONObject(readConfig()).getJSONObject("A").getBoolean("CWL"));
    }

    @Test
    public void switches() throws Exception {
        MenuActivity menu = openMenu();
        PackageManager pm = menu.getPackageManager();
        ((SwitchCompat) menu.findViewById(R.id.autostart)).setChecked(true);
        // The autostart switch enables BootupReceiver, and turning it off returns the component to
        // its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(menu, BootupReceiver.class)));

        ((SwitchCompat) menu.findViewById(R.id.autokill)).setChecked(true);
        // Turning on auto-kill writes the service to the secure accessibility setting on the
        // device file, which is read back here, and starts AutoKillService. Both are awaited
        // because they finish asynchronously.
        File services = new File(DEVICE, "settings/secure.enabled_accessibility_services");
        await(() -> shadowOf(menu).peekNextStartedService() != null);
        assertEquals("com.example.bwappdoor/com.example.bwappdoor.AutoKillService",
                new String(Files.readAllBytes(services.toPath())).trim());
        assertEquals(AutoKillService.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());
        // The secure settings are set as if the service were already active, so that turning the
        // switch off has an entry to remove.
        Settings.Secure.putInt(menu.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(menu.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.example.bwappdoor/.AutoKillService");
        ((SwitchCompat) menu.findViewById(R.id.autokill)).setChecked(false);
        // The file is awaited until it holds only a newline, which means the service list has been
        // emptied.
        await(() -> services.length() == 1);
        assertEquals("", new String(Files.readAllBytes(services.toPath())).trim());
        ((SwitchCompat) menu.findViewById(R.id.autostart)).setChecked(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(new ComponentName(menu, BootupReceiver.class)));

        // The startedit row stays hidden until the file-open switch enables FileOpener.
        assertEquals(View.GONE, menu.findViewById(R.id.startedit).getVisibility());
        ((SwitchCompat) menu.findViewById(R.id.fileopen_switch)).setChecked(true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(menu, FileOpener.class)));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.startedit).getVisibility());

        ((SwitchCompat) menu.findViewById(R.id.cleanwhenlock)).setChecked(true);
        menu.findViewById(R.id.setting_clean_time).performClick();
        AlertDialog minutes = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) minutes.findViewById(R.id.cleanlefttime_bar)).setProgress(12);
        minutes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        menu.onPause();
        settle();
        JSONObject saved = new JSONObject(readConfig()).getJSONObject("A");
        assertTrue(saved.getBoolean("CWL"));
        assertEquals(12, saved.getInt("CWLT"));
    }

    @Test
    public void autoCloseSwitchTurnsBackWhenRootFails() throws Exception {
        denyRoot();
        MenuActivity menu = openMenu();
        SwitchCompat autoKill = (SwitchCompat) menu.findViewById(R.id.autokill);
        autoKill.setChecked(true);
        // With root refused, the switch flips itself back off asynchronously, so the test waits
        // for that.
        await(() -> !autoKill.isChecked());
        assertFalse(autoKill.isChecked());
    }
}
