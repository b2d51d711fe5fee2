/*
 * Edits Cloud's package groups on screen: the app column shows the groups, tapping one fills the
 * type column with that group's types, long-pressing an entry removes it, and the add buttons open
 * dialogs. selected ties the type column to a single group. Every change goes straight into these
 * lists, and Cloud's data is saved only when the activity pauses.
 */
package com.example.bwappdoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.example.bwappdoor.folder.Folder;
import com.example.bwappdoor.folder.PackageGroup;
import com.example.bwappdoor.gridview.EditListView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Binds file types to black apps for FileOpener: the left column lists the bound apps, the right
 * one the types (upper case, e.g. ".PDF") of the chosen app.
 */
public class StartEdit extends Activity {
    private Cloud cloud = null;
    private EditListView appList = null;
    private EditListView typeList = null;
    /**
     * The list returned by Cloud's data; add and remove act on it directly.
     */
    private ArrayList<PackageGroup> groups = null;
    /**
     * The group whose types the right column shows; it is null while that column is hidden.
     */
    private PackageGroup selected = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cloud = (Cloud) getApplicationContext();
        cloud.initData();
        setContentView(R.layout.startedit);
        appList = (EditListView) findViewById(R.id.startedit_apps);
        typeList = (EditListView) findViewById(R.id.startedit_types);
        // Stays hidden until an app is chosen, because until then there is no group whose types it
        // could show.
        typeList.setVisibility(View.INVISIBLE);
        groups = cloud.getData().getGroups();
        appList.setIconItems(groups, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectGroup(position);
            }
        }, new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Removing a group also clears selected and hides the type column, so no later
                // type edit can reach the removed group.
                groups.remove(position);
                selected = null;
                typeList.setVisibility(View.INVISIBLE);
                appList.refreshSelection(false);
                return true;
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addGroup();
            }
        });
    }

    private void selectGroup(int position) {
        selected = groups.get(position);
        // Marks the row and refreshes the app list, then rebinds the type column each time with
        // the new group's list and listeners.
        appList.setSelectedPosition(position);
        appList.refreshSelection(true);
        typeList.setTypeItems(selected.fileTypes, null, new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Removes by position from the selected group's own list, which is the list the
                // column shows.
                selected.fileTypes.remove(position);
                typeList.refreshSelection(false);
                return true;
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addType();
            }
        });
        typeList.setVisibility(View.VISIBLE);
    }

    /**
     * Offers the black apps that are not bound yet.
     */
    private void addGroup() {
        // Takes every app that already has a group out of the choices, so each app gets at most
        // one group; when findFolder returns null, remove changes nothing.
        final ArrayList<Folder> apps = cloud.getData().flattenFolders();
        for (PackageGroup group : groups) {
            apps.remove(cloud.getData().findFolder(group.packageName));
        }
        // labels[i] and apps.get(i) share an index, so the chosen item's which maps straight back
        // to its app.
        String[] labels = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).getLabel(cloud);
        }
        new AlertDialog.Builder(this)
                .setTitle("选择黑门应用")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PackageGroup group = new PackageGroup();
                        group.packageName = apps.get(which).getPackageName();
                        group.fileTypes = new ArrayList<>();
                        groups.add(group);
                        // The new group is last in the list, so selecting size - 1 shows its still
                        // empty type list at once.
                        selectGroup(groups.size() - 1);
                    }
                })
                .show();
    }

    private void addType() {
        final EditText typeEdit = new EditText(this);
        typeEdit.setHint(".pdf");
        new AlertDialog.Builder(this)
                .setTitle("添加文件类型")
                .setView(typeEdit)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Normalised to upper case, e.g. " .pdf " becomes ".PDF"; the English
                        // locale keeps the mapping independent of the device language. A type
                        // already in the list is added again.
                        String type = typeEdit.getText().toString().trim().toUpperCase(Locale.ENGLISH);
                        // Empty or blank input adds nothing.
                        if (type.length() > 0) {
                            selected.fileTypes.add(type);
                            typeList.refreshSelection(true);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves on every pause; this is the only place where the edits are written.
        cloud.saveData();
    }
}
