/*
 * Drives the file-opening feature through Robolectric. start() installs three apps and registers
 * view activities for them in the shadow package manager. It then writes a config with two black
 * apps and two type bindings, freezes one app and brings up MainActivity.
 * startEditBindsTypesToBlackApps edits the bindings through MenuActivity and StartEdit, then
 * checks what is saved and reloaded. The other tests launch FileOpener with ACTION_VIEW intents
 * and follow the chooser dialog, the handed-on intent, toasts and the opened-apps bar of that
 * MainActivity; every test calls start() first.
 */
package com.example.bwappdoor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.bwappdoor.folder.PackageGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileOpeningTest extends AppTestBase {

    /** 阅读器 and 二号 are black (阅读器 frozen), 阅读器 is bound to ".PDF". */
    static final String CONFIG_JSON = "{\"BL\":[{\"PN\":\"com.v.reader\"},{\"PN\":\"com.u.two\"}],\"EL\":[],\"A\":{},"
            + "\"B\":[{\"PN\":\"com.v.reader\",\"L\":[\".PDF\"]},{\"PN\":\"com.u.plain\",\"L\":[\".PDF\",\".TXT\"]}]}";

    /**
     * Built in start(); the third test reads its opened-apps bar (black_enabled) to see whether a
     * launched app joined it.
     */
    private MainActivity main;

    /**
     * markStarted() precedes building the activity, so MainActivity skips its first-start Help
     * screen. freeze() runs before the activity exists, so the screen starts with com.v.reader
     * frozen. com.u.plain gets only a text/plain viewer although the config binds it to .PDF too.
     */
    private void start() throws Exception {
        installApp("com.v.reader", "阅读器", true, false);
        installApp("com.u.two", "二号", true, false);
        installApp("com.u.plain", "普通", true, false);
        addViewer("com.v.reader", "application/pdf");
        addViewer("com.u.plain", "text/plain");
        markStarted();
        writeConfig(CONFIG_JSON);
        freeze("com.v.reader");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /**
     * Registers an activity named pkg + ".View" that answers ACTION_VIEW for one MIME type; for
     * "com.v.reader" that is com.v.reader.View, the class the opener's handed intent is checked
     * against.
     */
    private static void addViewer(String pkg, String type) throws Exception {
        ComponentName viewer = new ComponentName(pkg, pkg + ".View");
        shadowOf(cloud().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(type);
        shadowOf(cloud().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * Child 2 is the view whose click opens the list's dialog: the app chooser for startedit_apps,
     * the type input for startedit_types.
     */
    private static void click(ViewGroup editListView) {
        editListView.getChildAt(2).performClick();
    }

    private static ListView list(ViewGroup editListView) {
        return (ListView) editListView.getChildAt(0);
    }

    /**
     * Calls the listener directly with a null view and id 0, since only the position matters.
     */
    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    /**
     * Types the extension into the dialog's EditText and confirms; lower-case input is saved upper
     * case, as the ".PDF" check below shows.
     */
    private static void addType(ViewGroup types, String type) {
        click(types);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(type);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void startEditBindsTypesToBlackApps() throws Exception {
        start();
        // With the loaded bindings cleared, everything saved afterwards comes from this test's
        // edits.
        cloud().getData().getGroups().clear();
        ((android.widget.GridView) main.findViewById(R.id.fastmenugridview)).performItemClick(null, 3, 0);
        Activity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((SwitchCompat) menu.findViewById(R.id.fileopen_switch)).setChecked(true);
        menu.findViewById(R.id.startedit).performClick();
        StartEdit edit = Robolectric.buildActivity(StartEdit.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ViewGroup apps = (ViewGroup) edit.findViewById(R.id.startedit_apps);
        ViewGroup types = (ViewGroup) edit.findViewById(R.id.startedit_types);

        click(apps);
        // The chooser lists black apps in config order, so item 1 is com.u.two.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        addType(types, ".pdf");
        addType(types, ".txt");
        click(apps);
        // Once com.u.two has types, only com.v.reader is still offered.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        addType(types, ".epub");
        assertTrue(readable((TextView) list(apps).getAdapter().getView(0, null, list(apps)).findViewById(R.id.item_label), apps));
        // Selecting row 0 (com.u.two) shows .PDF and .TXT; long-pressing row 1 drops .TXT, and
        // long-pressing apps row 1 drops com.v.reader's whole binding.
        list(apps).performItemClick(null, 0, 0);
        longPress(list(types), 1);
        assertEquals(1, list(types).getCount());
        longPress(list(apps), 1);
        assertEquals(1, list(apps).getCount());

        // Pausing StartEdit writes the bindings; the "B" list must then hold only com.u.two with
        // .PDF.
        edit.onPause();
        settle();
        assertTrue(readConfig().contains("\"B\":[{\"PN\":\"com.u.two\",\"L\":[\".PDF\"]}]"));
        // needInit() then initData() reload from the written file, so the binding must survive a
        // restart.
        cloud().needInit();
        cloud().initData();
        ArrayList<PackageGroup> groups = cloud().getData().getGroups();
        assertEquals("com.u.two", groups.get(0).packageName);
        assertEquals("[.PDF]", groups.get(0).fileTypes.toString());
    }

    /**
     * Starts FileOpener with an ACTION_VIEW intent carrying URI and MIME type, then settles so its
     * chooser or toast is in place.
     */
    private static Activity open(Uri uri, String type) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
        Activity opener = Robolectric.buildActivity(FileOpener.class, view).setup().get();
        settle();
        return opener;
    }

    @Test
    public void fileOpenerHandsAFileToTheChosenBlackApp() throws Exception {
        start();
        File doc = new File(SDCARD, "doc.pdf");
        doc.createNewFile();
        Activity opener = open(Uri.fromFile(doc), "application/pdf");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Both com.v.reader and com.u.plain are bound to .PDF, so two rows; row 0 is com.v.reader,
        // frozen by start() and unfrozen by choosing it.
        assertEquals(2, choice.getListView().getAdapter().getCount());
        shadowOf(choice).clickOnItem(0);
        settle();
        assertFalse(frozen("com.v.reader"));
        Intent handed = shadowOf(opener).getNextStartedActivity();
        assertEquals("com.v.reader.View", handed.getComponent().getClassName());
        assertEquals("content://com.example.bwappdoor.fileProvider/root/sdcard/bwappdoor/doc.pdf", handed.getData().toString());
        assertTrue(opener.isFinishing());

        // A content URI from another provider is passed through unchanged.
        Uri shared = Uri.parse("content://com.other.files/shared/report.pdf");
        opener = open(shared, "application/pdf");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(shared, shadowOf(opener).getNextStartedActivity().getData());
    }

    @Test
    public void appNotBehindTheBlackDoorJoinsItAndLeavesAgainWhenItCannotOpenTheFile() throws Exception {
        start();
        // Row 1 is com.u.plain, which has no PDF viewer, so launching fails with a toast and the
        // app is neither kept as a folder nor shown in the bar.
        open(Uri.parse("content://com.other.files/report.pdf"), "application/pdf");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals("该应用不支持打开此类文件", ShadowToast.getTextOfLatestToast());
        assertNull(cloud().getData().findFolder("com.u.plain"));
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.black_enabled)).getChildCount());

        // Only com.u.plain is bound to .TXT, so it is row 0; this time it opens and joins both the
        // folders and the bar.
        Activity opener = open(Uri.parse("content://com.other.files/notes.txt"), "text/plain");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertEquals("com.u.plain.View", shadowOf(opener).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(cloud().getData().findFolder("com.u.plain"));
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.black_enabled)).getChildCount());
    }

    @Test
    public void unboundTypesAndTheAppsOwnFilesAreRefused() throws Exception {
        start();
        // No app is bound to .doc, so the opener toasts and finishes without a chooser.
        Activity opener = open(Uri.parse("content://com.other.files/notes.doc"), "application/msword");
        assertEquals("还未绑定黑门应用到此类文件", ShadowToast.getTextOfLatestToast());
        assertTrue(opener.isFinishing());

        // The ".." segment still resolves inside the app's own data directory; such a file is
        // refused silently, as is an intent with no data.
        File own = new File(cloud().getApplicationInfo().dataDir, "files/../files/secret.pdf");
        opener = open(Uri.fromFile(own), "application/pdf");
        assertTrue(opener.isFinishing());
        opener = Robolectric.buildActivity(FileOpener.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(opener.isFinishing());
        // No chooser appeared in the whole test, and only the .doc case produced a toast.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
