/*
 * Holds one installed app's label, package name, icon and system flag as public fields, with no
 * logic of its own.
 */
package com.example.bwappdoor;

import android.graphics.drawable.Drawable;

/**
 * An installed app as BlackEdit lists it; system is set for a system app.
 */
public class AppInfo {
    public String label;
    public String packageName;
    public Drawable icon;
    public boolean system;
}
