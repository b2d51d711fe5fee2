/*
 * Application object shared by the activities and the accessibility service. It holds the loaded
 * FolderStore, one lazily started root shell, a worker thread for background work, and flags for
 * password and navigation state. initData must run before getData or saveData is used. It loads
 * the stored config once and replaces the worker thread. Work posted to that worker runs in the
 * order it was posted, so a save queued after a root call runs after it.
 */
package com.example.bwappdoor;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.example.bwappdoor.backup.BackupHelper;
import com.example.bwappdoor.folder.FolderStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class Cloud extends Application implements Serializable {
    /**
     * One su process is shared by both stream getters, and whichever getter runs first starts it.
     */
    private Process suProcess = null;
    private boolean hasInit = false;
    private Integer enableCode = null;
    private Integer stopCode = null;
    private Timers.CleanTimer timer;
    FolderStore data = null;
    private WorkerThread loopThread = null;
    private boolean hasFirstShowPWD = false;
    private boolean gotoOtherActivity = false;
    private boolean PWDOK = false;

    public boolean isPWDOK() {
        return PWDOK;
    }

    /**
     * Ends this app's own process at once, skipping the normal activity shutdown.
     */
    public void forceExit() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void setPWDOK(boolean pWDOK) {
        PWDOK = pWDOK;
    }

    public Drawable getAppIcon(String packageName) {
        return CommonUtils.getAppIcon(this, packageName);
    }

    public FolderStore getData() {
        return data;
    }

    public Integer getEnableCode() {
        return enableCode;
    }

    public View getFolderLayout() {
        return LayoutInflater.from(this).inflate(R.layout.black_folder, null);
    }

    public InputMethodManager getImm() {
        return (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Creates and starts the worker thread on first use if initData has not already done so.
     */
    public WorkerThread getLoopThread() {
        if (loopThread == null) {
            loopThread = new WorkerThread();
            loopThread.start();
        }

        return loopThread;
    }

    public Integer getStopCode() {
        return stopCode;
    }

    /**
     * Each call after the first wraps the existing process's stdout in a new DataInputStream. If
     * exec fails, null is returned and suProcess stays null, so the next call tries again. If only
     * the write fails, suProcess is kept and null is returned.
     */
    public DataInputStream getSuInputStream() {
        DataInputStream ds = null;
        if (suProcess == null) {
            try {
                suProcess = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
                ds = new DataInputStream(suProcess.getInputStream());
                // Sets the library path in the root shell before any command written to it later.
                os.writeBytes("LD_LIBRARY_PATH=/vendor/lib:/system/lib:/vendor/bin:/system/bin\n");
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
                ds = null;
            }

        } else {
            ds = new DataInputStream(suProcess.getInputStream());
        }

        return ds;
    }

    public DataOutputStream getSuOutputStream() {
        DataOutputStream os = null;
        if (suProcess == null) {
            try {
                suProcess = Runtime.getRuntime().exec("su");
                os = new DataOutputStream(suProcess.getOutputStream());
                os.writeBytes("LD_LIBRARY_PATH=/vendor/lib:/system/lib:/vendor/bin:/system/bin\n");
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
                os = null;
            }

        } else {
            // Later calls wrap the same process's stdin in a new DataOutputStream, so every writer
            // talks to one shell.
            os = new DataOutputStream(suProcess.getOutputStream());
        }

        return os;
    }

    public Timers.CleanTimer getTimer() {
        return timer;
    }

    public void hasFirstShowPWD(boolean state) {
        hasFirstShowPWD = state;
    }

    public boolean hasFirstShowPWD() {
        return hasFirstShowPWD;
    }

    public boolean hasInit() {
        return hasInit;
    }

    /**
     * Guarded by hasInit, so repeat calls do nothing until needInit resets the flag. If the config
     * cannot be loaded, an empty FolderStore takes its place and a long toast tells the user.
     */
    public void initData() {
        if (!hasInit) {
            data = BackupHelper.loadConfig();
            if (data == null) {
                data = new FolderStore();
                Toast.makeText(this, "抱歉，遇到错误导致数据复位，请尝试重启或恢复备份", Toast.LENGTH_LONG).show();
            }
            // Replaces any existing worker thread with a new started one, so later posts go to
            // this thread. The old one ends once the work already posted to it is done.
            if (loopThread != null) {
                loopThread.quitSafely();
            }
            setLoopThread(new WorkerThread());
            getLoopThread().start();
            hasInit = true;
        }
    }

    public boolean isGotoOtherActivity() {
        return gotoOtherActivity;
    }

    /**
     * Makes the next initData reload the config and replace the worker thread.
     */
    public void needInit() {
        hasInit = false;
    }

    /**
     * Runs the save on the worker thread. loopThread must already exist, as it does after initData
     * or getLoopThread.
     */
    public void saveData() {
        loopThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                BackupHelper.saveConfig(Cloud.this, data);
            }
        });
    }

    public void setData(FolderStore data) {
        this.data = data;
    }

    public void setEnableCode(Integer enableCode) {
        this.enableCode = enableCode;
    }

    public void setGotoOtherActivity(boolean gotoOtherActivity) {
        this.gotoOtherActivity = gotoOtherActivity;
    }

    /**
     * Only stores the thread. The caller must start it, as initData does.
     */
    public void setLoopThread(WorkerThread loopThread) {
        this.loopThread = loopThread;
    }

    public void setStopCode(Integer stopCode) {
        this.stopCode = stopCode;
    }

    public void setTimer(Timers.CleanTimer timer) {
        this.timer = timer;
    }
}
