/*
 * Keeps Cloud's folder and opened-package data in step with package changes and closes opened
 * packages. System package broadcasts are first rewritten into the same what/pkg extras that the
 * app's own intents carry. Then what=2 removes a package that left the device, what=1 disables an
 * updated package again if it is not open, and what=0 disables opened, unlocked packages from a
 * given list or from all folders. Each change is saved through cloud.saveData and announced with a
 * bwappdoor.blackchange broadcast.
 */
package com.example.bwappdoor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.example.bwappdoor.folder.Folder;

import java.util.ArrayList;
import java.util.List;

public class MissionRunningReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Android's own broadcasts: an updated app is what=1, an app that left the device what=2
        String action = intent.getAction();
        // && binds tighter than ||, so the test means REPLACED, or REMOVED without
        // EXTRA_REPLACING; the removal half of an update carries EXTRA_REPLACING true, so it is
        // skipped and only the REPLACED broadcast is handled.
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // The package name is the scheme-specific part of the package: data Uri, so
            // package:a.b gives a.b; the extras go on a copy of the incoming intent.
            intent = new Intent(intent).putExtra("what", Intent.ACTION_PACKAGE_REPLACED.equals(action) ? 1 : 2)
                    .putExtra("pkg", intent.getData().getSchemeSpecificPart());
        }
        // An intent with no what extra gets -1, which matches no branch, so it does nothing beyond
        // initData.
        int what = intent.getIntExtra("what", -1);
        Cloud cloud = (Cloud) context.getApplicationContext();
        cloud.initData();
        if (what == 2) {
            String pkg = intent.getStringExtra("pkg");
            // Only a package found in a folder is handled; any other removed package causes no
            // save, broadcast or toast.
            Folder folder = cloud.getData().findFolder(pkg);
            if (folder != null) {
                cloud.getData().removeFromFolders(pkg);
                cloud.getData().removeOpened(pkg);
                cloud.saveData();
                Intent sentIntent = new Intent("bwappdoor.blackchange");
                sentIntent.putExtra("what", 0);
                sentIntent.putExtra("pkg", pkg);
                context.sendBroadcast(sentIntent);
                // a copy, so that the first broadcast still carries what=0 while it is delivered
                sentIntent = new Intent(sentIntent).putExtra("what", 2);
                context.sendBroadcast(sentIntent);
                Toast.makeText(cloud, folder.getLabel(cloud) + "  " + "已自动从黑门移除", Toast.LENGTH_SHORT).show();
            }
        } else if (what == 1) {
            String pkg = intent.getStringExtra("pkg");
            Folder folder = cloud.getData().findFolder(pkg);
            if (folder != null) {
                Folder openedFolder = cloud.getData().findOpened(folder.getPackageName());
                // An updated package that is not in the opened list is disabled again through
                // RootChecker, while an opened one is left as it is; the what=2 broadcast is sent
                // in both cases.
                if (openedFolder == null) {
                    if (!RootChecker.disablePackage(folder.getPackageName(), context)) {
                        Toast.makeText(cloud, "黑白门:请检查root权限", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(cloud, folder.getLabel(cloud) + "  " + "更新后已被加固冻结", Toast.LENGTH_LONG).show();
                    }
                }
                Intent sentIntent = new Intent("bwappdoor.blackchange");
                sentIntent.putExtra("what", 2);
                context.sendBroadcast(sentIntent);
            }
        } else if (what == 0) {
            ArrayList<String> pkgs = (ArrayList<String>) intent.getStringArrayListExtra("pkg");
            // A missing pkg list means every package in all folders, flattened. Packages that are
            // not opened, or that are locked, are skipped below.
            if (pkgs == null) {
                pkgs = new ArrayList<>();
                List<Folder> black = cloud.getData().flattenFolders();
                for (Folder f : black) {
                    pkgs.add(f.getPackageName());
                }
            }
            List<String> names = new ArrayList<>();
            for (String pkg : pkgs) {
                Folder folder = cloud.getData().findOpened(pkg);
                if (folder == null || folder.isLocked()) {
                    continue;
                }
                // Each successful disable is removed from the opened list, saved and broadcast on
                // its own, so listeners learn of each package as it closes; a failed disable is
                // skipped without a message.
                if (RootChecker.disablePackage(folder.getPackageName(), context)) {
                    names.add(folder.getLabel(cloud));
                    cloud.getData().removeOpened(folder.getPackageName());
                    cloud.saveData();
                    Intent sentIntent = new Intent("bwappdoor.blackchange");
                    sentIntent.putExtra("what", 0);
                    sentIntent.putExtra("pkg", folder.getPackageName());
                    context.sendBroadcast(sentIntent);
                }
            }
            boolean onekeyclear = intent.getBooleanExtra("onekeyclear", false);
            // With the onekeyclear flag a fixed completion toast is shown even if nothing closed;
            // otherwise the closed labels are listed, and only when at least one package closed.
            if (onekeyclear) {
                Toast.makeText(cloud, "黑白门完成一键清理", Toast.LENGTH_SHORT).show();
            } else if (names.size() > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append("自动关闭:");
                for (String s : names) {
                    builder.append("  " + s);
                }
                Toast.makeText(cloud, builder, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
