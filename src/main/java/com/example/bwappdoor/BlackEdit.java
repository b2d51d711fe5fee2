/*
 * Lets the user move apps between the app list and the black list by swiping. A swipe out of the
 * app list disables the package through root and stores it as a Folder; a swipe out of the black
 * list enables it again. Installed apps are loaded and split into user and system lists on the
 * Cloud worker thread. Adapters and swipe listeners are then bound on the UI thread. Each swipe
 * removes the row at once and posts the root call to the worker, which either updates the stored
 * data or puts the row back. Every change is broadcast, and data is saved when the activity
 * pauses.
 */
package com.example.bwappdoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bwappdoor.folder.Folder;
import com.example.bwappdoor.gridview.SlideCutListView;

import java.util.ArrayList;

public class BlackEdit extends Activity {
    /**
     * Application-wide state, set in onCreate before any other method here uses it.
     */
    private Cloud cloud = null;
    private SlideCutListView blackListView = null;
    private SlideCutListView appListView = null;
    private ArrayList<AppInfo> userApps = null;
    private ArrayList<AppInfo> sysApps = null;
    private ArrayList<Folder> blackList = null;
    /**
     * Points at userApps or sysApps itself, so removing a row through it removes the app from that
     * tab's list.
     */
    private ArrayList<AppInfo> currentList = null;
    private Button userAppButton;
    private Button sysAppButton;
    private View userAppBg;
    private View sysAppBg;
    /**
     * Counts taps on the app list, which only ever lead to a hint toast.
     */
    private int clickCount = 0;
    private RelativeLayout loadingLayout;
    /**
     * Its action is set in onCreate, so broadcastBlackChange must not run before that.
     */
    private Intent changeIntent;

    /**
     * Tags the shared change broadcast with "what" set to 3.
     */
    private void broadcastBlackChange() {
        changeIntent.putExtra("what", 3);
        sendBroadcast(changeIntent);
    }

    /**
     * Only the tab backgrounds change. Any button other than userAppButton is treated as the
     * system tab.
     */
    private void updateTabs(Button b) {
        if (b == userAppButton) {
            sysAppBg.setBackgroundResource(R.drawable.clr_normal);
            userAppBg.setBackgroundResource(R.color.selecter_color);
        } else {
            userAppBg.setBackgroundResource(R.drawable.clr_normal);
            sysAppBg.setBackgroundResource(R.color.selecter_color);
        }
    }

    /**
     * The remove listener has already taken the app out of currentList. Blocking runs on the
     * worker thread. On success the app is added to the stored folders there, and to blackList
     * on the UI thread. On failure it is put back at the swiped position, into sysApps or userApps
     * by its system flag.
     */
    private void addToBlackList(final AppInfo app, final int index) {
        cloud.getLoopThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, so the root call does not block the UI.
                if (RootChecker.disablePackage(app.packageName, BlackEdit.this)) {
                    Folder folder = new Folder();
                    folder.setLabel(app.label);
                    folder.setPackageName(app.packageName);
                    folder.setSystem(app.system);
                    // The stored folders change here on the worker thread, while blackList is
                    // updated afterwards on the UI thread.
                    cloud.getData().getFolders().add(folder);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blackList.add(folder);
                            broadcastBlackChange();
                            ((BaseAdapter) blackListView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                } else {
                    Toast.makeText(BlackEdit.this, "添加失败，请检查root权限", Toast.LENGTH_SHORT).show();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Puts the app back at the position it was swiped from, so the row
                            // reappears in place.
                            if (userApps != null) {
                                (app.system ? sysApps : userApps).add(index, app);
                            }
                            if (appListView != null) {
                                broadcastBlackChange();
                            }
                            ((BaseAdapter) appListView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirrors addToBlackList. On success the package is dropped from the folders and the opened
     * list, and it is appended to sysApps or userApps by its system flag on the UI thread. On
     * failure the folder goes back into blackList at its old index.
     */
    private void removeFromBlackList(final Folder folder, final int index) {
        cloud.getLoopThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (RootChecker.enablePackage(folder.getPackageName(), BlackEdit.this)) {
                    cloud.getData().removeFromFolders(folder.getPackageName());
                    cloud.getData().removeOpened(folder.getPackageName());

                    // Icon and label are read through cloud, the same way the black-list adapter
                    // reads them.
                    AppInfo app = new AppInfo();
                    app.packageName = folder.getPackageName();
                    app.icon = folder.getIcon(cloud);
                    app.label = folder.getLabel(cloud);
                    app.system = folder.isSystem();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The app is appended to the end of its list, not to its earlier
                            // position.
                            if (folder.isSystem()) {
                                sysApps.add(app);
                            } else {
                                userApps.add(app);
                            }
                            broadcastBlackChange();
                            ((BaseAdapter) appListView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                } else {
                    Toast.makeText(BlackEdit.this, "删除失败，请检查root权限", Toast.LENGTH_SHORT).show();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (blackList != null) {
                                // Restores the folder at the row it was swiped from.
                                blackList.add(index, folder);
                            }
                            if (blackListView != null) {
                                broadcastBlackChange();
                            }
                            ((BaseAdapter) blackListView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blackedit);
        cloud = (Cloud) getApplicationContext();
        // Loads the stored folders once. Later calls return without reloading unless needInit was
        // called.
        cloud.initData();
        CommonUtils.setViewHeightToStatusBar(this, R.id.bar_edit);

        appListView = (SlideCutListView) findViewById(R.id.app_list);
        // The two lists get different slide direction limits, 2 here and 1 for the black list. The
        // values are passed to SlideCutListView as they are.
        appListView.setSlideDirectionLimit(2);
        blackListView = (SlideCutListView) findViewById(R.id.black_app);
        changeIntent = new Intent();
        changeIntent.setAction("bwappdoor.blackchange");
        userAppBg = findViewById(R.id.user_app_bg);
        sysAppBg = findViewById(R.id.sys_app_bg);
        blackListView.setSlideDirectionLimit(1);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_rl);
        // The loading layer stays visible until the worker has loaded the apps and the UI thread
        // has bound both adapters.
        loadingLayout.setVisibility(View.VISIBLE);
        userAppButton = ((Button) findViewById(R.id.user_app));
        userAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!userAppButton.isSelected()) {
                    updateTabs(userAppButton);
                }
                // Switching tabs only swaps which list the adapter reads. notifyDataSetChanged
                // then redraws the rows from the new list.
                currentList = userApps;
                ((BaseAdapter) appListView.getAdapter()).notifyDataSetChanged();
            }
        });
        sysAppButton = ((Button) findViewById(R.id.sys_app));
        sysAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The system tab is selected only after the user confirms the warning dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(BlackEdit.this);
                builder.setTitle("警告");
                builder.setMessage("更改系统程序十分危险，如不清楚后果及解决办法请勿擅自操作，操作系统程序造成的后果由用户自行承担");
                builder.setPositiveButton("我同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!sysAppButton.isSelected()) {
                            updateTabs(sysAppButton);
                        }
                        currentList = sysApps;
                        ((BaseAdapter) appListView.getAdapter()).notifyDataSetChanged();
                    }
                });
                // Declining closes the dialog and keeps the current tab. With setCancelable(false)
                // below, the user must press one of the two buttons.
                builder.setNegativeButton("我拒绝", null);
                builder.setCancelable(false);
                builder.create().show();
            }
        });

        // load installed apps on the worker thread, skipping those already black-listed
        cloud.getLoopThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Everything before runOnUiThread runs on the worker thread, so the lists are
                // filled before any adapter reads them.
                ArrayList<AppInfo> app = CommonUtils.getInstalledApps(cloud);
                userApps = new ArrayList<AppInfo>();
                sysApps = new ArrayList<AppInfo>();
                blackList = cloud.getData().flattenFolders();

                // Each installed app is checked against every black-listed package name. For apps
                // [a, b, c] and black list [b], a and c go to sysApps or userApps by their system
                // flag, and b is skipped.
                for (int i = 0; i < app.size(); i++) {
                    boolean isAdd = true;
                    for (int j = 0; j < blackList.size(); j++) {
                        if (blackList.get(j).getPackageName().equals(app.get(i).packageName)) {
                            isAdd = false;
                            break;
                        }
                    }

                    if (isAdd) {
                        if (app.get(i).system) {
                            sysApps.add(app.get(i));
                        } else {
                            userApps.add(app.get(i));
                        }
                    }
                }

                // The user tab is shown first, matching the updateTabs(userAppButton) call once
                // the adapters are bound.
                currentList = userApps;

                appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        clickCount++;

                        // Because the test uses clickCount + 1, the hint appears on the 4th, 9th,
                        // 14th tap and so on.
                        if ((clickCount + 1) % 5 == 0) {
                            Toast.makeText(BlackEdit.this, "别按了，滑动的", Toast.LENGTH_SHORT).show();
                        }
                    }

                });

                // Adapters, remove listeners and the loading layer are all set up on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // bind adapters
                        appListView.setAdapter(new BaseAdapter() {
                            @Override
                            public long getItemId(int position) {
                                // Rows are identified by position only. Item ids and item objects
                                // are not used here.
                                return 0;
                            }

                            @Override
                            public Object getItem(int position) {
                                return null;
                            }

                            @Override
                            public int getCount() {
                                // Reads currentList on every call, so the rows follow whichever
                                // list it pointed to at the last notifyDataSetChanged.
                                return currentList.size();
                            }

                            @Override
                            public View getView(int position, View v, ViewGroup parent) {
                                // A recycled row view is reused, and only its icon and label are
                                // replaced.
                                if (v == null)
                                    v = LayoutInflater.from(BlackEdit.this).inflate(
                                            R.layout.black_edit_item, null);

                                ImageView icon = (ImageView) v.findViewById(R.id.item_icon);
                                TextView label = (TextView) v.findViewById(R.id.item_label);
                                icon.setImageDrawable(currentList.get(position).icon);
                                label.setText(currentList.get(position).label);

                                return v;
                            }
                        });

                        // app removed
                        appListView.setRemoveListener(new SlideCutListView.RemoveListener() {
                            @Override
                            public void onRemove(SlideCutListView.RemoveDirection direction, int position) {
                                // The app and its position are read before removal, so a failed
                                // root call can put it back at the same index.
                                addToBlackList(currentList.get(position), position);
                                currentList.remove(position);
                                ((BaseAdapter) appListView.getAdapter()).notifyDataSetChanged();
                            }
                        });

                        // bind black list adapter
                        blackListView.setAdapter(new BaseAdapter() {
                            @Override
                            public long getItemId(int position) {
                                return 0;
                            }

                            @Override
                            public Object getItem(int position) {
                                return null;
                            }

                            @Override
                            public int getCount() {
                                return blackList.size();
                            }

                            @Override
                            public View getView(int position, View v, ViewGroup parent) {
                                if (v == null)
                                    v = LayoutInflater.from(BlackEdit.this).inflate(
                                            R.layout.black_edit_item, null);

                                ImageView icon = (ImageView) v.findViewById(R.id.item_icon);
                                TextView label = (TextView) v.findViewById(R.id.item_label);
                                // Icon and label are fetched from the Folder through cloud each
                                // time the row is drawn.
                                icon.setImageDrawable(blackList.get(position).getIcon(cloud));
                                label.setText(blackList.get(position).getLabel(cloud));

                                return v;
                            }

                        });

                        // app removed
                        blackListView.setRemoveListener(new SlideCutListView.RemoveListener() {
                            @Override
                            public void onRemove(SlideCutListView.RemoveDirection direction, int position) {
                                // The folder is read before removal, so removeFromBlackList can
                                // restore it at this position if enabling fails.
                                removeFromBlackList(blackList.get(position), position);
                                blackList.remove(position);
                                ((BaseAdapter) blackListView.getAdapter()).notifyDataSetChanged();

                            }
                        });

                        loadingLayout.setVisibility(View.GONE);
                        // Marks the user tab, which currentList already points to.
                        updateTabs(userAppButton);
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The save is posted to the worker thread, so it runs after any root calls already queued
        // there.
        cloud.saveData();
    }

}
