/*
 * Exercises MainActivity's home screen: the grid of apps and folders, the bar of opened apps,
 * drag-and-drop editing, search, the quick menu, keys, the pattern lock and refresh broadcasts.
 * start() installs three apps and writes a config whose settings object is filled from its
 * argument, so each test picks its own grid settings. The returned activity and the kept
 * controller are then driven with clicks, raw MotionEvents and looper time. The drag helpers form
 * one sequence: center() locates an item, pickUp() holds it until the drag begins, dragTo() or raw
 * moves carry it, and holdStill() waits for the hold action. Results are read back from
 * cloud().getData(), the written config and the views.
 */
package com.example.bwappdoor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.annotation.GraphicsMode;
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

    /**
     * Kept so tests can pause and resume the same activity and check what gets started on resume.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Tests that call markStarted() do so before start(), otherwise Help is launched. Apps
     * installed after start() reach the grid only once added to getFolders() and the adapter is
     * notified.
     */
    private MainActivity start(String settings) throws Exception {
        installApp("com.tencent.mm", "微信", true, false);
        installApp("com.x.calc", "计算器", true, false);
        installApp("com.x.note", "便签", true, false);
        writeConfig(CONFIG_JSON.replace("SETTINGS", settings));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /**
     * The GridView is child 0 of child 0 of the drag-sort view; both gridView and an open folder's
     * dragGrid are unwrapped this way.
     */
    private static GridView grid(View dragSortGridView) {
        return (GridView) ((ViewGroup) ((ViewGroup) dragSortGridView).getChildAt(0)).getChildAt(0);
    }

    private static LinearLayout bar(MainActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.black_enabled);
    }

    /**
     * Builds a fresh item view from the adapter instead of reading a laid-out cell, so the colour
     * follows the current mode: black normally, white in see-through mode (TM).
     */
    private static int labelColor(MainActivity activity, int position) {
        View item = activity.gridAdapter.getView(position, null, grid(activity.gridView));
        return ((TextView) item.findViewById(R.id.black_item_text)).getCurrentTextColor();
    }

    private static void longPress(GridView grid, int position) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
    }

    /**
     * Folders have no package name and are named by their label, so "[com.tencent.mm, 工具]" means
     * the app, then the folder.
     */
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
        // Two items, 微信 and 工具; with two apps in the folder, preview slot black_folder_2 is filled
        // and black_folder_3 stays empty.
        assertEquals(2, activity.gridAdapter.getCount());
        ViewGroup folderItem = (ViewGroup) activity.gridAdapter.getView(1, null, grid(activity.gridView));
        View preview = folderItem.getChildAt(0);
        assertNotNull(((ImageView) preview.findViewById(R.id.black_folder_2)).getDrawable());
        assertNull(((ImageView) preview.findViewById(R.id.black_folder_3)).getDrawable());
        assertEquals("工具", ((TextView) folderItem.findViewById(R.id.black_item_text)).getText().toString());
        assertEquals(0xff000000, labelColor(activity, 0));
        // com.x.note is in "EL", so the bar starts with one icon; without markStarted() Help is
        // started.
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
        // Four extra apps give the grid six items. The tap is a raw down/up pair on mainGridView,
        // the view reading touches, and 200 ms of looper time lets it count as a tap.
        MainActivity activity = start("\"BIS\":40,\"BP\":5");
        for (String pkg : new String[] {"com.eg.alipay", "com.eg.taobao", "com.eg.jd", "com.eg.map"}) {
            installApp(pkg, pkg, true, false);
            cloud().getData().getFolders().add(Folder_of(pkg));
        }
        activity.gridAdapter.notifyDataSetChanged();
        settle();
        float[] at = center(activity, activity.gridView, 0, 0.5f);
        touch(activity.mainGridView, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(activity.mainGridView, MotionEvent.ACTION_UP, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
        // Launching appends the app to "EL" after the existing entry and adds a second bar icon.
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(2, bar(activity).getChildCount());
        assertTrue(readConfig().contains("\"EL\":[\"com.x.note\",\"com.tencent.mm\"]"));
    }

    @Test
    public void tapAppWithoutLaunchEntryUnfreezesIt() throws Exception {
        markStarted();
        MainActivity activity = start("");
        // Reinstalled with the third flag false, the app has no launch entry; the tap still
        // unfreezes it, shows the not-found toast and adds it to the bar.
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
        // Tapping the folder opens it (isEditing) with its two apps; back closes it, and so does a
        // downward swipe from y 10 to 200.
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

        // Action 0 adds the frozen app to the bar; action 1 pins a shortcut whose id is the
        // package name.
        longPress(grid, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertEquals(2, bar(activity).getChildCount());

        longPress(grid, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        assertEquals("com.tencent.mm", shortcuts.getPinnedShortcuts().get(0).getId());

        longPress(grid, 0);
        // Action 2 asks for confirmation; its neutral button unfreezes the app, records it in
        // DEVICE/uninstalled and removes it from grid, bar and data.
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
        // Confirming the folder deletion unfreezes its frozen app and drops com.x.note's bar icon,
        // because that app leaves with the folder.
        freeze("com.x.calc");
        longPress(grid(activity.gridView), 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(frozen("com.x.calc"));
        assertEquals(packages(cloud().getData().getFolders()).toString(), "[com.tencent.mm]");
        assertEquals(0, bar(activity).getChildCount());
    }

    /** Where the item is drawn, in the coordinates of the view that reads the touches. */
    private static float[] center(MainActivity activity, View dragSortGridView, int position, float across) {
        // Example: a cell at window x 100, width 80, with mainGridView at window x 20 and across
        // 0.4 gives 100 - 20 + 32 = 112; y is always the cell's middle.
        View cell = grid(dragSortGridView).getChildAt(position);
        int[] at = new int[2];
        int[] origin = new int[2];
        cell.getLocationInWindow(at);
        activity.mainGridView.getLocationInWindow(origin);
        return new float[] {at[0] - origin[0] + cell.getWidth() * across, at[1] - origin[1] + cell.getHeight() / 2f};
    }

    /** Puts a finger on the item and holds it until the drag starts (long press after 430 ms). */
    private static float[] pickUp(MainActivity activity, View dragSortGridView, int position) {
        float[] at = center(activity, dragSortGridView, position, 0.5f);
        touch(activity.mainGridView, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // 600 ms of looper time pass with the finger down, longer than the long-press delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return at;
    }

    /** Moves the held item onto the position, far enough to cancel the hold-still action. */
    private static void dragTo(MainActivity activity, float[] from, float[] to) {
        // The first step moves 20 px on both axes, then to a midpoint lowered by 10 px, then onto
        // the target, so the path is not straight.
        touch(activity.mainGridView, MotionEvent.ACTION_MOVE, from[0] + 20, from[1] + 20);
        touch(activity.mainGridView, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2 + 10);
        touch(activity.mainGridView, MotionEvent.ACTION_MOVE, to[0], to[1]);
    }

    /** Holds still past the one second after which a held item acts. */
    private static void holdStill() throws InterruptedException {
        // Waits in real time, unlike pickUp(), which advances only the looper clock.
        Thread.sleep(1500);
        settle();
    }

    @Test
    public void editModeMovesItemsAndSavesTheOrder() throws Exception {
        markStarted();
        // DM turns on edit mode; BIS 40 and BP 5 match the tap test's smaller items.
        MainActivity activity = start("\"DM\":true,\"BIS\":40,\"BP\":5");
        // Dropping 微信 on the left part (0.4) of the folder swaps them, and the saved "BL" then
        // starts with the folder.
        float[] from = pickUp(activity, activity.gridView, 0);
        float[] to = center(activity, activity.gridView, 1, 0.4f);
        dragTo(activity, from, to);
        touch(activity.mainGridView, MotionEvent.ACTION_UP, to[0], to[1]);
        settle();
        assertEquals("[工具, com.tencent.mm]", packages(cloud().getData().getFolders()).toString());
        assertTrue(readConfig().startsWith("{\"BL\":[{\"FN\":\"工具\""));

        // moved straight sideways, then held there: the hold-still action stays cancelled
        from = pickUp(activity, activity.gridView, 1);
        to = center(activity, activity.gridView, 0, 0.2f);
        // The move is 20 px left with no vertical change, then onto item 0 at 0.2 of its width;
        // after holding 1.5 s no dialog appears and the release swaps the items back.
        touch(activity.mainGridView, MotionEvent.ACTION_MOVE, from[0] - 20, from[1]);
        touch(activity.mainGridView, MotionEvent.ACTION_MOVE, to[0], to[1]);
        holdStill();
        touch(activity.mainGridView, MotionEvent.ACTION_UP, to[0], to[1]);
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[com.tencent.mm, 工具]", packages(cloud().getData().getFolders()).toString());
    }

    @Test
    public void holdingAnAppMakesAFolderAndHoldingAFolderRenamesIt() throws Exception {
        markStarted();
        MainActivity activity = start("\"DM\":true");
        // Holding 微信 still brings a dialog; confirming makes a folder at index 0 with it as first
        // app. Holding the folder, now index 1, opens the rename dialog, whose ok button stores
        // the label.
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
        // The grid is now 微信, 工具 and 地图.
        cloud().getData().getFolders().add(Folder_of("com.x.map"));
        activity.gridAdapter.notifyDataSetChanged();
        settle();
        // moved straight onto the right half of the folder after it and released at once:
        // BlackItemAdapter.addToGroup
        float[] from = pickUp(activity, activity.gridView, 0);
        // The right part (0.8 of the width) is the target; releasing there at once appends 微信 to
        // the folder's apps.
        float[] folder = center(activity, activity.gridView, 1, 0.8f);
        touch(activity.mainGridView, MotionEvent.ACTION_MOVE, from[0] + 20, from[1] + 20);
        touch(activity.mainGridView, MotionEvent.ACTION_MOVE, folder[0], folder[1]);
        touch(activity.mainGridView, MotionEvent.ACTION_UP, folder[0], folder[1]);
        settle();
        assertEquals("[工具, com.x.map]", packages(cloud().getData().getFolders()).toString());
        assertEquals("[com.x.calc, com.x.note, com.tencent.mm]", packages(cloud().getData().getFolders().get(0).getApps()).toString());

        // held over the folder: it opens and the app is handed to its grid
        folder = center(activity, activity.gridView, 0, 0.8f);
        from = pickUp(activity, activity.gridView, 1);
        dragTo(activity, from, folder);
        holdStill();
        assertTrue(activity.mainGridView.isEditing());
        touch(activity.mainGridView, MotionEvent.ACTION_UP, folder[0], folder[1]);
        settle();
        assertEquals("[工具]", packages(cloud().getData().getFolders()).toString());
        assertEquals(4, cloud().getData().getFolders().get(0).getApps().size());
        assertTrue(readConfig().contains("com.x.map"));

        // a later app picked up and put down where it was stays out of the folder
        activity.onBackPressed();
        installApp("com.x.clock", "时钟", true, false);
        cloud().getData().getFolders().add(Folder_of("com.x.clock"));
        activity.gridAdapter.notifyDataSetChanged();
        settle();
        from = pickUp(activity, activity.gridView, 1);
        // Released where it was picked up, the app stays a top-level item.
        touch(activity.mainGridView, MotionEvent.ACTION_UP, from[0], from[1]);
        settle();
        assertEquals("[工具, com.x.clock]", packages(cloud().getData().getFolders()).toString());

        // released over the folder just as the hover second ends: it goes in once
        from = pickUp(activity, activity.gridView, 1);
        dragTo(activity, from, folder);
        // 1200 ms of real time puts the release just past the hover second; the app is added once,
        // giving 5 apps rather than 6.
        Thread.sleep(1200);
        touch(activity.mainGridView, MotionEvent.ACTION_UP, folder[0], folder[1]);
        settle();
        assertEquals("[工具]", packages(cloud().getData().getFolders()).toString());
        assertEquals(5, cloud().getData().getFolders().get(0).getApps().size());
    }

    @Test
    public void holdingAnAppInAnOpenFolderDragsItOut() throws Exception {
        markStarted();
        MainActivity activity = start("\"DM\":true");
        // Holding the open folder's first app, com.x.calc, closes the folder with the app still
        // held; released, it lands at the grid's end and the folder keeps only com.x.note.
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

    /**
     * A top-level app entry with only its package set, which packages() reports by that package.
     */
    private static Folder Folder_of(String pkg) {
        Folder folder = new Folder();
        folder.setPackageName(pkg);
        return folder;
    }

    /**
     * NATIVE graphics mode makes the bitmap hold real pixels. Tapping a bar icon launches through
     * the application context (cloud()), and a long click locks the app.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openedBarTapLaunchesLongPressLocksSwipeUpFreezes() throws Exception {
        markStarted();
        MainActivity activity = start("");
        View icon = bar(activity).getChildAt(0);
        icon.performClick();
        assertEquals("com.x.note", shadowOf(cloud()).getNextStartedActivity().getComponent().getPackageName());
        icon.performLongClick();
        assertTrue(cloud().getData().findOpened("com.x.note").isLocked());
        // drawn as part of the window, in software: the orange badge at the icon's top right
        View window = activity.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(drawn));
        // The badge is checked 10 dp in from the right edge and 20 dp down, where it must be
        // orange 0xffff9800.
        int dp10 = (int) CommonUtils.dpToPx(10);
        assertEquals(0xffff9800, drawn.getPixel(icon.getWidth() - dp10, 2 * dp10));

        // A swipe up from y 30 to 5 does not launch; it freezes the app, removes its icon and
        // empties "EL".
        touch(icon, MotionEvent.ACTION_DOWN, 10, 30);
        touch(icon, MotionEvent.ACTION_MOVE, 10, 5);
        touch(icon, MotionEvent.ACTION_UP, 10, 5);
        settle();
        assertNull(shadowOf(cloud()).getNextStartedActivity());
        assertTrue(frozen("com.x.note"));
        assertEquals(0, bar(activity).getChildCount());
        assertTrue(readConfig().contains("\"EL\":[]"));
    }

    @Test
    public void openedBarSwipeUpWithoutRootPutsTheIconBack() throws Exception {
        markStarted();
        // With root denied the freeze fails: the icon returns with its scroll reset, a root toast
        // appears and the app stays opened.
        denyRoot();
        MainActivity activity = start("");
        View icon = bar(activity).getChildAt(0);
        touch(icon, MotionEvent.ACTION_DOWN, 10, 30);
        touch(icon, MotionEvent.ACTION_MOVE, 10, 5);
        touch(icon, MotionEvent.ACTION_UP, 10, 5);
        settle();
        assertEquals(1, bar(activity).getChildCount());
        assertEquals(0, icon.getScrollY());
        assertEquals("请检查root权限", ShadowToast.getTextOfLatestToast());
        assertNotNull(cloud().getData().findOpened("com.x.note"));
    }

    private static SearchView searchView(MainActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        return (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
    }

    /**
     * setQuery without submitting filters the grid adapter; the result is its items' names.
     */
    private static ArrayList<String> search(MainActivity activity, String query) {
        searchView(activity).setQuery(query, false);
        return packages(activity.gridAdapter.getItems());
    }

    @Test
    public void searchMatchesLabelTextFullPinyinAndInitials() throws Exception {
        markStarted();
        installApp("com.android.chrome", "Chrome", true, false);
        MainActivity activity = start("");
        cloud().getData().getFolders().add(Folder_of("com.android.chrome"));
        // The search button expands the view before queries are typed.
        searchView(activity).findViewById(R.id.search_button).performClick();
        // 微信 matches by pinyin initials, full pinyin and its own text; "jsq" is the initials of
        // 计算器 and "chr" a prefix of Chrome. No query here matches the folder, an empty query lists
        // nothing, and closing restores all items with Chrome last.
        assertEquals("[com.tencent.mm]", search(activity, "wx").toString());
        assertEquals("[com.tencent.mm]", search(activity, "weixin").toString());
        assertEquals("[com.tencent.mm]", search(activity, "微信").toString());
        assertEquals("[com.x.calc]", search(activity, "jsq").toString());
        assertEquals("[com.android.chrome]", search(activity, "chr").toString());
        assertEquals("[]", search(activity, "zzz").toString());
        assertEquals("[]", search(activity, "").toString());
        searchView(activity).findViewById(R.id.search_close_btn).performClick();
        assertEquals("[com.tencent.mm, 工具, com.android.chrome]", packages(activity.gridAdapter.getItems()).toString());
    }

    @Test
    public void quickMenuAppliesGridSettingsTogglesModesAndOpensSettings() throws Exception {
        markStarted();
        MainActivity activity = start("\"PW\":\"x\"");
        // A non-empty PW makes the activity start PassWordActivity; that intent is taken off the
        // queue so later checks see only what the menu starts.
        shadowOf(activity).getNextStartedActivity();
        GridView menu = (GridView) activity.findViewById(R.id.fastmenugridview);
        // Item 0 opens the size dialog, applied on dismiss. Progress 30, 4, 6 and 2 are saved as
        // BIS 80, BIC 5, BP 6 and BES 2, and BIC 5 gives five columns.
        menu.performItemClick(null, 0, 0);
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        ((SeekBar) settings.findViewById(R.id.blackitemsize_value)).setProgress(30);
        ((SeekBar) settings.findViewById(R.id.blackitemcount_value)).setProgress(4);
        ((SeekBar) settings.findViewById(R.id.blackpadding_value)).setProgress(6);
        ((SeekBar) settings.findViewById(R.id.blackenablesize_value)).setProgress(2);
        settings.dismiss();
        settle();
        assertEquals(5, grid(activity.gridView).getNumColumns());
        JSONObject saved = new JSONObject(readConfig()).getJSONObject("A");
        assertEquals("80 5 6 2", saved.getInt("BIS") + " " + saved.getInt("BIC") + " " + saved.getInt("BP") + " " + saved.getInt("BES"));

        // Items 1 and 2 turn on edit and see-through modes and switch their icons to editor_ch and
        // all_ch.
        menu.performItemClick(null, 1, 0);
        menu.performItemClick(null, 2, 0);
        assertTrue(cloud().getData().isEditMode());
        assertTrue(cloud().getData().isTransparentMode());
        ImageView editIcon = (ImageView) menu.getAdapter().getView(1, null, menu).findViewById(R.id.item_iamges);
        ImageView seeThroughIcon = (ImageView) menu.getAdapter().getView(2, null, menu).findViewById(R.id.item_iamges);
        assertEquals(R.drawable.editor_ch, shadowOf(editIcon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.all_ch, shadowOf(seeThroughIcon.getDrawable()).getCreatedFromResId());

        // Item 3 starts MenuActivity; a later pause and resume starts nothing, not even the
        // password prompt.
        menu.performItemClick(null, 3, 0);
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Runs the drawer's slide, which Robolectric does not draw frames for. */
    private static void slide(View drawer) {
        // 30 steps of 20 ms give the drawer 600 ms of looper time, with computeScroll() advancing
        // its scroller each step.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void menuAndBackKeys() throws Exception {
        markStarted();
        MainActivity activity = start("");
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // A full menu key press opens the drawer and back closes it. Back then ends the search,
        // restoring both items, then closes the open folder; a last back on the plain screen
        // leaves the activity running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        activity.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        searchView(activity).findViewById(R.id.search_button).performClick();
        search(activity, "wx");
        activity.onBackPressed();
        assertEquals(2, activity.gridAdapter.getCount());

        grid(activity.gridView).performItemClick(null, 1, 0);
        settle();
        activity.onBackPressed();
        settle();
        assertFalse(activity.mainGridView.isEditing());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void patternPasswordIsAskedOnResume() throws Exception {
        markStarted();
        // The stored password encodes pattern 1235 with "BD"; drawing the same digits unlocks.
        String password = new PasswordEncoder().encode("1235", "BD");
        MainActivity activity = start("\"PW\":\"" + password + "\"");
        assertEquals(PassWordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PassWordActivity prompt = Robolectric.buildActivity(PassWordActivity.class).setup().get();
        LocusPassWordView pattern = (LocusPassWordView) prompt.findViewById(R.id.password_main1);
        // A wrong pattern shows the error text and keeps the prompt open; the test waits 1.5 s in
        // real time before drawing the right one, which finishes it.
        drawPattern(pattern, "1478");
        assertEquals("密码错误，请重试", ((TextView) prompt.findViewById(R.id.password_text1)).getText().toString());
        assertFalse(prompt.isFinishing());
        Thread.sleep(1500);
        settle();
        drawPattern(pattern, "1235");
        assertTrue(prompt.isFinishing());

        // After unlocking, resumes prompt again only once setPasswordOnWake(true) is set.
        controller.pause().resume();
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        cloud().getData().setPasswordOnWake(true);
        controller.pause().resume();
        assertEquals(PassWordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blackChangeAndDataUpdateBroadcastsRefreshTheScreen() throws Exception {
        markStarted();
        MainActivity activity = start("");
        // What 1 adds the package to the bar; sent twice it still adds one icon. What 0 removes
        // com.x.note's.
        Intent add = new Intent("bwappdoor.blackchange").putExtra("what", 1).putExtra("pkg", "com.tencent.mm");
        activity.sendBroadcast(add);
        activity.sendBroadcast(add);
        settle();
        assertEquals(2, bar(activity).getChildCount());
        activity.sendBroadcast(new Intent("bwappdoor.blackchange").putExtra("what", 0).putExtra("pkg", "com.x.note"));
        settle();
        assertEquals(1, bar(activity).getChildCount());

        // With the first folder removed from the data directly, the broadcasts with what 3 and
        // what 2 leave the grid showing only the remaining item.
        cloud().getData().getFolders().remove(0);
        activity.sendBroadcast(new Intent("bwappdoor.blackchange").putExtra("what", 3));
        activity.sendBroadcast(new Intent("bwappdoor.blackchange").putExtra("what", 2).putExtra("pkg", "com.x.note"));
        settle();
        assertEquals(1, grid(activity.gridView).getCount());

        ArrayList<Folder> restored = new ArrayList<>();
        restored.add(Folder_of("com.x.calc"));
        restored.add(Folder_of("com.x.note"));
        cloud().getData().setFolders(restored);
        // dataupdate rebuilds the grid from the replaced list; the bar's first icon is the very
        // Drawable instance getAppIcon returns for com.x.note.
        activity.sendBroadcast(new Intent("bwappdoor.dataupdate"));
        settle();
        assertEquals(2, grid(activity.gridView).getCount());
        assertSame(cloud().getAppIcon("com.x.note"), ((ImageView) bar(activity).getChildAt(0)).getDrawable());
    }
}
