/*
 * Backs a grid of Folder entries with a list that callers reorder and regroup in place; the grid
 * shows those changes after notifyDataSetChanged. Icon size and vertical padding come from the
 * settings in cloud, read when the adapter is built and again in refreshLayout. getView places a
 * single app icon or a folder preview at child index 0 of each item view, above the label.
 * saveAndNotify persists the data and redraws a linked parent adapter.
 */
package com.example.bwappdoor.gridview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bwappdoor.Cloud;
import com.example.bwappdoor.CommonUtils;
import com.example.bwappdoor.R;
import com.example.bwappdoor.folder.Folder;

import java.util.ArrayList;

public class BlackItemAdapter extends BaseAdapter {
    private Cloud cloud = null;
    private ArrayList<Folder> items = null;
    /**
     * Square size from the icon-size setting, applied to the icon child that getView adds.
     */
    private ViewGroup.LayoutParams itemParams = null;
    /**
     * Top and bottom padding in pixels, converted from the dp setting.
     */
    private int padding = 0;
    private BlackItemAdapter parentAdapter = null;

    public BlackItemAdapter(Cloud c, ArrayList<Folder> i) {
        cloud = c;
        items = i;
        itemParams = new ViewGroup.LayoutParams(cloud.getData().getIconSize(), cloud.getData().getIconSize());
        padding = (int)CommonUtils.dpToPx(cloud.getData().getBlackPadding());
    }

    public ArrayList<Folder> getItems() {
        return items;
    }

    /**
     * Out-of-range indexes leave the list unchanged. Removal happens before insertion, so
     * endPosition indexes the shortened list: moving 0 to 2 in [A,B,C] gives [B,C,A].
     */
    public void moveItem(int startPosition, int endPosition) {
        if (startPosition < 0 || startPosition >= items.size() || endPosition < 0 || endPosition >= items.size())
            return;
        Folder item = items.remove(startPosition);
        items.add(endPosition, item);
    }

    public void setParentAdapter(BlackItemAdapter adapter) {
        parentAdapter = adapter;
    }

    public void setItems(ArrayList<Folder> values) {
        items = values;
    }

    public void refreshLayout() {
        itemParams = new ViewGroup.LayoutParams(cloud.getData().getIconSize(), cloud.getData().getIconSize());
        padding = (int)CommonUtils.dpToPx(cloud.getData().getBlackPadding());
        notifyDataSetChanged();
    }

    /**
     * The entry at toIndex must be a folder with a non-null app list. The source is read before it
     * is removed, and the entries after fromIndex then shift down by one.
     */
    public void addToGroup(int fromIndex, int toIndex) {
        items.get(toIndex).getApps().add(items.get(fromIndex));
        items.remove(fromIndex);
    }

    public void saveAndNotify() {
        cloud.saveData();
        if (parentAdapter != null) {
            parentAdapter.notifyDataSetChanged();
        }
    }

    public BlackItemAdapter getParentAdapter() {
        return parentAdapter;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(cloud).inflate(R.layout.black_item, null);
            view.setPadding(0, padding, 0, padding);

            holder = new ViewHolder();

            holder.label = (TextView) view.findViewById(R.id.black_item_text);
            // Text color is fixed at inflation, so a recycled view keeps the color chosen when it
            // was first created.
            if (cloud.getData().isTransparentMode()) {
                holder.label.setTextColor(0xffffffff);
            } else {
                holder.label.setTextColor(0xff000000);
            }

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Padding is reapplied on every bind so recycled views pick up values changed by
        // refreshLayout.
        view.setPadding(0, padding, 0, padding);

        // A recycled view still holds the previous icon at index 0
        ViewGroup vg = (ViewGroup)view;
        if (vg.getChildCount() > 1)
            vg.removeViewAt(0);
        // A null app list marks a single app, drawn as its icon; otherwise the folder's own
        // preview view is inserted.
        if (items.get(i).getApps() == null) {
            ImageView ivIcon = new ImageView(cloud);
            ivIcon.setImageDrawable(items.get(i).getIcon(cloud));
            vg.addView(ivIcon, 0, itemParams);
        } else {
            vg.addView(items.get(i).fillFolderPreview(cloud), 0, itemParams);
        }
        holder.label.setText(items.get(i).getLabel(cloud));
        return view;
    }

    private static class ViewHolder {
        TextView label;
    }
}
