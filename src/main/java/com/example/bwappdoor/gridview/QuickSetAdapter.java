/*
 * Feeds a four-cell quick-settings strip, one icon per cell taken from two parallel drawable
 * arrays. getView reuses views through the ViewHolder tag. It shows the highlighted icon for cell
 * 1 in edit mode and for cell 2 in transparent mode. Both flags are read from cloud's data on
 * every call, so notifyDataSetChanged is needed after either one changes.
 */
package com.example.bwappdoor.gridview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.bwappdoor.Cloud;
import com.example.bwappdoor.R;

public class QuickSetAdapter  extends BaseAdapter {

	private int[] icons = {R.drawable.close_unch, R.drawable.editor_unch
			,R.drawable.all_unch, R.drawable.setting};
	/**
	 * Must stay the same length as icons, which sets getCount; cells 0 and 3 use the same drawable
	 * in both arrays.
	 */
	private int[] highlightedIcons = {R.drawable.close_unch, R.drawable.editor_ch
			,R.drawable.all_ch, R.drawable.setting};
	private Context context;
	private Cloud cloud;
	
	public QuickSetAdapter(Context c,Cloud cloud){
		this.context = c;
		this.cloud = cloud;
	}
	
	@Override 
	public int getCount() {
		return icons.length;
	}

	@Override
	public Object getItem(int position) {
		// The position itself serves as the item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if(convertView == null){
			vh = new ViewHolder();
			convertView = View.inflate(context, R.layout.quick_set_item, null);
			vh.icon = (ImageView) convertView.findViewById(R.id.item_iamges);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		
		// The plain icon is set first so positions 0 and 3 always get one. Positions 1 and 2 then
		// switch on edit mode and transparent mode.
		vh.icon.setImageResource(icons[position]);
		
		switch (position) {
		case 1:
			if(cloud.getData().isEditMode()){
				vh.icon.setImageResource(highlightedIcons[position]);
			}else{
				vh.icon.setImageResource(icons[position]);
			}
			break;
		case 2:
			if(cloud.getData().isTransparentMode()){
				vh.icon.setImageResource(highlightedIcons[position]);
			}else{
				vh.icon.setImageResource(icons[position]);
			}
			break;
		default :
			break;
		}
		
		return convertView;
	}

	public class ViewHolder{
		ImageView icon;
	}
}
