/*
 * Holds the launcher's whole saved state and converts it to and from one JSON object with short
 * keys. That state is a top-level list of app entries and groups, the opened apps, per-app
 * file-type bindings, and display and lock settings. Loading reads BL first, because the opened
 * list under EL holds only package names that are resolved back into entries from that tree. The
 * stored Folder objects are shared rather than copied, so changes such as a lock flag appear in
 * both lists. Missing setting keys keep their field defaults, and several getters substitute
 * defaults for non-positive values.
 */
package com.example.bwappdoor.folder;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *匣子集合
 */
public class FolderStore {

    /**
     * Top level mixes single apps and groups, and groups may nest further groups.
     */
    private ArrayList<Folder> folders = null; // 分页(分组)
    /**
     * Entries here are looked up in folders, so they are normally the same objects.
     */
    private ArrayList<Folder> openedFolders = null;// 已解冻的应用
    private ArrayList<PackageGroup> groups = null; // 文件类型绑定
    private boolean editMode = false; // 编辑模式
    private String password = null; // 密码锁
    private boolean passwordOnWake = false; // 密码锁激活屏幕
    private int iconSize = 0; //图标大小
    private int columns = 0;
    private int blackEnableSize = 0;
    /**
     * A value of -1 means unset; getBlackPadding turns any negative value into 15.
     */
    private int blackPadding = -1;
    private boolean transparentMode = false;
    private boolean cleanWhenLock = false;
    /**
     * Kept when the CWLT key is absent on load.
     */
    private int cleanLeftTime = 5;

    public FolderStore() {
        folders = new ArrayList<>();
        openedFolders = new ArrayList<>();
        groups = new ArrayList<>();
    }

    //传入json数据，构造
    public FolderStore(JSONObject jsonObject) {
        try {
            folders = readFolders(jsonObject .getJSONArray("BL"));
            try {
                // Must follow the folders read, since each name is resolved through findFolder
                // against the tree just loaded.
                openedFolders = readFolderRefs(jsonObject .getJSONArray("EL"));
            } catch (JSONException jsonException) {

                // If EL is absent, the older BEL form, which stores full entries, is read instead.
                // Those entries are new objects, not the ones in folders.
                openedFolders = readFolders(jsonObject .getJSONArray("BEL"));
            }
            readSettings(jsonObject .getJSONObject("A"));
            try {
                readGroups(jsonObject .getJSONArray("B"));
            } catch (JSONException jsonException) {
                // An absent B key still leaves groups as an empty list rather than null.
                readGroups(new JSONArray());
            }
        } catch (JSONException jsonException) {
            Log.e("JSON_READ_MAIN", android.util.Log.getStackTraceString(jsonException));
        }
    }

    /**
     * Searches depth first: leaves are compared by package name, and groups are searched
     * recursively. The first match in list order is returned. Leaves must have a package name, or
     * equals() fails on null.
     */
    private Folder findFolderIn(String path, List<Folder> list) {
        for (Folder folder : list) {
            if (folder.getApps() == null) {
                if (folder.getPackageName().equals(path)) {
                    return folder;
                }
            } else {
                Folder result = findFolderIn(path, folder.getApps());
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private void readGroups(JSONArray jsonArray) {
        groups = new ArrayList<>();
        // Each group needs both PN and an L array. If either is missing, that group alone is
        // dropped and later ones are still read.
        for (int i = 0 ; i < jsonArray.length() ; i++) {
            PackageGroup group = new PackageGroup();
            try {
                JSONObject jsonGroup = jsonArray.getJSONObject(i);
                group.packageName = jsonGroup.getString("PN");
                JSONArray jsonAssignments = jsonGroup.getJSONArray("L");
                group.fileTypes = new ArrayList<>();
                for (int j = 0 ; j < jsonAssignments.length() ; j++) {
                    group.fileTypes.add(jsonAssignments.getString(j));
                }
                groups.add(group);
            } catch (JSONException jsonException) {
                // malformed group, skip
            }
        }
    }

    /**
     * Reads each key in its own try block, so one absent or mistyped value leaves only that field
     * at its current value.
     */
    private void readSettings(JSONObject jsonSettings) {
        try {
            columns = jsonSettings.getInt("BIC");
        } catch (JSONException jsonException) {
            // field does not exist
        }
        try {
            passwordOnWake = jsonSettings.getBoolean("PWET");
        } catch (JSONException jsonException) {
            // field does not exist
        }
        try {
            iconSize = jsonSettings.getInt("BIS");
        } catch (JSONException jsonException) {
            // field does not exist
        }
        try {
            editMode = jsonSettings.getBoolean("DM");
        } catch (JSONException jsonException) {
            // field does not exist
        }
        try {
            password = jsonSettings.getString("PW");
        } catch (JSONException jsonException) {
            // field does not exist
        }
        try {
            blackEnableSize = jsonSettings.getInt("BES");
        } catch (JSONException jsonException) {
            // field does not exist
        }
        try {
            blackPadding = jsonSettings.getInt("BP");
        } catch (JSONException jsonException) {
            // field does not exist
        }
        try {
            transparentMode = jsonSettings.getBoolean("TM");
        } catch (JSONException jsonException) {
            // field does not exist
        }
        try {
            cleanWhenLock = jsonSettings.getBoolean("CWL");
        } catch (JSONException jsonException) {
            // field does not exist
        }
        try {
            cleanLeftTime = jsonSettings.getInt("CWLT");
        } catch (JSONException jsonException) {
            // field does not exist
        }
    }

    //读取所有文件夹，并以此存入
    private ArrayList<Folder> readFolders(JSONArray jsonArray) {
        // Only an entry with both a C array and an FN string becomes a group. Any other entry
        // falls through to the catch and is treated as a single app.
        if (jsonArray == null) {
            return null;
        }
        ArrayList<Folder> fds = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Folder folder = new Folder();
                try {
                    // Recurses into child entries, so groups can nest to any depth.
                    folder.setApps(readFolders(jsonObject .getJSONArray("C")));
                    folder.setLabel(jsonObject .getString("FN"));
                } catch (JSONException jsonException) {

                    // Clears apps, because C may already have been read before FN failed.
                    folder.setApps((ArrayList<Folder>)null);
                    // An entry without PN either is left out, and the rest of the list is kept.
                    if (!jsonObject.has("PN")) {
                        continue;
                    }
                    folder.setPackageName(jsonObject .getString("PN"));
                    try {
                        // The lock flag is optional and stays false when absent.
                        folder.setLocked(jsonObject .getBoolean("L"));
                    } catch (JSONException jsonException1) {

                        // no field
                    }
                }
                fds.add(folder);
            }
        } catch (JSONException jsonException) {

            // A list element that is not an object discards the whole list, so the caller receives
            // null.
            Log.e("JSON_READ_LIST", android.util.Log.getStackTraceString(jsonException));
            return null;
        }
        return fds;
    }

    /**
     * Removes only the first leaf matching the package name, searching depth first. The true
     * result stops all enclosing loops. A group that becomes empty is left in place.
     */
    private boolean removePackage(String packageName, List<Folder> folders) {

        //移除apps
        for (int i = 0; i < folders.size(); ++i) {
            if (folders.get(i).getApps() != null) {
                if (removePackage(packageName, folders.get(i).getApps())) {
                    return true;
                }
            } else {
                if (folders.get(i).getPackageName().equals(packageName)) {
                    folders.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A name that is no longer in folders is left out.
     */
    private ArrayList<Folder> readFolderRefs(JSONArray jsonArray) {

        ArrayList<Folder> fds = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                // Non-string elements throw and are skipped, so one bad name does not drop the
                // rest.
                Folder folder = findFolder(jsonArray.getString(i));
                if (folder != null) {
                    fds.add(folder);
                }
            } catch (JSONException jsonException) {

            }
        }
        return fds;
    }

    /**
     * Opened entries keep only their package name and are looked up in folders again on load.
     */
    private JSONArray toNameArray(ArrayList<Folder> folders) {

        //转成string，返回所有fd的名字
        if (folders == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (Folder folder : folders) {
            array.put(folder.getPackageName());
        }
        return array;
    }

    /**
     * Writes groups by label under FN and apps by package name under PN, which readFolders uses to
     * tell them apart. Leaves have null children, so no C key is written for them.
     */
    private JSONArray toJson(ArrayList<Folder> folders) {
        if (folders == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        try {
            for (Folder folder : folders) {
                JSONObject jsonObject = new JSONObject();
                if (folder.getPackageName() == null) {
                    // Groups carry a label set from JSON or a setter, so the cached label is
                    // returned without using the context.
                    jsonObject.put("FN", folder.getLabel(null));
                } else {
                    jsonObject.put("PN", folder.getPackageName());
                }
                jsonObject.put("C", toJson(folder.getApps()));
                // Written for every entry, but only read back for single apps.
                jsonObject.put("L", folder.isLocked());
                array.put(jsonObject);
            }
        } catch (JSONException jsonException) {
            return null;
        }
        return array;
    }

    private JSONArray groupsToJson() {
        JSONArray jsonGroups = new JSONArray();
        for (int i = 0; i < groups.size(); ++i) {
            JSONObject jsonGroup = new JSONObject();
            // A group that fails to serialize is skipped, and the others are still written.
            try {
                jsonGroup.put("PN", groups.get(i).packageName);
                ArrayList<String> fileTypes = groups.get(i).fileTypes;
                JSONArray jsonAssignments = new JSONArray();
                for (int j = 0 ; j < fileTypes.size() ; j++) {
                    jsonAssignments.put(fileTypes.get(j));
                }
                jsonGroup.put("L", jsonAssignments);
                jsonGroups.put(jsonGroup);
            } catch (JSONException jsonException) {

            }
        }
        return jsonGroups;
    }

    private JSONObject settingsToJson() {
        JSONObject jsonSettings = new JSONObject();
        try {
            jsonSettings.put("BIC", columns);
            jsonSettings.put("PWET", passwordOnWake);
            // A null password writes no PW key, so the next load leaves password null.
            jsonSettings.put("PW", password);
            jsonSettings.put("BIS", iconSize);
            jsonSettings.put("DM", editMode);
            jsonSettings.put("BES", blackEnableSize);
            jsonSettings.put("BP", blackPadding);
            jsonSettings.put("TM", transparentMode);
            jsonSettings.put("CWL", cleanWhenLock);
            jsonSettings.put("CWLT", cleanLeftTime);
        } catch (JSONException jsonException) {
        }
        return jsonSettings;
    }

    public ArrayList<Folder> getFolders() {
        return folders;
    }

    public void setIconSize(int size) {
        // Non-positive sizes are stored as 75, while getIconSize falls back to 100 only for values
        // that were never set or were loaded as non-positive.
        iconSize = size>0?size:75;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFolders(ArrayList<Folder> folders) {
        this.folders = folders;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public Folder findFolder(String path) {

        //返回id对应的文件夹
        return findFolderIn(path, folders);
    }

    public ArrayList<Folder> getOpenedFolders() {
        return openedFolders;
    }

    public void setColumns(int columns) {
        // Non-positive values become 4, the same default that getColumns applies.
        this.columns = columns>0?columns:4;
    }

    public void setOpenedFolders(ArrayList<Folder> openedFolders) {
        this.openedFolders = openedFolders;
    }

    public void setPasswordOnWake(boolean passwordOnWake) {
        this.passwordOnWake = passwordOnWake;
    }

    public ArrayList<PackageGroup> getGroups() {
        return groups;
    }

    public void setBlackEnableSize(int blackEnableSize) {
        this.blackEnableSize = blackEnableSize;
    }

    public void removeFromFolders(String packageName) {
        removePackage(packageName, folders);
    }

    public JSONObject toJson() {
        JSONObject jsonSettings = new JSONObject();
        try {
            jsonSettings.put("BL", toJson(folders));
            // Opened entries are saved by name only, which is the form the loading constructor
            // tries first.
            jsonSettings.put("EL", toNameArray(openedFolders));
            jsonSettings.put("A", settingsToJson());
            jsonSettings.put("B", groupsToJson());
        } catch (JSONException jsonException) {

        }
        return jsonSettings;
    }

    public void setTransparentMode(boolean transparentMode) {
        this.transparentMode = transparentMode;
    }

    public void setBlackPadding(int blackPadding) {
        this.blackPadding = blackPadding;
    }

    public void removeOpened(String packageName) {

        //比较包名然后移除出去
        for (int i = 0; i < openedFolders.size(); ++i) {
            // Only the first matching entry is removed.
            if (openedFolders.get(i).getPackageName().equals(packageName)) {
                openedFolders.remove(i);
                break;
            }
        }
    }

    public void setCleanWhenLock(boolean cleanWhenLock) {
        this.cleanWhenLock = cleanWhenLock;
    }

    //比较getPackageName，返回指定文件夹
    public Folder findOpened(String path) {
        for (int i = 0; i < openedFolders.size(); ++i) {
            if (openedFolders.get(i).getPackageName().equals(path)) {
                return openedFolders.get(i);
            }
        }
        int lastDotPos = path.lastIndexOf('.');
        if (lastDotPos < 0) {
            return null;
        }
        return findOpened(path.substring(0, lastDotPos));
    }

    public void setCleanLeftTime(int cleanLeftTime) {
        this.cleanLeftTime = cleanLeftTime;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public String getPassword() {
        return password;
    }

    public boolean isPasswordOnWake() {
        return passwordOnWake;
    }

    public int getIconSize() { return iconSize>0?iconSize:100; }

    public int getColumns() { return columns>0?columns:4; }

    public int getBlackEnableSize() { return blackEnableSize; }

    public int getBlackPadding() { return blackPadding>=0?blackPadding:15; }

    public boolean isTransparentMode() { return transparentMode; }

    public boolean isCleanWhenLock() { return cleanWhenLock; }

    public int getCleanLeftTime() { return cleanLeftTime; }

    //返回所有apps
    public ArrayList<Folder> flattenFolders() {
        // Flattens only one level: children of top-level groups are added as they are, so a nested
        // group appears as a group entry.
        ArrayList<Folder> flattenedFolder = new ArrayList<>();
        for (int i = 0; i < folders.size(); ++i) {
            if (folders.get(i).getApps() == null) {
                flattenedFolder.add(folders.get(i));
            } else {
                flattenedFolder.addAll(folders.get(i).getApps());
            }
        }
        return flattenedFolder;
    }
}
