/*
 * Long-press handler for the grid of hidden apps and folders. Outside edit mode it opens a menu
 * for the pressed entry, and its delete paths go through removeApp. An entry whose getApps() is
 * null is handled as one app, with launch, desktop-shortcut and remove choices; any other entry is
 * a folder with a single remove choice. removeApp takes the package out of cloud's data under a
 * lock, posts a grid refresh to the UI thread and may uninstall the package with a root shell
 * command. Positions index straight into apps, so any list given to setApps must be in the grid's
 * order.
 */
package com.example.bwappdoor.gridview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Toast;

import com.example.bwappdoor.Cloud;
import com.example.bwappdoor.CommonUtils;
import com.example.bwappdoor.MainActivity;
import com.example.bwappdoor.RootChecker;
import com.example.bwappdoor.ShortcutHelper;
import com.example.bwappdoor.folder.Folder;

import java.util.ArrayList;
import java.util.List;

public class AppLongClickListener implements OnItemLongClickListener {
	private Cloud			cloud = null;
	private List<Folder>	apps = null;
	private MainActivity	activity = null;
	private BlackItemAdapter adapter = null;
	private boolean			paused = false;
	
	public AppLongClickListener(Cloud c, MainActivity a, List<Folder> ap, BlackItemAdapter badp) {
		this.cloud = c;
		this.apps = ap;
		this.activity = a;
		this.adapter = badp;
	}
	
	/**
	 * Acts only when the root check passes; otherwise it shows a toast. With refresh false, the
	 * caller must refresh the grid itself.
	 */
	private void removeApp(String packageName, boolean uninstall, boolean refresh) {
		if(RootChecker.enablePackage(packageName, cloud)) {
			// Both removals run while holding cloud's monitor, so other code synchronizing on
			// cloud sees them as one step.
			synchronized(cloud) {
				cloud.getData().removeOpened(packageName);
				cloud.getData().removeFromFolders(packageName);
			}
			if(refresh) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.gridAdapter.notifyDataSetChanged();
						// The activity's own adapter is always notified; this listener's adapter
						// is notified as well only when it is a different object, so one adapter
						// is never notified twice.
						if(activity.gridAdapter != adapter) {
							adapter.notifyDataSetChanged();
						}
						activity.buildIcons(cloud.getData().getBlackEnableSize());
					}
				});
			}
			
			// The uninstall command is issued after the refresh has been posted, so the grid
			// update does not wait on it.
			if(uninstall) {
				RootChecker.execute("pm uninstall " + packageName, cloud, null);
			}
		}
		else {
			Toast.makeText(cloud, "请检查root权限", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void setApps(List<Folder> ap) {
		this.apps = ap;
	}
	
	public void setPaused(boolean p) {
		this.paused = p;
	}
	
	public boolean isEnabled() {
		return paused ? false : cloud.getData().isEditMode();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Menus open only outside edit mode and for positions inside apps; any other press gets no
		// dialog but is still consumed by the true return below.
		if(!cloud.getData().isEditMode() && position < apps.size()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(apps.get(position).getLabel(cloud));
			
			if(apps.get(position).getApps() == null) {
				builder.setItems(
					new String[] {"激活该应用", "发送快捷方式到桌面", "删除该应用"},
					new OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Folder folder = apps.get(position);
							switch(which) {
							case 0 :
								//激活应用
								activity.launchItem(folder, false);
								break;
							case 1 :
								//发送快捷方式到桌面
								ShortcutHelper.createShortcut(folder.getLabel(cloud), folder.getPackageName(), 
										CommonUtils.drawableToBitmap(folder.getIcon(cloud)), cloud);
								break;
							case 2 :
								// Removing needs a second confirmation: the positive button only
								// drops the app from the data, the neutral button also uninstalls
								// it, and cancel does nothing.
								new AlertDialog.Builder(activity)
								.setTitle("确认要从黑门中移除 " + folder.getLabel(cloud) + " 吗？")
								.setPositiveButton("确认", new OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										removeApp(folder.getPackageName(), false, true);
									}
								})
								.setNegativeButton("取消", null)
								.setNeutralButton("移除并从手机中卸载", new OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										removeApp(folder.getPackageName(), true, true);
									}
								})
								.show();
								break;
							}
						}
				});
			}
			else {
				builder.setItems(
					new String[] {"删除该文件夹"},
					new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							switch(which) {
							case 0 :
								new AlertDialog.Builder(activity)
								.setTitle("确认要从黑门中移除 " + apps.get(position).getLabel(cloud) + " 吗？其内部的应用将全部被移除")
								.setPositiveButton("确认", new OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The loop runs over a copy, so any change removeApp makes
										// to the folder's list cannot disturb it. Refresh is false
										// here so the grid is redrawn once, below, instead of once
										// per app.
										for(Folder f : new ArrayList<>(apps.get(position).getApps())) {
											removeApp(f.getPackageName(), false, false);
										}
										cloud.getData().getFolders().remove(apps.get(position));
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												activity.gridAdapter.notifyDataSetChanged();
												activity.buildIcons(cloud.getData().getBlackEnableSize());
											}
										});
									}
								})
								.setNegativeButton("取消", null)
								.show();
								break;
							}
						}
					});
			}
			builder.create().show();
		}
		
		// Returning true consumes the long press, so the grid does not also treat it as a normal
		// click.
		return true;
	}
}
