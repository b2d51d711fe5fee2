package com.example.bwappdoor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.bwappdoor.folder.Folder;
import com.sample.drawpassword.component.LocusPassWordView;
import com.sample.drawpassword.geometry.PasswordEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /** 微信 alone, the folder 工具 with 计算器 and 便签; 便签 is opened. */
    static final String CONFIG_JSON = "{\"BL\":[{\"PN\":\"com.tencent.mm\"},{\"FN\":\"工具\",\"C\":[{\"PN\":\"com.x.calc\"},{\"PN\":\"com.x.note\"}]}],"
            + "\"EL\":[\"com.x.note\"],\"A\":{SETTINGS},\"B\":[]}";

    private ActivityController<MainActivity> controller;

    private MainActivity start(String settings) throws Exception {
        installApp("com.tencent.mm", "微信", true, false);
        installApp("com.x.calc", "计算器", true, false);
        installApp("com.x.note", "便签", true, false);
        writeConfig(CONFIG_JSON.replace("SETTINGS", settings));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    private static GridView grid(View dragSortGridView) {
        return (GridView) ((ViewGroup) ((ViewGroup) dragSortGridView).getChildAt(0)).getChildAt(0);
    }

    private static LinearLayout bar(MainActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.black_enabled);
    }

    private static int labelColor(MainActivity activity, int position) {
        View item = activity.gridAdapter.getView(position, null, grid(activity.gridView));
        return ((TextView) item.findViewById(R.id.black_item_text)).getCurrentTextColor();
    }

    private static void longPress(GridView grid, int position) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
    }

    private static ArrayList<String> packages(ArrayList<Folder> folders) {
        ArrayList<String> names = new ArrayList<>();
        for (Folder folder : folders) {
            names.add(folder.getPackageName() != null ? folder.getPackageName() : folder.getLabel(null));
        }
        return names;
    }

    @Test
    public void firstStartShowsGridFolderPreviewOpenedBarAndHelp() throws Exception {
        MainActivity activity = start("");
        assertEquals(2, activity.gridAdapter.getCount());
        ViewGroup folderItem = (ViewGroup) activity.gridAdapter.getView(1, null, grid(activity.gridView));
        View preview = folderItem.getChildAt(0);
        assertNotNull(((ImageView) preview.findViewById(R.id.black_folder_2)).getDrawable());
        assertNull(((ImageView) preview.findViewById(R.id.black_folder_3)).getDrawable());
        assertEquals("工具", ((TextView) folderItem.findViewById(R.id.black_item_text)).getText().toString());
        assertEquals(0xff000000, labelColor(activity, 0));
        assertEquals(1, bar(activity).getChildCount());
        assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartInSeeThroughModeHasWhiteLabelsAndNoHelp() throws Exception {
        markStarted();
        MainActivity activity = start("\"TM\":true");
        assertEquals(0xffffffff, labelColor(activity, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapAppLaunchesItAndAddsItToTheBar() throws Exception {
        markStarted();
        MainActivity activity = start("");
        grid(activity.gridView).performItemClick(null, 0, 0);
        settle();
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(2, bar(activity).getChildCount());
        assertTrue(readConfig().contains("\"EL\":[\"com.x.note\",\"com.tencent.mm\"]"));
    }

    @Test
    public void tapAppWithoutLaunchEntryUnfreezesIt() throws Exception {
        markStarted();
        MainActivity activity = start("");
        installApp("com.tencent.mm", "微信", false, false);
        freeze("com.tencent.mm");
        grid(activity.gridView).performItemClick(null, 0, 0);
        settle();
        assertFalse(frozen("com.tencent.mm"));
        assertEquals("找不到该应用入口", ShadowToast.getTextOfLatestToast());
        assertEquals(2, bar(activity).getChildCount());
    }

    @Test
    public void tapFolderOpensItsAppsAndBackOrSwipeDownClosesThem() throws Exception {
        markStarted();
        MainActivity activity = start("");
        grid(activity.gridView).performItemClick(null, 1, 0);
        settle();
        assertTrue(activity.mainGridView.isEditing());
        assertEquals(2, activity.mainGridView.dragAdapter.getCount());
        activity.onBackPressed();
        settle();
        assertFalse(activity.mainGridView.isEditing());

        grid(activity.gridView).performItemClick(null, 1, 0);
        settle();
        touch(activity.mainGridView, MotionEvent.ACTION_DOWN, 100, 10);
        touch(activity.mainGridView, MotionEvent.ACTION_MOVE, 100, 200);
        settle();
        assertFalse(activity.mainGridView.isEditing());
    }

    @Test
    public void longPressAppActions() throws Exception {
        markStarted();
        MainActivity activity = start("");
        freeze("com.tencent.mm");
        GridView grid = grid(activity.gridView);

        longPress(grid, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertEquals(2, bar(activity).getChildCount());

        longPress(grid, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        assertEquals("com.tencent.mm", shortcuts.getPinnedShortcuts().get(0).getId());

        longPress(grid, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertFalse(frozen("com.tencent.mm"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(DEVICE, "uninstalled").toPath())).contains("com.tencent.mm"));
        assertEquals(1, activity.gridAdapter.getCount());
        assertEquals(1, bar(activity).getChildCount());
        assertNull(cloud().getData().findFolder("com.tencent.mm"));
    }

    @Test
    public void longPressFolderDeletesItWithItsApps() throws Exception {
        markStarted();
        MainActivity activity = start("");
        freeze("com.x.calc");
        longPress(grid(activity.gridView), 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(frozen("com.x.calc"));
        assertEquals(packages(cloud().getData().getFolders()).toString(), "[com.tencent.mm]");
        assertEquals(0, bar(activity).getChildCount());
    }

    private static float[] center(View dragSortGridView, int position, float across) {
        View cell = grid(dragSortGridView).getChildAt(position);
        return new float[] {cell.getLeft() + cell.getWidth() * across, cell.getTop() + cell.getHeight() / 2f};
    }

    /** Puts a finger on the item and holds it until the drag starts (long press after 430 ms). */
    private static float[] pickUp(MainActivity activity, View dragSortGridView, int position) {
        float[] at = center(dragSortGridView, position, 0.5f);
        touch(activity.mainGridView, MotionEvent.ACTION_DOWN, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return at;
    }

    /** Moves the held item onto the position, far enough to cancel the hold-still action. */
    private static void dragTo(MainActivity activity, float[] from, float[] to) {
        touch(activity.mainGridView, MotionEvent.ACTION_MOVE, from[0] + 20, from[1] + 20);
        touch(activity.mainGridView, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2 + 10);
        touch(activity.mainGridView, MotionEvent.ACTION_MOVE, to[0], to[1]);
    }

    /** Holds still past the one second after which a held item acts. */
    private static void holdStill() throws InterruptedException {
        Thread.sleep(1300);
        settle();
    }

    @Test
    public void editModeMovesItemsAndSavesTheOrder() throws Exception {
        markStarted();
        MainActivity activity = start("\"DM\":true");
        float[] from = pickUp(activity, activity.gridView, 0);
        float[] to = center(activity.gridView, 1, 0.4f);
        dragTo(activity, from, to);
        touch(activity.mainGridView, MotionEvent.ACTION_UP, to[0], to[1]);
        settle();
        assertEquals("[工具, com.tencent.mm]", packages(cloud().getData().getFolders()).toString());
        assertTrue(readConfig().startsWith("{\"BL\":[{\"FN\":\"工具\""));
    }

    @Test
    public void holdingAnAppMakesAFolderAndHoldingAFolderRenamesIt() throws Exception {
        markStarted();
        MainActivity activity = start("\"DM\":true");
        pickUp(activity, activity.gridView, 0);
        holdStill();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Folder made = cloud().getData().getFolders().get(0);
        assertEquals("新文件夹", made.getLabel(null));
        assertEquals("com.tencent.mm", made.getApps().get(0).getPackageName());
        pickUp(activity, activity.gridView, 1);
        holdStill();
        View rename = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((TextView) rename.findViewById(R.id.folder_name)).setText("常用");
        rename.findViewById(R.id.ok).performClick();
        assertEquals("常用", cloud().getData().getFolders().get(1).getLabel(null));
    }

    @Test
    public void releasingOrHoveringOverAFolderPutsTheAppIntoIt() throws Exception {
        markStarted();
        installApp("com.x.map", "地图", true, false);
        MainActivity activity = start("\"DM\":true");
        cloud().getData().getFolders().add(0, cloud().getData().getFolders().remove(1));
        cloud().getData().getFolders().add(Folder_of("com.x.map"));
        activity.gridAdapter.notifyDataSetChanged();
        settle();
        // released at once over the folder's right half: BlackItemAdapter.addToGroup
        float[] from = pickUp(activity, activity.gridView, 1);
        float[] folder = center(activity.gridView, 0, 0.8f);
        dragTo(activity, from, folder);
        touch(activity.mainGridView, MotionEvent.ACTION_UP, folder[0], folder[1]);
        settle();
        assertEquals("[工具, com.x.map]", packages(cloud().getData().getFolders()).toString());
        assertEquals("[com.x.calc, com.x.note, com.tencent.mm]", packages(cloud().getData().getFolders().get(0).getApps()).toString());

        // held over the folder: it opens and the app is handed to its grid
        from = pickUp(activity, activity.gridView, 1);
        dragTo(activity, from, folder);
        holdStill();
        assertTrue(activity.mainGridView.isEditing());
        touch(activity.mainGridView, MotionEvent.ACTION_UP, folder[0], folder[1]);
        settle();
        assertEquals("[工具]", packages(cloud().getData().getFolders()).toString());
        assertEquals(4, cloud().getData().getFolders().get(0).getApps().size());
        assertTrue(readConfig().contains("com.x.map"));
    }

    @Test
    public void holdingAnAppInAnOpenFolderDragsItOut() throws Exception {
        markStarted();
        MainActivity activity = start("\"DM\":true");
        grid(activity.gridView).performItemClick(null, 1, 0);
        settle();
        float[] at = pickUp(activity, activity.mainGridView.dragGrid, 0);
        holdStill();
        assertFalse(activity.mainGridView.isEditing());
        touch(activity.mainGridView, MotionEvent.ACTION_UP, at[0], at[1]);
        settle();
        assertEquals("[com.tencent.mm, 工具, com.x.calc]", packages(cloud().getData().getFolders()).toString());
        assertEquals("[com.x.note]", packages(cloud().getData().getFolders().get(1).getApps()).toString());
    }

    private static Folder Folder_of(String pkg) {
        Folder folder = new Folder();
        folder.setPackageName(pkg);
        return folder;
    }
}
