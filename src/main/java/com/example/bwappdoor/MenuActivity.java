/*
 * Settings screen that takes the shared Cloud application object in onCreate, binds its switches
 * and text view, then wires each control to open another screen, change a component's enabled
 * state, run a backup action or edit Cloud's data. bindViews must run before setupButtons, and
 * setupButtons binds startEditButton before it calls setupSwitches. A successful restore or import
 * goes through reloadData, which broadcasts bwappdoor.dataupdate so other receivers refresh. Data
 * edits made here reach storage through onPause, while the exit button writes the config itself
 * before ending the process.
 */
package com.example.bwappdoor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bwappdoor.backup.BackupHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MenuActivity extends Activity {
    /**
     * Application context cast to Cloud, assigned in onCreate and used by every listener below, so
     * no listener may run before onCreate has set it.
     */
    private Cloud cloud = null;
    /**
     * With addData true, needInit is called right before initData, so Cloud is marked for
     * initialisation just before it loads its data again; the restore branch uses this, while the
     * import branch passes false and only sends the broadcast.
     */
    private void reloadData(boolean addData) {
        if (addData) {
            cloud.needInit();
            cloud.initData();
        }
        Intent intent = new Intent("bwappdoor.dataupdate");
        sendBroadcast(intent);
    }

    //region 构造函数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        CommonUtils.setViewHeightToStatusBar(this);
        // initData runs before the views are wired because setupSwitches reads getData() for the
        // clean-when-lock flag and the clean time.
        cloud = (Cloud) this.getApplicationContext();
        cloud.initData();
        bindViews();
        setupButtons();
    }
    //endregion
    //region 绑定视图
    private SwitchCompat autoStartSwitch, autoKillSwitch, fileOpenSwitch, cleanWhenLockSwitch;
    /**
     * Looks up the four switches and the clean-time text by id; setupButtons and setupSwitches
     * dereference these fields, so this must run first or they throw NullPointerException.
     */
    private void bindViews(){
        this.autoStartSwitch = (SwitchCompat)findViewById(R.id.autostart);
        this.autoKillSwitch = (SwitchCompat)findViewById(R.id.autokill);
        this.fileOpenSwitch = (SwitchCompat)findViewById(R.id.fileopen_switch);
        this.cleanWhenLockSwitch = (SwitchCompat)findViewById(R.id.cleanwhenlock);
        this.cleanTimeText = (TextView)findViewById(R.id.setting_clean_time);
    }
    //endregion

    private TextView cleanTimeText;

    //region 按钮事件
    private void setupButtons(){
        // Back simply finishes this activity; the other buttons below either start another
        // activity or open a dialog.
        findViewById(R.id.menu_back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.setting_black_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuActivity.this, BlackEdit.class);
                startActivity(intent);
            }
        });
        this.startEditButton = (Button)findViewById(R.id.startedit);
        startEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuActivity.this, StartEdit.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.sendshortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index of the tapped item picks the shortcut: 0 and 1 each pass their own
                // action id and drawable, turned into a bitmap by CommonUtils, to
                // ShortcutHelper.sendShortcut; any other index does nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                builder.setTitle(getString(R.string.sendshortcut));
                String[] items = {"一键清理", "关闭所有黑门"};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == 0) {
                                    ShortcutHelper.sendShortcut("一键清理",
                                            "onekeyclear",
                                            CommonUtils.drawableToBitmap(ContextCompat.getDrawable(cloud, R.drawable.clear)),
                                            cloud);
                                } else if (i == 1) {
                                    ShortcutHelper.sendShortcut("全部关闭",
                                            "closeallblack",
                                            CommonUtils.drawableToBitmap(ContextCompat.getDrawable(cloud, R.drawable.closeallblack)),
                                            cloud);
                                }
                            }
                        }
                );
                builder.create().show();
            }
        });
        findViewById(R.id.password_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PasswordDialog pd = new PasswordDialog(cloud, MenuActivity.this);
                pd.show();
            }
        });
        findViewById(R.id.closeallblack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShortCut.closeAllBlack(MenuActivity.this, cloud, false);
            }
        });
        findViewById(R.id.backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without write access to external storage, the dialog's OK button requests the
                // permission and the click returns at once; nothing resumes the flow afterwards,
                // so the user has to tap backup again after granting.
                if (!CommonUtils.hasPermission(cloud, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("黑白门没有读取储存卡的权限，即将向您请求权限，请点击\"允许\"，授权后请重新启动备份恢复");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            CommonUtils.requestPermissionOrOpenSettings(MenuActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    });
                    builder.create().show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                builder.setTitle("备份与恢复");
                // Item index 0 makes a backup, 1 restores it, and any other index (here 2) imports
                // the older data.
                String[] items = {"备份数据", "恢复数据", "导入旧版数据"};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            File file = new File("/sdcard/bwappdoor/bwappdoor.bak"); // backup
                            // An existing backup file is only overwritten after the user confirms,
                            // and Cancel does nothing; with no file the backup runs at once.
                            // Either way the string returned by BackupHelper.backupData is shown
                            // as a toast.
                            if (file.exists()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                                builder.setTitle("提示");
                                builder.setMessage("覆盖已存在的备份？");
                                builder.setNegativeButton("取消", null);
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        String s = BackupHelper.backupData();
                                        Toast.makeText(MenuActivity.this, s, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                builder.create().show();
                            } else {
                                String s = BackupHelper.backupData();
                                Toast.makeText(MenuActivity.this, s, Toast.LENGTH_SHORT).show();
                            }
                        } else if (i == 1) {
                            // Only a successful restore reloads, with addData true so Cloud loads
                            // the restored data again; the result message is shown whether it
                            // worked or not.
                            BackupHelper.BackupResult result = BackupHelper.restoreBackup(cloud);
                            if (result.success) {
                                reloadData(true);
                            }
                            Toast.makeText(MenuActivity.this, result.message, Toast.LENGTH_LONG).show();
                        } else {
                            BackupHelper.BackupResult result = BackupHelper.importFromOldDb(cloud);
                            if (result.success) {
                                // The import reloads with addData false, so only the dataupdate
                                // broadcast is sent and Cloud's in-memory data is not initialised
                                // again here.
                                reloadData(false);
                            }
                            Toast.makeText(MenuActivity.this, result.message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.create().show();
            }
        });
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Help.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the bundled pay.html asset to the external bwappdoor directory, then asks
                // another app to show it as text/html; both streams are declared here so the
                // finally block can close them.
                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                // Same permission check as the backup button, because the page is written to
                // external storage before it is opened.
                if (!CommonUtils.hasPermission(cloud, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("黑白门没有读取储存卡的权限，即将向您请求权限，请点击\"允许\"，授权后请重新启动备份恢复");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            CommonUtils.requestPermissionOrOpenSettings(MenuActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    });
                    builder.create().show();
                    return;
                }
                try {
                    AssetManager assetManager = cloud.getAssets();
                    byte[] buf = new byte[1024];
                    bis = new BufferedInputStream(assetManager.open("pay.html"));
                    File payDir = new File("/sdcard/bwappdoor");
                    // mkdir creates only the last directory level, so this depends on /sdcard
                    // itself already existing.
                    if (!payDir.exists()) {
                        payDir.mkdir();
                    }
                    File payFile = new File("/sdcard/bwappdoor/pay.html");
                    bos = new BufferedOutputStream(new FileOutputStream(payFile));
                    int len;
                    // read returns -1 at the end of the stream, which ends the copy; each pass
                    // writes only the len bytes actually read into the 1024-byte buffer.
                    while ((len = bis.read(buf)) > 0) {
                        bos.write(buf, 0, len);
                    }
                    // The flush comes before the viewer is started so the file on disk holds the
                    // whole page; the streams are closed only in finally.
                    bos.flush();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= 24) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri furi = FileProvider.getUriForFile(MenuActivity.this, "com.example.bwappdoor.fileProvider", payFile);
                        intent.setDataAndType(furi, "text/html");
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(payFile), "text/html");
                    }
                    MenuActivity.this.startActivity(intent);
                } catch (IOException e) {
                    // Any IOException while opening the asset or copying shows a short failure
                    // toast; the finally block still closes whichever stream was opened and
                    // ignores errors on close.
                    Toast.makeText(cloud, "启动失败", Toast.LENGTH_SHORT).show();
                } finally {
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // killProcess ends the process at once, without further lifecycle callbacks, so
                // the config is written through BackupHelper first or the current data would be
                // lost.
                BackupHelper.saveConfig(cloud, cloud.getData());
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        this.cleanTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog inflates its own layout, shows the stored clean time as text and
                // copies every seek bar move into that text.
                LayoutInflater li = LayoutInflater.from(MenuActivity.this);
                View myView = li.inflate(R.layout.cleanwhenlock, null);
                final TextView lefttime = (TextView)myView.findViewById(R.id.cleanlefttime);
                lefttime.setText(cloud.getData().getCleanLeftTime()+"");
                final SeekBar bar = (SeekBar)myView.findViewById(R.id.cleanlefttime_bar);
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        lefttime.setText(i+"");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // setProgress runs after the listener is attached, so onProgressChanged sets the
                // label again; SeekBar clamps a stored value that lies outside the bar's range.
                bar.setProgress(cloud.getData().getCleanLeftTime());
                new AlertDialog.Builder(MenuActivity.this)
                        .setView(myView)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The stored value changes only on OK; Cancel keeps the old value even
                        // though the label moved.
                        cloud.getData().setCleanLeftTime(bar.getProgress());
                    }
                })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
        // switches use startEditButton, so they are set up after it is bound
        setupSwitches();
    }
    //endregion
    public void startAutoKill() {
        // Starts AutoKillService; the auto-kill switch calls this both directly and from inside
        // the runnable given to CommonUtils.runWithProgress.
        Intent service = new Intent(this, AutoKillService.class);
        startService(service);
    }
    //region 设置开关的工作
    private void setupSwitches(){
        // The boot switch shows on only when BootupReceiver is explicitly ENABLED; any other
        // state, the manifest default included, shows as off. setChecked runs before the listener
        // is attached, so this first value is not written back.
        final ComponentName autoStartName = new ComponentName(cloud, BootupReceiver.class);
        int componentEnabledSetting = cloud.getPackageManager().getComponentEnabledSetting(autoStartName);
        if (componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            autoStartSwitch.setChecked(true);
        } else {
            autoStartSwitch.setChecked(false);
        }
        autoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Turning the switch off sets COMPONENT_ENABLED_STATE_DEFAULT, which means
                    // whatever the manifest declares rather than DISABLED; DONT_KILL_APP keeps
                    // this process alive during the change.
                    cloud.getPackageManager().setComponentEnabledSetting(autoStartName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else {
                    cloud.getPackageManager().setComponentEnabledSetting(autoStartName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                }
            }
        });

        if (CommonUtils.isAccessibilityServiceEnabled(cloud)) {
            autoKillSwitch.setChecked(true);
        } else {
            autoKillSwitch.setChecked(false);
        }
        autoKillSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // With the accessibility service already on, checking the switch only starts
                // AutoKillService; otherwise RootChecker.enableAutoKill is tried under a progress
                // dialog, and on failure the switch is set back to off on the UI thread.
                if (b) {
                    if (CommonUtils.isAccessibilityServiceEnabled(cloud)) {
                        startAutoKill();
                    } else {
                        CommonUtils.runWithProgress(MenuActivity.this, "正在开启...", new Runnable() {
                            @Override
                            public void run() {
                                if (RootChecker.enableAutoKill(cloud)) {
                                    startAutoKill();
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            autoKillSwitch.setChecked(false);
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    // Unchecking does work only while the service is enabled. Setting the switch
                    // back runs this listener again: setChecked(false) after a failed enable acts
                    // only if the service is on after all, and setChecked(true) after a failed
                    // disable starts AutoKillService again.
                    if (CommonUtils.isAccessibilityServiceEnabled(cloud)) {
                        CommonUtils.runWithProgress(MenuActivity.this, "正在关闭...", new Runnable() {
                            @Override
                            public void run() {
                                if (!RootChecker.disableAutoKill(cloud)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            autoKillSwitch.setChecked(true);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
        final ComponentName name = new ComponentName(cloud, FileOpener.class);
        int compEnable = cloud.getPackageManager().getComponentEnabledSetting(name);
        // Only the ENABLED state makes startEditButton visible; in every other state the button
        // keeps the visibility the layout gives it rather than being set to GONE.
        if (compEnable == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            fileOpenSwitch.setChecked(true);
            startEditButton.setVisibility(View.VISIBLE);
        } else {
            fileOpenSwitch.setChecked(false);
        }
        fileOpenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    cloud.getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    startEditButton.setVisibility(View.VISIBLE);
                } else {
                    cloud.getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                    startEditButton.setVisibility(View.GONE);
                }
            }
        });
        // The listener is attached before setChecked, unlike the other switches, so the stored
        // flag and the cleanTimeText visibility are applied at startup. setChecked fires it only
        // when the value differs from the switch's current state, so if both are off the text
        // keeps its layout visibility.
        this.cleanWhenLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    cloud.getData().setCleanWhenLock(true);
                    cleanTimeText.setVisibility(View.VISIBLE);
                } else {
                    cloud.getData().setCleanWhenLock(false);
                    cleanTimeText.setVisibility(View.INVISIBLE);
                }
            }
        });
        this.cleanWhenLockSwitch.setChecked(cloud.getData().isCleanWhenLock());
    }
    //endregion

    @Override
    protected void onPause() {
        super.onPause();
        // settings changed here (clean when locked and its minutes) are kept; Exit saves them itself
        cloud.saveData();
    }

    /**
     * Bound in setupButtons rather than bindViews; fileOpenSwitch shows or hides it.
     */
    private Button startEditButton;
}
