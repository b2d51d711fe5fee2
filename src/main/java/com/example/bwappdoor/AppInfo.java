package com.example.bwappdoor;

import android.graphics.drawable.Drawable;

/**
 * An installed app as BlackEdit lists it; hidden marks a system app.
 */
public class AppInfo {
    public String label;
    public String packageName;
    public Drawable icon;
    public boolean hidden;
}
