/*
 * Serves as the target activity of pinned shortcuts: it loads the data, acts on the intent's
 * extras and finishes within the same onCreate. Closing black doors is a broadcast to the mission
 * receiver. Opening an app first tries to launch it, unfreezes it through RootChecker only when
 * that fails, then adds its folder to the opened list, saves and broadcasts the change.
 */
package com.example.bwappdoor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.example.bwappdoor.folder.Folder;

/**
 * Opened by the home-screen shortcuts, without a screen of its own: "action" closes all black
 * doors, "pkg" unfreezes and launches that app and puts it in the opened bar.
 */
public class ShortCut extends Activity {

    /**
     * MissionRunningReceiver freezes every opened black app that is not locked.
     */
    public static void closeAllBlack(Context context, Cloud cloud, boolean onekeyclear) {
        // what 0 selects the close-all mission, and the onekeyclear flag is passed along for the
        // receiver to act on.
        Intent intent = new Intent("bwappdoor.mission");
        intent.putExtra("what", 0);
        intent.putExtra("onekeyclear", onekeyclear);
        context.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cloud cloud = (Cloud) getApplicationContext();
        cloud.initData();
        String action = getIntent().getStringExtra("action");
        String pkg = getIntent().getStringExtra("pkg");
        // When both extras are present, action is used and pkg is ignored.
        if (action != null) {
            // Any action other than "onekeyclear", such as "closeallblack", closes without the
            // flag.
            closeAllBlack(this, cloud, "onekeyclear".equals(action));
        } else if (pkg != null) {
            openApp(cloud, pkg);
        }
        // Finishes even when neither extra was present, so no empty screen stays behind.
        finish();
    }

    private void openApp(Cloud cloud, String pkg) {
        // As MainActivity.launchItem: only an app without a launch entry is unfrozen first.
        if (!MainActivity.launchApp(cloud, pkg, true, false)) {
            if (!RootChecker.enablePackage(pkg, cloud)) {
                Toast.makeText(cloud, "请检查root权限", Toast.LENGTH_SHORT).show();
                return;
            }
            // The second launch, after unfreezing, is not checked.
            MainActivity.launchApp(cloud, pkg, true, true);
        }
        Folder folder = cloud.getData().findFolder(pkg);
        // Adds only a black app that is not already open, so tapping the same shortcut again adds
        // no duplicate and sends no second broadcast.
        if (folder != null && cloud.getData().findOpened(pkg) == null) {
            cloud.getData().getOpenedFolders().add(folder);
            cloud.saveData();
            Intent intent = new Intent("bwappdoor.blackchange");
            // what 1 together with pkg tells the listeners which app was opened.
            intent.putExtra("what", 1);
            intent.putExtra("pkg", pkg);
            sendBroadcast(intent);
        }
    }
}
