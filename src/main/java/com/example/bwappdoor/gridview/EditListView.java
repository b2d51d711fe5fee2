/*
 * Stacks a ListView, a thin divider and an add button vertically. The caller fills the list either
 * with app groups, shown by icon and label, or with plain strings. Each setter builds a fresh
 * adapter over the given list and wires the caller's click, long-click and add listeners,
 * replacing those of any earlier call. Highlighting is held here: callers set selectedPosition and
 * then call refreshSelection to redraw.
 */
package com.example.bwappdoor.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.bwappdoor.CommonUtils;
import com.example.bwappdoor.R;
import com.example.bwappdoor.folder.PackageGroup;

import java.util.ArrayList;

public class EditListView extends LinearLayout {
    private ListView listView = null;
    private View divider = null;
    private BaseAdapter adapter = null;
    private Button addButton = null;
    private Context context = null;
    /**
     * Row highlighted by the icon adapter; INVALID_POSITION means no row is highlighted.
     */
    private int selectedPosition = ListView.INVALID_POSITION;

    public EditListView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public EditListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        listView = new ListView(context);
        // Children are added in display order: list, then divider, then button.
        this.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        divider = new View(context);
        divider.setBackgroundColor(0xff555555);
        // The divider is two raw pixels high, not dp.
        this.addView(divider, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 2));
        addButton = new Button(context);
        addButton.setTextColor(0xffffffff);
        addButton.setText("添加");
        addButton.setBackgroundResource(R.drawable.menuitemback);
        this.addView(addButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The adapter keeps the caller's list reference, so later changes to that list show only after
     * refreshSelection or another notify. Click handlers receive positions into that list.
     */
    public void setIconItems(final ArrayList<PackageGroup> items, AdapterView.OnItemClickListener clickListener, AdapterView.OnItemLongClickListener longClickListener, View.OnClickListener addListener) {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    view = inflater.inflate(R.layout.black_edit_item, null);
                }

                ((ImageView)view.findViewById(R.id.item_icon)).setImageDrawable(CommonUtils.getAppIcon(context, items.get(i).packageName));
                ((TextView)view.findViewById(R.id.item_label)).setText(CommonUtils.getAppLabel(context, items.get(i).packageName));
                // The background is set in both branches because a recycled row may still carry an
                // earlier highlight.
                if (selectedPosition == i)
                    view.setBackgroundResource(R.color.light_blue);
                else
                    view.setBackgroundColor(0x00000000);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(clickListener);
        listView.setOnItemLongClickListener(longClickListener);
        addButton.setOnClickListener(addListener);
    }

    /**
     * With keepSelection false the highlight is cleared before the redraw. The redraw is skipped
     * while neither setter has been called.
     */
    public void refreshSelection(boolean keepSelection) {
        if (!keepSelection)
            selectedPosition = ListView.INVALID_POSITION;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Same wiring as setIconItems, but rows show the strings as text and are never highlighted.
     */
    public void setTypeItems(final ArrayList<String> items, AdapterView.OnItemClickListener clickListener, AdapterView.OnItemLongClickListener longClickListener, View.OnClickListener addListener) {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    view = inflater.inflate(R.layout.editlistview_type, null);
                }

                ((TextView)view.findViewById(R.id.editlistview_type_text)).setText(items.get(i));
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(clickListener);
        listView.setOnItemLongClickListener(longClickListener);
        addButton.setOnClickListener(addListener);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Applies the value to the three children only; the visibility of this layout itself is left
     * unchanged.
     */
    @Override
    public void setVisibility(int visibility) {
        listView.setVisibility(visibility);
        addButton.setVisibility(visibility);
        divider.setVisibility(visibility);
    }

}
