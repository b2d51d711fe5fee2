/*
 * Sends shell commands over the su process streams that Cloud holds, and tells success from a
 * marker line it appends to each command with the exit status. execute is static and synchronized,
 * so only one command writes to and reads from the shared streams at a time. The package and
 * accessibility helpers only build command strings for it.
 */
package com.example.bwappdoor;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs shell commands through Cloud's one shared su process, one command at a time. Freezing an
 * app is "pm disable", unfreezing it "pm enable".
 */
public class RootChecker {
    /**
     * The line that ends the reading of one command; output from the command itself that started
     * with this text would end the loop early.
     */
    private static final String END_MARK = "__bwappdoor_exit__";

    public interface OnShellOutputListener {
        void onOutput(String line);
    }

    /**
     * Writes the command to su, hands each line it prints to listener (which may be null) and
     * returns true when it exits with status 0. Returns false when su cannot be started, has gone
     * away or the command fails.
     */
    public static synchronized boolean execute(String cmd, Context ctx, OnShellOutputListener listener) {
        Cloud cloud = (Cloud) ctx.getApplicationContext();
        DataOutputStream os = cloud.getSuOutputStream();
        DataInputStream is = cloud.getSuInputStream();
        if (os == null || is == null) {
            return false;
        }
        try {
            // The marker line after the command carries its exit status.
            os.writeBytes("(" + cmd + ") 2>/dev/null; echo " + END_MARK + " $?\n");
            os.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine returns null once su has closed its output; the loop then ends and the
            // method falls through to false.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(END_MARK)) {
                    // Only a status of exactly 0 counts as success; a marker line ending in 1 or
                    // 255 gives false.
                    return line.equals(END_MARK + " 0");
                }
                if (listener != null) {
                    listener.onOutput(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean disablePackage(String packageName, Context ctx) {
        return execute("pm disable " + packageName, ctx, null);
    }

    public static boolean enablePackage(String packageName, Context ctx) {
        return execute("pm enable " + packageName, ctx, null);
    }

    public static boolean enableAutoKill(Context ctx) {
        // Makes AutoKillService the only enabled accessibility service and then turns
        // accessibility on; because of &&, the second setting runs only when the first succeeds.
        return execute("settings put secure enabled_accessibility_services " + ctx.getPackageName() + "/"
                + AutoKillService.class.getName() + " && settings put secure accessibility_enabled 1", ctx, null);
    }

    public static boolean disableAutoKill(Context ctx) {
        // Sets the enabled service list to an empty string, which leaves no accessibility service
        // enabled at all.
        return execute("settings put secure enabled_accessibility_services \"\"", ctx, null);
    }
}
