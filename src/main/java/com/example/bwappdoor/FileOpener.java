/*
 * Handles a view intent for a file by offering the bound apps that can open it. A missing URI, or
 * one inside this app's own storage or FileProvider, is refused; otherwise the upper-cased URI is
 * suffix-matched against each PackageGroup's fileTypes, and the matching packages are listed in a
 * dialog with their labels and icons. Choosing one unfreezes it through RootChecker.enablePackage,
 * adds a temporary Folder for it if none exists (announced by a "bwappdoor.blackchange"
 * broadcast), and starts its activity with an ACTION_VIEW intent. If no activity of that package
 * resolves, the temporary Folder is removed again. Dismissing the dialog always finishes the
 * activity.
 */
package com.example.bwappdoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bwappdoor.folder.Folder;
import com.example.bwappdoor.folder.PackageGroup;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileOpener extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.setViewHeightToStatusBar(this);
        final Intent intent = getIntent();
        if(getIntent()==null) {
            finish();
            return;
        }
        final Uri data= getIntent().getData();
        // Refuses a missing URI, and URIs that point into this app's own storage or its own
        // FileProvider, so its private files are never handed on.
        if(data==null || isPrivateToApp(data)) {
            finish();
            return;
        }
        final Cloud cloud=(Cloud)getApplicationContext();
        cloud.initData();
        String filename= data.toString().toUpperCase(Locale.ENGLISH);
        ArrayList<PackageGroup> groups=cloud.getData().getGroups();
        final ArrayList<String> matched=new ArrayList<>();//目标包名列表
        // The break stops at a group's first matching type, so each group adds its package at most
        // once. matched keeps group order, and that is the order of the dialog rows.
        for(int i=0;i<groups.size();i++){
            for(int j=0;j<groups.get(i).fileTypes.size();j++){
                if(filename.endsWith(groups.get(i).fileTypes.get(j))){
                    matched.add(groups.get(i).packageName);
                    break;
                }
            }
        }
        if(matched.size()==0) {
            Toast.makeText(cloud, "还未绑定黑门应用到此类文件", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();//点击关闭对话框或者选择后都结束activity
                    }
                })
                .setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return matched.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        // The click listener indexes matched by position directly, so item objects
                        // and ids are never used.
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Reuses the recycled row when given one and inflates startdialog_item
                        // only when convertView is null.
                        convertView=(convertView==null)?LayoutInflater
                                .from(cloud).inflate(R.layout.startdialog_item,null):convertView;
                        ((TextView) convertView.findViewById(R.id.item_label))
                                .setText(CommonUtils.getAppLabel(cloud, matched.get(position)));
                        ((ImageView)convertView.findViewById(R.id.item_icon))
                                .setImageDrawable(CommonUtils.getAppIcon(cloud, matched.get(position)));
                        return convertView;
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing changes unless unfreezing the app succeeds. On failure only a toast is
                        // shown.
                        if(RootChecker.enablePackage(matched.get(which),cloud)) {
                            // A non-null tmpFolder marks that this click added the folder, and it
                            // is what tells the code further down to undo it.
                            Folder tmpFolder=null;//临时文件夹
                            if(cloud.getData().findFolder(matched.get(which))==null){
                                //如果用作打开的应用未保护，则临时保护此应用
                                tmpFolder=new Folder();
                                tmpFolder.setPackageName(matched.get(which));
                                cloud.getData().getFolders().add(tmpFolder);
                                // what=1 announces that pkg was added to the folders. The undo
                                // below sends what=0 for the same package.
                                Intent broadcastIntent=new Intent("bwappdoor.blackchange");
                                broadcastIntent.putExtra("what",1);
                                broadcastIntent.putExtra("pkg",tmpFolder.getPackageName());
                                sendBroadcast(broadcastIntent);
                            }
                            Intent intentToLaunch=new Intent(Intent.ACTION_VIEW);
                            if(Build.VERSION.SDK_INT>=24){
                                intentToLaunch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // 转换 file:// URI
                                intentToLaunch.setDataAndType(data.getScheme().equals("file")
                                        ? FileProvider.getUriForFile(FileOpener.this,
                                        "com.example.bwappdoor"+".fileProvider", new File(URI.create(data.toString())))
                                        : data, intent.getType());
                            }else{
                                intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intentToLaunch.setDataAndType(data, intent.getType());
                            }
                            // A match is a package name that ends with the chosen one. Choosing
                            // "b.app" would therefore also accept a resolved activity from
                            // "a.b.app", and the first such entry is the one launched.
                            List<ResolveInfo> resolveinfos=getPackageManager().queryIntentActivities(intentToLaunch,0);
                            for(ResolveInfo info : resolveinfos){
                                if(info.activityInfo.packageName.endsWith(matched.get(which))){
                                    intentToLaunch.setComponent(new ComponentName(info.activityInfo.packageName,info.activityInfo.name));
                                    // Returning here leaves the temporary folder in place while
                                    // the chosen app has the file open.
                                    startActivity(intentToLaunch);
                                    return;
                                }
                            }
                            // Reverting needs enablePackage to succeed. If it fails, the
                            // temporary folder stays in the list.
                            if(tmpFolder!=null){
                                //临时保护的应用删除在白名单里的条目,并恢复至原未保护状态
                                if(RootChecker.enablePackage(matched.get(which),cloud)){
                                    // Checks the folder is still present before removing it, so
                                    // the what=0 broadcast goes out only when something was
                                    // actually removed.
                                    if (cloud.getData().findFolder(tmpFolder.getPackageName())!=null) {
                                        cloud.getData().removeFromFolders(tmpFolder.getPackageName());
                                        Intent broadcastIntent=new Intent("bwappdoor.blackchange");
                                        broadcastIntent.putExtra("what",0);
                                        broadcastIntent.putExtra("pkg",tmpFolder.getPackageName());
                                        sendBroadcast(broadcastIntent);
                                    }
                                }else{
                                    Toast.makeText(cloud, "请检查root权限", Toast.LENGTH_SHORT).show();
                                }
                            }
                            //已经结束的话自然走不到这里
                            Toast.makeText(cloud,"该应用不支持打开此类文件",Toast.LENGTH_SHORT).show();
                        }
                        else
                            Toast.makeText(cloud, "请检查root权限", Toast.LENGTH_SHORT).show();
                    }
                })
                .setTitle("选择一个已绑定的黑门应用")
                .show();

    }

    /**
     * Returns true to refuse the URI. That covers a file URI at or below dataDir or
     * deviceProtectedDataDir, a content URI with this app's FileProvider authority, and any
     * IOException or IllegalArgumentException, so a malformed URI is refused too. Other schemes
     * return false.
     */
    private boolean isPrivateToApp(Uri uri) {
        try {
            if ("file".equals(uri.getScheme())) {
                String path = new File(URI.create(uri.toString())).getCanonicalPath();
                List<String> dirs = new ArrayList<>();
                dirs.add(getApplicationInfo().dataDir);
                if (Build.VERSION.SDK_INT >= 24 && getApplicationInfo().deviceProtectedDataDir != null) {
                    dirs.add(getApplicationInfo().deviceProtectedDataDir);
                }
                for (String dir : dirs) {
                    String base = new File(dir).getCanonicalPath();
                    // Appending the separator stops a sibling such as
                    // "/data/data/com.example.bwappdoorX" from matching the base
                    // "/data/data/com.example.bwappdoor".
                    if (path.equals(base) || path.startsWith(base + File.separator)) {
                        return true;
                    }
                }
                return false;
            }
            return "content".equals(uri.getScheme())
                    && ("com.example.bwappdoor" + ".fileProvider").equals(uri.getAuthority());
        } catch (IOException | IllegalArgumentException e) {
            return true;
        }
    }
}
