/*
 * Checks the rules that the screens rely on. FolderStore is rebuilt from JSON, round-tripped,
 * given defaults for missing keys and made to clamp bad values. Folder.matches is searched by
 * label, by pinyin and by initials, with Pinyin supplying the letters. RootChecker runs shell
 * commands and reports their output lines, and it fails when a command fails or root is refused.
 * BackupHelper is called with no backup files present. Each test starts from the base class's
 * fresh app state, so results never carry over between tests.
 */
package com.example.bwappdoor;

import static org.junit.Assert.*;

import com.example.bwappdoor.backup.BackupHelper;
import com.example.bwappdoor.folder.Folder;
import com.example.bwappdoor.folder.FolderStore;
import com.pelvivex.Pinyin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rules the app rests on: stored data, search, the root shell and backups. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {

    @Test
    public void folderStoreSurvivesAJsonRoundTrip() throws Exception {
        // The shared config template gets every "A" setting filled in, so that all of them can be
        // checked after the round trip.
        FolderStore store = new FolderStore(new JSONObject(MainScreenTest.CONFIG_JSON.replace("SETTINGS",
                "\"BIS\":80,\"BIC\":5,\"BES\":2,\"BP\":0,\"DM\":true,\"TM\":true,\"CWL\":true,\"CWLT\":9,\"PW\":\"p\",\"PWET\":true")));
        store.getFolders().get(0).setLocked(true);
        // The store is serialised and parsed again, and the two outputs must be identical, so
        // toJson and the JSON constructor have to stay exact inverses.
        FolderStore again = new FolderStore(new JSONObject(store.toJson().toString()));
        assertEquals(store.toJson().toString(), again.toJson().toString());
        assertEquals("工具", again.getFolders().get(1).getLabel(null));
        assertEquals("com.x.note", again.getFolders().get(1).getApps().get(1).getPackageName());
        // Opened entries are the same objects as the apps in the folder tree, not copies, so a
        // change made through one list shows in the other.
        assertSame(again.getFolders().get(1).getApps().get(1), again.getOpenedFolders().get(0));
        assertTrue(again.getFolders().get(0).isLocked());
        assertEquals("80 5 2 0 9", again.getIconSize() + " " + again.getColumns() + " " + again.getBlackEnableSize() + " "
                + again.getBlackPadding() + " " + again.getCleanLeftTime());
        assertTrue(again.isEditMode() && again.isTransparentMode() && again.isCleanWhenLock() && again.isPasswordOnWake());
        assertEquals("p", again.getPassword());
    }

    @Test
    public void folderStoreFallsBackForMissingParts() throws Exception {
        // This config has "BEL" where the other configs have "EL", and its "A" object is empty.
        FolderStore store = new FolderStore(new JSONObject(
                "{\"BL\":[{\"PN\":\"com.a\"}],\"BEL\":[{\"PN\":\"com.b\"}],\"A\":{},\"B\":[{\"L\":[\".PDF\"]}]}"));
        // With no "EL" key, the opened list here is read from "BEL".
        assertEquals("com.b", store.getOpenedFolders().get(0).getPackageName());
        assertEquals(0, store.getGroups().size());
        // With an empty "A" object, the five numbers fall back to 100, 4, 0, 15 and 5.
        assertEquals("100 4 0 15 5", store.getIconSize() + " " + store.getColumns() + " " + store.getBlackEnableSize() + " "
                + store.getBlackPadding() + " " + store.getCleanLeftTime());
        assertNull(store.getPassword());
        // Values out of range are not stored as given: an icon size of 0 becomes 75, and -1
        // columns becomes 4.
        store.setIconSize(0);
        store.setColumns(-1);
        assertEquals(75, store.getIconSize());
        assertEquals(4, store.getColumns());
        assertEquals(0, new FolderStore(new JSONObject("{\"BL\":[],\"EL\":[],\"A\":{}}")).getGroups().size());
        // an entry with neither a group nor a package, and an opened app no longer in the tree
        store = new FolderStore(new JSONObject("{\"BL\":[{\"PN\":\"com.a\"},{}],\"EL\":[\"com.gone\",\"com.a\"],\"A\":{}}"));
        // The empty {} entry in "BL" has neither a group nor a package, so it is dropped and one
        // folder remains.
        assertEquals(1, store.getFolders().size());
        // "com.gone" has no app in the tree, so it is left out of the opened list on save.
        assertEquals("[\"com.a\"]", store.toJson().getJSONArray("EL").toString());
    }

    @Test
    public void openedAppsAreFoundByPackageOrItsPrefix() throws Exception {
        FolderStore store = new FolderStore(new JSONObject("{\"BL\":[{\"PN\":\"com.a\"}],\"EL\":[\"com.a\"],\"A\":{}}"));
        assertEquals("com.a", store.findOpened("com.a").getPackageName());
        // A name that begins with an opened package plus a dot, such as "com.a.b.c", finds
        // "com.a". "org.a" only shares the last part and finds nothing.
        assertEquals("com.a", store.findOpened("com.a.b.c").getPackageName());
        assertNull(store.findOpened("org.a"));
        store.removeOpened("com.a");
        assertNull(store.findOpened("com.a"));
    }

    /**
     * The label is placed in a bare Folder so that only the label and pinyin matching is
     * exercised.
     */
    private static boolean matches(String label, String query) {
        Folder folder = new Folder();
        folder.setLabel(label);
        return folder.matches(cloud(), query);
    }

    @Test
    public void searchMatchesLabelPinyinAndInitials() {
        // "qqyl" is the Latin part followed by the first letter of each hanzi's pinyin, so it
        // matches "QQ音乐".
        assertTrue(matches("QQ音乐", "qqyl"));
        assertTrue(matches("QQ音乐", "qqyinle"));
        assertTrue(matches("QQ音乐", "QQ音"));
        // Full pinyin and initials can be mixed in one query: "wei" + "xin" shortened to "x" + "d"
        // + "s".
        assertTrue(matches("微信读书", "weixds"));
        assertTrue(matches("微信读书", "dushu"));
        // "wxb" fails because "b" is not the initial of the third hanzi.
        assertFalse(matches("微信读书", "wxb"));
        // An empty query matches nothing, not everything.
        assertFalse(matches("微信", ""));
    }

    @Test
    public void pinyinTableCoversEveryBlock() {
        // Both ends of the table's main range are checked, together with a character that sits
        // outside it.
        assertEquals("YI", Pinyin.toPinyin('一'));
        assertEquals("WANG", Pinyin.toPinyin('王'));
        assertEquals("WEI", Pinyin.toPinyin('魏'));
        assertEquals("YUE", Pinyin.toPinyin('\u9fa5'));
        assertEquals("LV", Pinyin.toPinyin('绿'));
        assertEquals("LING", Pinyin.toPinyin('\u3007'));
        assertEquals("a", Pinyin.toPinyin('a'));
        // The code points just outside the range are not treated as hanzi.
        assertFalse(Pinyin.isHanzi('\u4dff'));
        assertFalse(Pinyin.isHanzi('\u9fa6'));
    }

    @Test
    public void rootShellReportsOutputAndFailures() throws Exception {
        final ArrayList<String> lines = new ArrayList<>();
        RootChecker.OnShellOutputListener collect = new RootChecker.OnShellOutputListener() {
            @Override
            public void onOutput(String line) {
                lines.add(line);
            }
        };
        // The call returns true when the command succeeds, and the listener receives each output
        // line in order.
        assertTrue(RootChecker.execute("echo one; echo two", cloud(), collect));
        assertEquals("[one, two]", lines.toString());
        // "pm disable" with no package fails, so the call returns false and no listener is needed.
        assertFalse(RootChecker.execute("pm disable", cloud(), null));
        assertTrue(RootChecker.disablePackage("com.a", cloud()));
        assertTrue(frozen("com.a"));
        // A non-zero exit status gives false even though the shell itself ran.
        assertFalse(RootChecker.execute("exit 3", cloud(), null));
        assertTrue(RootChecker.enablePackage("com.a", cloud()));
        assertFalse(frozen("com.a"));
    }

    @Test
    public void rootShellFailsWhenRootIsRefused() throws Exception {
        // When root is refused, disablePackage returns false and the package state stays
        // unchanged.
        denyRoot();
        assertFalse(RootChecker.disablePackage("com.a", cloud()));
        assertFalse(frozen("com.a"));
    }

    @Test
    public void backupHelperWithoutFiles() {
        // Each call returns its own message when there is nothing on disk. loadConfig still
        // returns an empty store rather than null.
        assertEquals("没有数据可备份", BackupHelper.backupData());
        BackupHelper.BackupResult restored = BackupHelper.restoreBackup(cloud());
        assertFalse(restored.success);
        assertEquals("没有数据可恢复", restored.message);
        assertEquals("没有找到旧版数据", BackupHelper.importFromOldDb(cloud()).message);
        assertEquals(0, BackupHelper.loadConfig().getFolders().size());
    }
}
