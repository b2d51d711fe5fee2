/*
 * Overlays two DragSortGridView children, the main grid at index 0 and an edit grid at index 1,
 * plus a drag FrameLayout added on the first layout. Each touch is routed to exactly one grid,
 * depending on whether edit mode is on. Entering and leaving edit mode cross-fade the grids, and
 * the edit grid slides by a tenth of the height. handleDrop moves a dragged view between the grids
 * and flags the next touch to seed that grid's drag position.
 */
package com.example.bwappdoor.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.example.bwappdoor.Cloud;
import com.example.bwappdoor.MainActivity;
import com.example.bwappdoor.folder.Folder;

import java.util.ArrayList;

public class MainDragSortGridView extends FrameLayout {
    /**
     * True while the edit grid is shown. It is set when the opening animation starts and cleared
     * when the closing one starts.
     */
    private boolean editing = false;
    private Cloud cloud = null;
    public DragSortGridView dragGrid = null;
    private DragSortGridView mainGrid = null;
    /**
     * Created on the first enterEditMode and reused afterwards with new items.
     */
    public BlackItemAdapter dragAdapter = null;
    private FrameLayout dragFrame = null;
    /**
     * Set by handleDrop so that the next dispatched touch hands its raw position to the grid that
     * now owns the drag.
     */
    private boolean touchPending = false;
    /**
     * Slide distance of the edit grid animations, recomputed on each layout: a height of 1200
     * gives 120. It is 0 before the first layout.
     */
    private int slideHeight = 0;

    public MainDragSortGridView(Context context) {
        super(context);
        cloud = (Cloud)context.getApplicationContext();
    }

    public MainDragSortGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cloud = (Cloud)context.getApplicationContext();
    }

    public void exitEditMode() {
        // Does nothing outside edit mode. editing is cleared when the animation starts, so touches
        // return to the main grid at once; the edit grid is hidden only after its slide down ends.
        if (editing) {
            AnimationSet as = new AnimationSet(true);
            AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
            TranslateAnimation ta = new TranslateAnimation(0, 0, 0, slideHeight);
            as.setDuration(150);
            as.addAnimation(aa);
            as.addAnimation(ta);
            // Fill-after holds the faded, shifted state until clearAnimation runs at the end.
            as.setFillAfter(true);
            as.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    editing = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dragGrid.clearAnimation();
                    dragGrid.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            AlphaAnimation invaa = new AlphaAnimation(0.0f, 1.0f);
            invaa.setDuration(150);
            invaa.setFillAfter(true);
            mainGrid.startAnimation(invaa);
            dragGrid.startAnimation(as);
        }
    }

    /**
     * Toggles the mode. When editing, the dropped item is handed to the main grid and edit mode
     * ends; otherwise edit mode opens and the item is handed to the edit grid. Either grid drags it
     * on there. touchPending makes the next touch seed the active grid's last location.
     */
    public void handleDrop(View view, Folder target, Cloud cloud, MainActivity activity, ArrayList<Folder> items) {
        if (editing) {
            mainGrid.addItem(view, target);
            exitEditMode();
        } else {
            enterEditMode(cloud, items, activity);
            dragGrid.addItem(view, target);
        }
        touchPending = true;
    }

    public void enterEditMode(Cloud cloud, ArrayList<Folder> items, MainActivity activity) {
        // On first use the adapter is created and linked to the main grid's adapter, so saves
        // redraw the main grid. Later calls swap in the new list. Click listeners are rebuilt each
        // time so they resolve positions against the current list.
        if (dragAdapter == null) {
            dragGrid.setMainActivity(activity);
            dragAdapter = new BlackItemAdapter(cloud, items);
            dragAdapter.setParentAdapter(mainGrid.getDragAdapter());
            dragGrid.setAdapter(dragAdapter);
        } else {
            dragAdapter.setItems(items);
            dragAdapter.notifyDataSetChanged();
        }
        dragGrid.setOnItemClickListener(new ItemClickListener(this.cloud, activity, items));
        dragGrid.setOnItemLongClickListener(new AppLongClickListener(this.cloud, activity, items, dragAdapter));

        AnimationSet as = new AnimationSet(true);
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        TranslateAnimation ta = new TranslateAnimation(0, 0, slideHeight, 0);
        as.setDuration(150);
        as.addAnimation(aa);
        as.addAnimation(ta);
        as.setFillAfter(true);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible as the animation starts, because the edit grid is invisible outside
                // edit mode.
                dragGrid.setVisibility(View.VISIBLE);
                editing = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AlphaAnimation invaa = new AlphaAnimation(1.0f, 0.0f);
        invaa.setDuration(150);
        invaa.setFillAfter(true);
        mainGrid.startAnimation(invaa);
        dragGrid.startAnimation(as);
    }

    public boolean isEditing() {
        return editing;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is always consumed and forwarded to a single grid, so the two overlapping
        // grids never both react to one touch.
        if (editing) {
            if (touchPending) {
                dragGrid.setLastLocation(new float[]{event.getRawX(),event.getRawY()});
                touchPending = false;
            }
            dragGrid.dispatchTouchEvent(event);
        } else {
            if (touchPending) {
                mainGrid.setLastLocation(new float[]{event.getRawX(),event.getRawY()});
                touchPending = false;
            }
            mainGrid.dispatchTouchEvent(event);
        }
        return true;
    }

    public FrameLayout getDragFrame() {
        return dragFrame;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are resolved on the first layout. Until then mainGrid, dragGrid and dragFrame
        // are null, so edit-mode calls and touch dispatch need a layout pass first.
        if (mainGrid == null) {
            mainGrid = (DragSortGridView)getChildAt(0);
            dragGrid = (DragSortGridView)getChildAt(1);
            dragGrid.setNumColumns(cloud.getData().getColumns());
            dragFrame = new FrameLayout(cloud);
            // Added last, so the drag frame draws above both grids.
            addView(dragFrame);
        }
        mainGrid.layout(0, 0, r - l, b - t);
        slideHeight = (b - t)/10;
        dragGrid.layout(0, 0, r - l, b - t);
        // Visibility is reapplied on every layout to keep it in step with editing.
        if (editing)
            dragGrid.setVisibility(View.VISIBLE);
        else
            dragGrid.setVisibility(View.INVISIBLE);
        dragFrame.layout(0, 0, r - l, b - t);
    }

}
