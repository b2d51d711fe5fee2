/*
 * Watches accessibility events to find packages that drop out of the recent-apps list, and
 * broadcasts them on the "bwappdoor.mission" action. It shares the Cloud application object for
 * data and the root shell, and initCloud must set that up before any event is handled.
 */
package com.example.bwappdoor;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;

public class AutoKillService extends AccessibilityService {

    private Cloud cloud = null;
    private ArrayList<String> recentSnapshot;

    /**
     * Casts the application context to Cloud and asks for the su output stream, which starts the
     * root shell on first use. initData returns at once when the data is already loaded.
     */
    private void initCloud() {
        cloud = (Cloud) getApplicationContext();
        cloud.getSuOutputStream();
        cloud.initData();
    }

    /**
     * Keeps every entry of all that is not in current, in its order. For all [a, b, c] and current
     * [a, c], the broadcast carries [b] with "what" set to 0.
     */
    public void sendMissingPackages(List<String> all, List<String> current) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String pkg : all) {
            if (!current.contains(pkg)) {
                missing.add(pkg);
            }
        }
        Intent intent = new Intent("bwappdoor.mission");
        intent.putExtra("what", 0);
        intent.putStringArrayListExtra("pkg", missing);
        cloud.sendBroadcast(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String activity = String.valueOf(event.getClassName());

        // A matching class name only records a snapshot of recent packages. The next event from
        // any other class, or with no class name, compares against it once, then clears it.
        if ((activity.indexOf("com.android.systemui") >= 0)
                || (activity.indexOf("android.widget.FrameLayout") >= 0)) {
            recentSnapshot = CommonUtils.getRecentAppPackages(cloud);
        } else {
            if (recentSnapshot != null) {
                sendMissingPackages(recentSnapshot, CommonUtils.getRecentAppPackages(cloud));
                recentSnapshot = null;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initCloud();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        initCloud();
    }
}
