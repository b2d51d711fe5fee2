/*
 * Runs the main screen: a drag-sort grid of folders from the Cloud data, a horizontal strip of
 * icons for the opened folders, a drawer with a quick-settings grid, and a toolbar search.
 * Launching an item and removing a strip icon both run on the cloud's loop thread, where root
 * calls enable or disable the package. The opened list is then updated under a lock on cloud, and
 * view changes are posted back to the UI thread. Broadcasts keep the strip and grids in step with
 * data changed elsewhere. buildIcons must set iconLayoutParams and iconPadding before any IconView
 * is created, because each icon reads both.
 */
package com.example.bwappdoor;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.bwappdoor.folder.Folder;
import com.example.bwappdoor.gridview.AppLongClickListener;
import com.example.bwappdoor.gridview.BlackItemAdapter;
import com.example.bwappdoor.gridview.BlackSettingsDialog;
import com.example.bwappdoor.gridview.DragSortGridView;
import com.example.bwappdoor.gridview.ItemClickListener;
import com.example.bwappdoor.gridview.MainDragSortGridView;
import com.example.bwappdoor.gridview.QuickSetAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
	private Cloud cloud = null;
	public DragSortGridView gridView = null;
	public MainDragSortGridView mainGridView = null;
	private DrawerLayout drawerLayout = null;
	public BlackItemAdapter gridAdapter = null;
	private BroadcastReceiver blackChangeReceiver = null;
	private BroadcastReceiver screenReceiver = null;
	private ItemClickListener itemClickListener = null;
	private AppLongClickListener itemLongClickListener = null;
	private LinearLayout blackContainer = null;
	private ViewGroup.LayoutParams iconLayoutParams = null;
	private int iconPadding = 0;
	private Toolbar toolbar;
	private boolean searching = false;
	private ArrayList<Folder> searchResults = null;
	private MenuItem searchMenuItem;
	private SearchView searchView;
	private Paint paint = null;
	private Bitmap lockBitmap = null;

	/**
	 * Messages with what 0 refresh the grid adapter on the UI thread; every message is reported as
	 * handled. BlackChangeReceiver sends what 0 when a broadcast carries what 3.
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gridAdapter.notifyDataSetChanged();
					}
				});
			}
			return true;
		}
	});

	/**
	 * Handles two actions. A blackchange broadcast carries an int "what" (default -1) and a "pkg"
	 * string: 3 refreshes the grid through handler, 1 adds a strip icon, 0 removes one, 2
	 * refreshes both grid adapters. Codes 0, 1 and 2 act only when pkg is non-null and the strip
	 * exists, while 3 needs neither. A dataupdate broadcast rebuilds the quick menu, strip, grid
	 * adapter and listeners, the same steps as onCreate's UI block.
	 */
	public class BlackChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("bwappdoor.blackchange")) {
				int what = intent.getIntExtra("what", -1);
				String pkg = intent.getStringExtra("pkg");
				if (what == 3) {
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}

				if (pkg != null && blackContainer != null) {
					boolean notfound = true;
					if (what == 1)//更新元素
					{
						// Holds the same lock that addItem takes while it checks and extends the
						// opened list.
						synchronized (cloud) {
							// The linear scan keeps the strip free of duplicates: if any child
							// already shows pkg, nothing is added.
							for (int i = 0; i < blackContainer.getChildCount(); i++) {
								IconView ii = (IconView) blackContainer.getChildAt(i);
								if (ii.getItem().getPackageName().equals(pkg)) {
									notfound = false;
									break;
								}
							}
							// a folder that was removed again before this arrived gets no icon
							if (notfound && cloud.getData().findFolder(pkg) != null) {
								IconView ii = new IconView(MainActivity.this, cloud.getData().findFolder(pkg), true);
								ii.setImageDrawable(cloud.getAppIcon(pkg));
								blackContainer.addView(ii, iconLayoutParams);
							}
						}
					} else if (what == 0)//删除元素
					{
						synchronized (cloud) {
							// Only the first icon matching pkg is removed; the break also avoids
							// walking indices that shifted after removeViewAt.
							for (int i = 0; i < blackContainer.getChildCount(); i++) {
								IconView ii = (IconView) blackContainer.getChildAt(i);
								if (ii.getItem().getPackageName().equals(pkg)) {
									blackContainer.removeViewAt(i);
									break;
								}
							}
						}
					} else if (what == 2) {
						gridAdapter.notifyDataSetChanged();
						// The main grid's dragAdapter can still be null here, so it is refreshed
						// only when present.
						if (mainGridView.dragAdapter != null) {
							mainGridView.dragAdapter.notifyDataSetChanged();
						}
					}
				}
			} else if (intent.getAction().equals("bwappdoor.dataupdate")) {
				setupFastMenu();
				buildIcons(cloud.getData().getBlackEnableSize());
				gridView.setNumColumns(cloud.getData().getColumns());
				gridView.setMainActivity(MainActivity.this);
				// A new adapter and new listeners are built over getFolders(), so all three share
				// the list returned at this moment.
				gridAdapter = new BlackItemAdapter(cloud, cloud.getData().getFolders());
				gridView.setAdapter(gridAdapter);

				itemLongClickListener = new AppLongClickListener(cloud, MainActivity.this, cloud.getData().getFolders(), gridAdapter);
				gridView.setOnItemLongClickListener(itemLongClickListener);
				itemClickListener = new ItemClickListener(cloud, MainActivity.this, cloud.getData()
						.getFolders());
				gridView.setOnItemClickListener(itemClickListener);
			}
		}
	}

	/**
	 * Called from the loop thread by launchItem. The opened-list check and add happen under the
	 * cloud lock, so one package is listed once; the view is created on the UI thread. saveData
	 * runs outside the lock, even when the folder was already opened.
	 */
	private void addItem(final Folder ai) {
		synchronized (cloud) {
			if (cloud.getData().findOpened(ai.getPackageName()) == null) {
				cloud.getData().getOpenedFolders().add(ai);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						IconView ii = new IconView(MainActivity.this, ai, true);
						ii.setImageDrawable(ai.getIcon(cloud));
						blackContainer.addView(ii, iconLayoutParams);
					}
				});
			}
		}
		cloud.saveData();
	}

	/**
	 * Returns whether the package has a launch intent, whatever launch is; with launch false the
	 * call only probes. FLAG_ACTIVITY_NEW_TASK lets a non-activity context such as the application
	 * start it. The toast appears only when no intent exists and showNoFound is true.
	 */
	public static boolean launchApp(Context context, String pkgName, boolean launch, boolean showNoFound) {
		boolean found = false;
		Intent intent = null;
		intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (launch) {
				context.startActivity(intent);
			}
			found = true;
		} else if (showNoFound) {
			Toast.makeText(context, "找不到该应用入口", Toast.LENGTH_SHORT).show();
		}

		return found;
	}

	/**
	 * Called on each resume while the accessibility service is enabled, so the service may get
	 * several start requests.
	 */
	public void startAutoKillService() {
		Intent intent = new Intent(this, AutoKillService.class);
		startService(intent);
	}

	/**
	 * One strip icon per opened folder. A tap launches the package, a long press flips the
	 * folder's lock flag and redraws the badge, and a full upward swipe removes it through
	 * removeItem.
	 */
	private class IconView extends AppCompatImageView {
		private Folder item;
		/**
		 * Y of the last ACTION_DOWN in view coordinates; each move measures against it.
		 */
		private float touchStartY;

		public IconView(MainActivity context, Folder item, boolean animate) {
			super(context);
			this.item = item;
			setupIcon();
		}

		private void setupIcon() {
			// Top padding equals the largest swipe offset, so scrolling the content up by
			// iconPadding moves the image into that gap.
			setPadding(0, iconPadding, 0, 0);
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the application context; launchApp's new-task flag allows that.
					launchApp(cloud, item.getPackageName(), true, true);
				}
			});

			setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The flag changes only in the Folder object; this listener does not call
					// saveData.
					item.setLocked(!item.isLocked());
					invalidate();
					return true;
				}
			});

			// paint and lockBitmap are activity fields shared by every icon. The first icon
			// creates them, with the lock drawable scaled to a 20dp square, and later icons skip
			// this because paint is already set.
			if (paint == null) {
				paint = new Paint();
				int size = (int) CommonUtils.dpToPx(20);
				lockBitmap = CommonUtils.scaleBitmap(CommonUtils.drawableToBitmap(ContextCompat.getDrawable(cloud, R.drawable.h_lock)), size, size);
			}
		}

		public Folder getItem() {
			return item;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (item.isLocked()) {
				// Draws the badge in the top-right corner: x is the view width minus the bitmap
				// width, y is iconPadding, the top of the image area below the padding.
				canvas.drawBitmap(lockBitmap, getWidth() - lockBitmap.getWidth(), iconPadding, paint);
			}
		}

		/**
		 * Parent interception is disallowed on every event so an upward swipe reaches this icon.
		 * It is released only when a move has no vertical change, which lets the container take
		 * horizontal scrolls. super.onTouchEvent still runs so click and long click keep working;
		 * a swipe-to-remove drops the click that super posted on release.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			getParent().requestDisallowInterceptTouchEvent(true);
			super.onTouchEvent(event);
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStartY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// Positive when the finger moves up. Example: down at y=100, move to y=80,
					// moveY=20; with iconPadding 30px the icon scrolls 20px, and a move to y=60
					// (moveY=40) is held at 30.
					int moveY = (int) (touchStartY - event.getY());
					if (moveY == 0) {
						getParent().requestDisallowInterceptTouchEvent(false);
					}
					// An upward drag scrolls the icon by the drag distance, capped at iconPadding
					// (10dp); back down to the start or below, it is at rest. A drag of exactly
					// iconPadding matches neither branch and leaves the scroll as it was.
					if (moveY < iconPadding) {
						scrollTo(0, Math.max(moveY, 0));
					} else if (moveY > iconPadding) {
						scrollTo(0, iconPadding);
					}

					break;

				case MotionEvent.ACTION_UP:
					// Releasing at the full iconPadding offset counts as a swipe-to-remove. Any
					// shorter release snaps the icon back and stays a tap.
					if (getScrollY() == iconPadding) {
						cancelPendingInputEvents();
						removeItem(item, this);
					} else {
						scrollTo(0, 0);
					}
					break;

			}
			// Every event is consumed, so the parent acts on this gesture only through
			// interception.
			return true;
		}
	}

	public void relayoutIcons(int enableSize) {
		buildIcons(enableSize);
	}

	public void removeItem(final Folder folder, final View ii) {
		// The view is removed at once, before the root call on the loop thread. The data entry is
		// dropped and saved only when disabling succeeds. On failure the view is added back, at rest,
		// at the end of the container, not at its old index.
		blackContainer.removeView(ii);

		// disablePackage runs on the loop thread, so the root call stays off the UI thread; the
		// data update and save on success run there too.
		cloud.getLoopThread().getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (RootChecker.disablePackage(folder.getPackageName(), cloud)) {
					cloud.getData().removeOpened(folder.getPackageName());
					cloud.saveData();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ii.scrollTo(0, 0);
							blackContainer.addView(ii, iconLayoutParams);
						}
					});
					Toast.makeText(cloud, "请检查root权限", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * On the loop thread: if the package has an entry, it is added to the strip, and launched only
	 * when showNoFound is true, because that argument is passed as launch. Otherwise the package
	 * is enabled through root, launched the same way and added to the strip. The add happens even
	 * if this second launchApp finds no entry. A failed enable only shows a toast.
	 */
	public void launchItem(final Folder folder, final boolean showNoFound) {
		cloud.getLoopThread().getHandler().post(new Runnable() {
			@Override
			public void run() {
				boolean found = MainActivity.launchApp(MainActivity.this, folder.getPackageName(), showNoFound, false);
				if (found) {
					addItem(folder);
				} else {
					boolean start = RootChecker.enablePackage(folder.getPackageName(), cloud);
					if (start) {
						MainActivity.launchApp(MainActivity.this, folder.getPackageName(), showNoFound, true);
						addItem(folder);
					} else {
						Toast.makeText(cloud, "请检查root权限", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

	}

	/**
	 * Rebuilds the strip from the opened list in list order, first clearing every child view.
	 */
	public void buildIcons(int enableSize) {
		blackContainer.removeAllViews();

		// LayoutTransition.disableTransitionType needs API 16, hence the guard; below it the strip
		// gets no transition.
		if (Build.VERSION.SDK_INT >= 16) {
			LayoutTransition transition = new LayoutTransition();
			transition.setDuration(200);
			// With CHANGING off and zero start delays, only appearing and disappearing animate,
			// and neighbouring icons start moving at once.
			transition.disableTransitionType(LayoutTransition.CHANGING);
			// 将各种情况的delay设置为0：
			transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
			transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
			blackContainer.setLayoutTransition(transition);
		}

		ArrayList<Folder> openedList = cloud.getData().getOpenedFolders();
		float w = 0;
		// Icon width follows the opened-icon size setting: 0 gives 40dp, 1 gives 45dp, anything else
		// 50dp. Height adds 10dp for the top padding, so setting 1 gives a 45x55dp icon.
		if (enableSize == 0) {
			w = 40f;
		} else if (enableSize == 1) {
			w = 45f;
		} else {
			w = 50f;
		}

		iconLayoutParams = new ViewGroup.LayoutParams((int) CommonUtils.dpToPx(w), (int) CommonUtils.dpToPx(w + 10));
		// IconView reads this for its padding, swipe cap and badge position, so it must be set
		// before the loop creates icons.
		iconPadding = (int) CommonUtils.dpToPx(10);
		for (int i = 0; i < openedList.size(); i++) {
			IconView iv = new IconView(MainActivity.this, openedList.get(i), false);

			iv.setImageDrawable(openedList.get(i).getIcon(cloud));
			blackContainer.addView(iv, iconLayoutParams);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes, in order, the drawer, the search, then edit mode. With none open the task
		// moves to the back, so the activity is not finished.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else if (searching) {
			endSearch();
		} else if (mainGridView.isEditing()) {
			mainGridView.exitEditMode();
		} else {
			moveTaskToBack(true);
		}
	}

	/**
	 * Switches the adapter and both listeners to searchResults, the one list that
	 * onQueryTextChange refills in place, and pauses long clicks. Since the list starts empty, the
	 * grid is blank until text is typed. Edit mode is left first.
	 */
	private void startSearch() {
		if (mainGridView.isEditing()) {
			mainGridView.exitEditMode();
		}
		searching = true;
		if (searchResults == null) {
			searchResults = new ArrayList<Folder>();
		}
		gridAdapter.setItems(searchResults);
		itemClickListener.setItems(searchResults);
		itemLongClickListener.setApps(searchResults);
		itemLongClickListener.setPaused(true);
		gridAdapter.notifyDataSetChanged();
		InputMethodManager imm = cloud.getImm();
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Guarded by the searching flag, so repeat calls from back, close, onPause and onStop do
	 * nothing after the first. It restores the full folder list to the adapter and listeners.
	 */
	private void endSearch() {
		if (searching) {
			searching = false;
			gridAdapter.setItems(cloud.getData().getFolders());
			itemClickListener.setItems(cloud.getData().getFolders());
			itemLongClickListener.setApps(cloud.getData().getFolders());
			itemLongClickListener.setPaused(false);
			gridAdapter.notifyDataSetChanged();
			searchView.onActionViewCollapsed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application object is the Cloud; initData must run before any getData() read below.
		cloud = (Cloud) getApplicationContext();
		cloud.initData();
		// In transparent mode the theme has to be applied before setContentView to take effect.
		// This is also why the transparent toggle below only applies after a restart.
		if (cloud.getData().isTransparentMode()) {
			setTheme(R.style.TranslucentTheme);
			setContentView(R.layout.text_main_activity);
		} else {
			setContentView(R.layout.text_main_activity);
			findViewById(R.id.main_back).setBackgroundColor(0xffe0e0e0);
		}

		CommonUtils.setViewHeightToStatusBar(this);

		// Must run before the posted block, which uses gridView, blackContainer and mainGridView.
		initViews();

		// The setup is posted to the loop thread. UI work inside is posted back with
		// runOnUiThread, while receiver registration, first-run handling and search preparation
		// stay on the loop thread.
		cloud.getLoopThread().getHandler().post(new Runnable() {
			@Override
			public void run() {
				// black icons----------------
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// black icons--------
						setupFastMenu();

						buildIcons(cloud.getData().getBlackEnableSize());
						// grid view----------
						gridView.setNumColumns(cloud.getData().getColumns());
						gridView.setMainActivity(MainActivity.this);
						gridAdapter = new BlackItemAdapter(cloud, cloud.getData().getFolders());
						gridView.setAdapter(gridAdapter);

						itemLongClickListener = new AppLongClickListener(cloud, MainActivity.this, cloud.getData().getFolders(), gridAdapter);
						gridView.setOnItemLongClickListener(itemLongClickListener);
						itemClickListener = new ItemClickListener(cloud, MainActivity.this, cloud
								.getData().getFolders());
						gridView.setOnItemClickListener(itemClickListener);
					}
				});
				// recv---------------------

				blackChangeReceiver = new BlackChangeReceiver();
				IntentFilter blackChangeFilter = new IntentFilter();
				blackChangeFilter.addAction("bwappdoor.blackchange");
				blackChangeFilter.addAction("bwappdoor.dataupdate");
				registerReceiver(blackChangeReceiver, blackChangeFilter);
				// The second receiver listens for screen off and screen on.
				screenReceiver = new Timing();
				IntentFilter screenFilter = new IntentFilter();
				screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
				screenFilter.addAction(Intent.ACTION_SCREEN_ON);
				registerReceiver(screenReceiver, screenFilter);
				//start-------------------

				File doneFile = new File("/data/data/com.example.bwappdoor/files/done");
				// The empty marker file records that Help was shown once. If createNewFile fails,
				// no marker exists, so Help opens again on the next start.
				if (!doneFile.exists()) {
					File folder = new File("/data/data/com.example.bwappdoor/files");
					if (!folder.exists()) {
						folder.mkdir();
					}

					try {
						doneFile.createNewFile();
					} catch (IOException e) {
						Log.d("First Start", Log.getStackTraceString(e));
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(getApplicationContext(), Help.class);
							startActivity(intent);
						}
					});
				}
				// Called only for its side effect; the return value is discarded.
				cloud.getSuOutputStream();

				// Every folder in the flattened tree gets prepareSearch here, off the UI thread;
				// onQueryTextChange then filters the same flattened list with matches.
				for (Folder f: cloud.getData().flattenFolders()){
					f.prepareSearch(cloud);
				}
			}
		});
	}

	/**
	 * Builds a new quick-menu adapter on each call (onCreate and dataupdate). Positions 0 to 3
	 * open the settings dialog, toggle edit mode, toggle transparent mode and open MenuActivity.
	 * Each toggle calls notifyDataSetChanged so the grid reflects the new flag.
	 */
	private void setupFastMenu() {
		final GridView fastMenu = (GridView) findViewById(R.id.fastmenugridview);
		fastMenuAdapter = new QuickSetAdapter(MainActivity.this, cloud);
		fastMenu.setAdapter(fastMenuAdapter);
		fastMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						new BlackSettingsDialog(MainActivity.this, cloud).show();
						break;

					case 1:
						if (cloud.getData().isEditMode()) {
							cloud.getData().setEditMode(false);

							Toast.makeText(cloud, "编辑模式：关闭", Toast.LENGTH_SHORT).show();
						} else {
							cloud.getData().setEditMode(true);

							Toast.makeText(cloud, "编辑模式：开启", Toast.LENGTH_SHORT).show();
						}

						fastMenuAdapter.notifyDataSetChanged();
						break;

					case 2:
						if (cloud.getData().isTransparentMode()) {
							cloud.getData().setTransparentMode(false);

							Toast.makeText(cloud, "透明模式：关闭 重启黑白门生效", Toast.LENGTH_SHORT).show();
						} else {
							cloud.getData().setTransparentMode(true);

							Toast.makeText(cloud, "透明模式：开启 重启黑白门生效", Toast.LENGTH_SHORT).show();
						}
						fastMenuAdapter.notifyDataSetChanged();
						break;

					case 3:
						// Set before leaving so that onResume, on return, clears it and skips the
						// password screen.
						cloud.setGotoOtherActivity(true);
						final Intent intent = new Intent(MainActivity.this, MenuActivity.class);
						startActivityForResult(intent, 1);
						break;
				}
			}
		});
	}

	/**
	 * Assigned by setupFastMenu and read by its click listener for the refresh after a toggle.
	 */
	private QuickSetAdapter fastMenuAdapter;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tool_bar_menu, menu);
		searchMenuItem = menu.findItem(R.id.search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setQueryHint("在黑白门中搜索");
		AppCompatImageView iv = (AppCompatImageView) searchView.findViewById(R.id.search_button);
		// Returning false leaves the SearchView's own close handling in place after endSearch.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				endSearch();
				return false;
			}
		});
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// searchResults is null until the first startSearch, so typing before that filters
				// nothing. After that the list is cleared and refilled with every flattened folder
				// that matches, then the grid redraws.
				if (searchResults != null) {
					searchResults.clear();
					for(Folder f :cloud.getData().flattenFolders()) {
						if (f.matches(cloud, newText)) {
							searchResults.add(f);
						}
					}

					gridAdapter.notifyDataSetChanged();
				}
				return true;
			}
		});

		return true;
	}

	private void initViews() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The transparent scrim keeps the content behind an open drawer from dimming.
		drawerLayout.setScrimColor(0x00000000);
		gridView = (DragSortGridView) findViewById(R.id.grid_view);
		blackContainer = (LinearLayout) findViewById(R.id.black_enabled);
		RelativeLayout leftLayout = (RelativeLayout) findViewById(R.id.left_rl);
		leftLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(Gravity.START);
			}
		});
		mainGridView = (MainDragSortGridView) findViewById(R.id.main_drag);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
		// syncState sets the toolbar toggle icon to the drawer's current state, and the listener
		// keeps it updated as the drawer moves.
		toggle.syncState();
		drawerLayout.addDrawerListener(toggle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers are registered from the loop thread in onCreate; here they are
		// unregistered on the UI thread.
		unregisterReceiver(blackChangeReceiver);
		unregisterReceiver(screenReceiver);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The menu key reaches onKeyDown before the support library's action bar takes it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			// For the menu key, events other than ACTION_DOWN are consumed at once, and
			// ACTION_DOWN returns onKeyDown's result, which is true. So this key never reaches
			// super.dispatchKeyEvent.
			return event.getAction() != KeyEvent.ACTION_DOWN || onKeyDown(event.getKeyCode(), event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isprocessed = false;
		// The menu key toggles the drawer and always counts as handled; other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.openDrawer(Gravity.START);
			} else {
				drawerLayout.closeDrawer(Gravity.START);
			}
			isprocessed = true;
		} else {
			isprocessed = super.onKeyDown(keyCode, event);
		}
		return isprocessed;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Data is saved before the search and edit-mode states are left, so a return shows the
		// full grid outside edit mode.
		cloud.saveData();

		endSearch();
		mainGridView.exitEditMode();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (CommonUtils.isAccessibilityServiceEnabled(cloud)) {
			startAutoKillService();
		}

		// Password gate. Returning from this app's own activity clears that flag and skips it, and
		// so does a set PWDOK flag. Otherwise, when a password exists, PassWordActivity opens on
		// every resume with password-on-wake, or else only while hasFirstShowPWD is false.
		if (cloud.isGotoOtherActivity()) {
			cloud.setGotoOtherActivity(false);
		} else if (cloud.isPWDOK()) {
			cloud.setPWDOK(false);
		} else {
			if (cloud.getData().getPassword() != null) {
				if (cloud.getData().isPasswordOnWake()) {
					startActivity(new Intent(this, PassWordActivity.class));
				} else if (!cloud.hasFirstShowPWD()) {
					startActivity(new Intent(this, PassWordActivity.class));
				}
			}
		}


	}

	@Override
	protected void onStop() {
		// Search is left before super.onStop, as onPause already does.
		endSearch();
		super.onStop();
	}

}
