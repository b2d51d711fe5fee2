/*
 * Handles taps on the grid of Folder entries: a single app is launched through the activity, and a
 * folder opens edit mode on its app list. Positions past the end of the list are ignored.
 */
package com.example.bwappdoor.gridview;

import android.view.View;
import android.widget.AdapterView;

import com.example.bwappdoor.Cloud;
import com.example.bwappdoor.MainActivity;
import com.example.bwappdoor.folder.Folder;

import java.util.ArrayList;

public class ItemClickListener implements AdapterView.OnItemClickListener {

    private Cloud cloud = null;
    private ArrayList<Folder> items = null;
    private MainActivity activity = null;

    public ItemClickListener(Cloud c, MainActivity a, ArrayList<Folder> i) {
        cloud = c;
        activity = a;
        items = i;
    }

    /**
     * Replaces the list that positions are resolved against; it has to match the adapter's current
     * list.
     */
    public void setItems(ArrayList<Folder> myItems) {
        items = myItems;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (i < items.size()) {
            if (items.get(i).getApps() == null) {
                activity.launchItem(items.get(i), true);
            } else {
                activity.mainGridView.enterEditMode(cloud, items.get(i).getApps(), activity);
            }
        }
    }
}
