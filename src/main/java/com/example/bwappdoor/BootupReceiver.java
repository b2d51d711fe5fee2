/*
 * Handles the boot-completed broadcast by loading the saved data and then sending the close-all
 * request for black doors.
 */
package com.example.bwappdoor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Auto start: closes all black doors after boot. Disabled until MenuActivity's switch enables it.
 */
public class BootupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so only a finished boot triggers the closing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Cloud cloud = (Cloud) context.getApplicationContext();
            cloud.initData();
            // false sends the plain close, not the one-key-clear variant.
            ShortCut.closeAllBlack(context, cloud, false);
        }
    }
}
