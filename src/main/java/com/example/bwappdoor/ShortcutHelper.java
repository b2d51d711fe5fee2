/*
 * Both public methods build an intent that carries one extra and pass it to pinShortcut.
 * pinShortcut points the intent at ShortCut and asks the launcher to pin it through the support
 * library's compat shortcut API.
 */
package com.example.bwappdoor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

/**
 * Pins home-screen shortcuts whose intent opens ShortCut.
 */
public class ShortcutHelper {

    /**
     * action is "onekeyclear" or "closeallblack".
     */
    public static void sendShortcut(String label, String action, Bitmap bitmap, Cloud cloud) {
        // The action string also serves as the shortcut id, so each action has a single id.
        pinShortcut(action, label, new Intent().putExtra("action", action), bitmap, cloud);
    }

    /**
     * A shortcut that unfreezes and launches the app.
     */
    public static void createShortcut(String label, String packageName, Bitmap bitmap, Cloud cloud) {
        // The package name is the shortcut id, so pinning the same app again reuses that id.
        pinShortcut(packageName, label, new Intent().putExtra("pkg", packageName), bitmap, cloud);
    }

    private static void pinShortcut(String id, String label, Intent intent, Bitmap bitmap, Cloud cloud) {
        // An intent without an action is rejected by the shortcut builder, so ACTION_VIEW is set
        // here.
        intent.setClass(cloud, ShortCut.class).setAction(Intent.ACTION_VIEW);
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(cloud, id)
                .setShortLabel(label)
                .setIcon(IconCompat.createWithBitmap(bitmap))
                .setIntent(intent)
                .build();
        // null means no callback is asked for when the user confirms the pin.
        ShortcutManagerCompat.requestPinShortcut(cloud, info, null);
    }
}
