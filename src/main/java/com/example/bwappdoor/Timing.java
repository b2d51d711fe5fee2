/*
 * Receives screen-off and screen-on broadcasts. Each broadcast first cancels and drops Cloud's
 * current timer, and only screen-off with the setting on creates a new timer, stores it in Cloud
 * and starts it.
 */
package com.example.bwappdoor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Clean when locked: screen off starts the timer for getCleanLeftTime() minutes when the setting is
 * on; screen on cancels a running one.
 */
public class Timing extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Cloud cloud = (Cloud) context.getApplicationContext();
        // Cancelling first means repeated screen-off broadcasts never leave two timers running.
        if (cloud.getTimer() != null) {
            cloud.getTimer().cancel();
            cloud.setTimer(null);
        }
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && cloud.getData().isCleanWhenLock()) {
            Timers.CleanTimer timer = new Timers.CleanTimer(cloud);
            cloud.setTimer(timer);
            // Turns minutes into milliseconds; the long literal keeps the product from overflowing
            // int, e.g. 2 minutes gives 120000 ms.
            timer.start(cloud.getData().getCleanLeftTime() * 60000L);
        }
    }
}
