/*
 * Shows items in a grid inside a scroll view and lets the user long-press an item to drag a
 * floating copy of it, reorder items, or drop it onto a folder. Every touch is intercepted here;
 * onTouchEvent sends it either to the scroll view or grid, or to handleTouch while dragging, and
 * also feeds a GestureDetector. onShowPress posts a LONG_PRESS message that starts the drag after
 * 430 ms, and onScroll then moves the copy and calls hitTest and moveItem. The global layout
 * listener measures item sizes, sets laidOut and replays moves queued before layout. Hovering a
 * folder for a second fires dropItem via FolderHoverTimer, and holding an item still for a second
 * runs LongPressTask.
 */
package com.example.bwappdoor.gridview;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ScrollView;

import com.example.bwappdoor.Cloud;
import com.example.bwappdoor.MainActivity;
import com.example.bwappdoor.R;
import com.example.bwappdoor.CommonUtils;
import com.example.bwappdoor.folder.Folder;

import java.util.ArrayList;

/**
 * 支持拖放排序的GridView。
 * 
 * 包含了{@link BlackItemAdapter}实例。
 * 
 * 关于拖放：拖动gridview中的一个项时，
 *      首先把源视图隐藏起来(INVISIBLE)，用适配器为该项生成一个view，
 *      并放在父视图提供的拖动框架布局(getDragFrame)里随手指移动。
 * 
 * 使用方法：像{@link GridView}一样用{@link #setAdapter(BlackItemAdapter)}，
 * {@link #setOnItemLongClickListener(AppLongClickListener)} 和 {@link #setNumColumns(int)} 来设定gridview
 * 
 */
public class DragSortGridView extends FrameLayout {

    //The application context.
    private Cloud app;

    //The number of columns gridview displays.
    protected int numColumns = 3;

    //The standard height of items in gridview counted in pixels(px).
    protected int itemHeight = 0;

    /**
     * Column width in pixels, read from ColumnGridView.getColumnWidth on each layout; like
     * itemHeight it stays 0 until the first layout, and hitTest returns its default result while
     * itemHeight is 0.
     */
    protected int itemWidth = 0;

    // the count of all items in gridview.
    protected int itemCount = 0;

    //GridView总高度，单位像素。
    protected int contentHeight = 0;

    //The frame layout from the parent that holds the dragged view.
    private FrameLayout dragFrame;

    //The adapter of gridview.
    private BlackItemAdapter adapter;

    //The inner gridview.
    protected ColumnGridView gridView;

    /**
     * The TrackingScrollView that holds gridView and keeps scrollOffset current; touches go to it
     * rather than to the grid only while autoScrollEnabled is true.
     */
    private ScrollView scrollView;

    /**
     * Set through setMainActivity; used to leave edit mode from a folder preview, and passed to
     * the parent's handleDrop when the folder timer drops an item.
     */
    private MainActivity mainActivity;

    //The position userdragging item is at.
    private int dragPosition = -1;

    //The view is being moved on screen.
    private View dragView;

    //The source view userdragging item.
    private View sourceView;

    //The children views of gridview.
    private ArrayList<View> childViews = new ArrayList<View>();

    //The offset of gridview while scrolling.
    private int scrollOffset = 0;

    //The last edge zone when userdragging near top (-1) or bottom (1) edge of gridview, while == 0 when dragging at neither edge.
    private int lastEdgeZone = 0;

    //False when the content is not taller than the view, so there is nothing to scroll.
    private boolean autoScrollEnabled = true;

    //Whether an item is being dragged.
    private boolean dragging = false;

    //Whether item sizes have been measured since the last data change.
    private boolean laidOut = false;

    /**
     * The current auto-scroll animation; autoScroll detaches its update listener before starting
     * another, so only the newest animation moves the scroll view.
     */
    private ValueAnimator scrollAnimator;

    //Position of the first move event of the current drag.
    private float downX, downY;

    //Whether items were moved during the drag.
    private boolean orderChanged = false;

    //The OnTouchListener set by client.
    private View.OnTouchListener userTouchListener;

    // Receive change count of gridview's data.
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            itemCount = adapter.getCount();
            childViews.clear();
            itemWidth = itemHeight = contentHeight = 0; //Reset these params so they are measured again.
            // Clearing laidOut makes onTouchEvent ignore touches and makes moveItem queue moves
            // until onGlobalLayout rebuilds childViews and sizes.
            laidOut = false;
        }

        @Override
        public void onInvalidated() {
            // Only the count is refreshed here; childViews, sizes and laidOut are kept.
            itemCount = adapter.getCount();
        }
    };

    //Hide the last child once laid out, after an item was added by addItem().
    private boolean pendingPlaceholder = false;

    //The long click listener set by client; while it reports disabled, dragging is off.
    private AppLongClickListener longClickListener;

    public DragSortGridView(Context context) {
        super(context);
        init();
    }

    public DragSortGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setMainActivity(MainActivity activity)
    {
        mainActivity = activity;
    }

    /**
     * Builds the hierarchy this frame, then the scroll view, then the grid. The cast requires the
     * application object to be a Cloud, or a ClassCastException is thrown.
     */
    private void init()
    {
        app = (Cloud) getContext().getApplicationContext();

        gridView = new ColumnGridView(app);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // A ColorDrawable with its default colour is transparent, so pressed items show no
        // selector highlight.
        gridView.setSelector(new ColorDrawable());
        // Runs after every layout pass of the grid, so childViews, cell offsets and sizes are
        // rebuilt each time the grid lays out again, for example after notifyDataSetChanged.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                childViews.clear();
                for (int i = 0; i < gridView.getChildCount(); i++)
                {
                    View ch = gridView.getChildAt(i);
                    // tag holds the child's current offset in cells
                    ch.setTag(0x95279527, new int[]{0,0});
                    // Removes fill-after translations left by animateMove, so each child sits on
                    // its laid-out cell again, matching the zero offset just stored in its tag.
                    ch.clearAnimation();
                    childViews.add(ch);
                }
                if (!childViews.isEmpty())
                    itemHeight = childViews.get(0).getHeight();
                itemWidth = gridView.getColumnWidth();
                // Rows are rounded up: 7 items in 3 columns gives 7 / 3 + 1 = 3 rows, while 6
                // items gives exactly 2 rows.
                if (itemCount % numColumns == 0)
                    contentHeight = itemHeight * itemCount /numColumns;
                else
                    contentHeight = itemHeight * (itemCount / numColumns + 1);
                // For example, content 900 px in a 600 px view enables auto-scroll, with up to 300
                // px to scroll; content 600 px disables it.
                autoScrollEnabled = (contentHeight - getHeight()) > 0;
                laidOut = true;
                // Replays moves queued by moveItem while the grid was not yet laid out, once.
                for (int i = 0; i < pendingFroms.size(); i++) {
                    // laidOut is already true here, so each replayed call takes the animated
                    // branch and is not queued again.
                    moveItem(pendingFroms.get(i), pendingTos.get(i));
                    performClick();
                }
                pendingFroms.clear();
                pendingTos.clear();
                if (pendingPlaceholder)
                {
                    // pendingPlaceholder is set by addItem; the last child is the newly appended
                    // item, hidden so the dragged copy stands in for it. Storing it in sourceView
                    // lets endDrag make it visible again.
                    sourceView = gridView.getChildAt(adapter.getCount() - 1);
                    sourceView.setVisibility(INVISIBLE);
                    pendingPlaceholder = false;
                }
            }
        });

        // The scroll view reports each scroll through onScrollChanged, keeping scrollOffset
        // current for hitTest and autoScroll.
        scrollView = new TrackingScrollView(app);
        scrollView.setVerticalScrollBarEnabled(false);
        addView(scrollView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.addView(gridView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        gestureDetector = new GestureDetector(app, gestureListener);
        // The detector's own long press is off because the long press is built from onShowPress
        // plus a delayed LONG_PRESS message.
        gestureDetector.setIsLongpressEnabled(false);

        gridView.setNumColumns(numColumns);
    }

    private void beginDrag(int dragPos)
    {
        // dragPos indexes childViews, which onGlobalLayout fills in child order and moveItem keeps
        // in displayed order; the view's index among the grid's children is then used as the
        // adapter position to build the floating copy.
        sourceView = childViews.get(dragPos);
        int item = gridView.indexOfChild(sourceView);
        if (dragFrame == null)
            dragFrame = ((MainDragSortGridView)getParent()).getDragFrame();
        dragView = adapter.getView(item, dragView, dragFrame);
        // Hidden rather than removed, so the empty cell stays in place until endDrag makes it
        // visible.
        sourceView.setVisibility(INVISIBLE);
        dragFrame.addView(dragView, itemWidth, itemHeight);
        int[] srcLoc = new int[2];
        int[] frameLoc = new int[2];
        sourceView.getLocationOnScreen(srcLoc);
        dragFrame.getLocationOnScreen(frameLoc);
        // Screen positions are turned into frame-relative ones so the copy starts exactly over the
        // source: a source at (300, 500) and a frame at (0, 200) put the copy at (300, 300).
        dragView.setX(srcLoc[0] - frameLoc[0]);
        dragView.setY(srcLoc[1] - frameLoc[1]);
        // Scaling by 1.2 about the view's centre makes the copy look lifted above the grid.
        dragView.setScaleX(1.2f);
        dragView.setScaleY(1.2f);
    }

    private void animateMove(int from, int to)
    {
        // The tag holds the view's offset in whole cells; with RELATIVE_TO_SELF an offset of 1
        // moves the view by its own width or height. With 3 columns, moving slot 3 to slot 2 gives
        // dx = 2 - 0 = 2 and dy = 0 - 1 = -1, so it slides right two cells and up one.
        View v = childViews.get(from);
        int origX = ((int[])v.getTag(0x95279527))[0];
        int origY = ((int[])v.getTag(0x95279527))[1];
        int newX = origX + (to % numColumns - from % numColumns);
        int newY = origY + (to / numColumns - from / numColumns);
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                origX,
                Animation.RELATIVE_TO_SELF,
                newX,
                Animation.RELATIVE_TO_SELF,
                origY,
                Animation.RELATIVE_TO_SELF,
                newY);
        animation.setDuration(250);
        // fillAfter keeps the view at its new offset once the 250 ms finish, and the tag records
        // the same offset so the next animation starts from there; both are reset on the next
        // layout.
        animation.setFillAfter(true);
        v.setTag(0x95279527, new int[]{newX, newY});
        v.startAnimation(animation);
    }

    private void handleTouch(MotionEvent ev)
    {
        // Called only while dragging. DOWN starts a drag on the hit item, MOVE cancels the
        // long-press timer and handles edge scrolling, and UP or CANCEL ends the drag.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                int origDragPos = hitTest(ev).position;
                if (origDragPos < 0 || origDragPos >= itemCount) {
                    break;
                }
                dragPosition = origDragPos;
                beginDrag(dragPosition);
                break;
            case MotionEvent.ACTION_MOVE:
                // (0, 0) means no origin recorded yet; the first move records it, and endDrag
                // resets it.
                if (downX == 0 && downY == 0)
                {
                    downX = ev.getX();
                    downY = ev.getY();
                }
                else
                {
                    if (longPressThread != null)
                    {
                        // Once the finger has moved more than 5 px on either axis, the one-second
                        // LongPressTask is cancelled and no dialog opens.
                        if (Math.abs(ev.getX() - downX) > 5 || Math.abs(ev.getY() - downY) > 5)
                            longPressThread.interrupt();
                    }
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                // With content no taller than the view, there is nothing to auto-scroll.
                if (!autoScrollEnabled)
                    break;
                int targetEdge =  getEdgeZone(ev);
                // autoScroll runs only when the finger changes zone: entering the bottom fifth
                // starts a scroll to the end, and moving back to the middle calls autoScroll(0),
                // which only detaches the listener and so stops the scroll.
                if (targetEdge != lastEdgeZone)
                {
                    autoScroll(targetEdge);
                    lastEdgeZone = targetEdge;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                endDrag(ev);
                break;
        }
    }

    //Set all variables to REST state.
    private void endDrag(MotionEvent ev)
    {
        // ev is null when LongPressTask or dropItem end the drag; then the folder hand-off, the
        // save and the edge-scroll stop are skipped, but the source view, drag frame and
        // long-press thread are still reset.
        downX = downY = 0;
        if (ev != null) {
            //a folder was hovered long enough: hand the dragged item to it
            if (folderHoverTimer.getPendingPosition() != -1)
            {
                getDragAdapter().addToGroup(dragPosition, folderHoverTimer.getPendingPosition());
                folderHoverTimer.setPendingPosition(-1);
            }
            adapter.saveAndNotify();
            // Releasing inside an edge zone leaves a scroll running, so it is stopped here.
            if (autoScrollEnabled && getEdgeZone(ev) != 0)
            {
                autoScroll(0);
                lastEdgeZone = 0;
            }
        }

        if (sourceView != null)
            sourceView.setVisibility(VISIBLE);
        if (dragFrame != null)
            dragFrame.removeAllViews();
        // notifyDataSetChanged leads to onChanged and a new layout, which clears the fill-after
        // offsets of moved children.
        if (orderChanged)
        {
            orderChanged = false;
            adapter.notifyDataSetChanged();
        }
        dragging = false;
        if (longPressThread != null)
        {
            // Interrupting ends LongPressTask's sleep early, so no dialog or drop follows a
            // released drag.
            longPressThread.interrupt();
            longPressThread = null;
        }
    }

    //Judge which edge the touchEvent stays in.
    private int getEdgeZone(MotionEvent ev)
    {
        // Uses y relative to this view; with a height of 1000, y above 800 gives 1, y below 200
        // gives -1, and anything between gives 0.
        return ev.getY() > (getHeight() * 4 / 5.0) ? 1 : (ev.getY() < (getHeight() / 5.0) ? -1 : 0);
    }

    /**
     * The defaults, position 0 and not a drop target, are returned unchanged when there is no
     * event or no measured height.
     */
    private class HitResult
    {
        int position = 0;
        boolean isDropTarget = false;
    }

    /**
     * Find the item the touch point hovers on.
     * @param ev the motion event
     * @return the hovered position (-1 past the last item) and whether it is a folder to drop into
     */
    public HitResult hitTest(MotionEvent ev)
    {
        HitResult result = new HitResult();
        if (ev == null || itemHeight == 0)
            return result;
        // Column index from x, with nGap as the x offset inside that cell.
        int touchedX = (int)ev.getX() / itemWidth;
        int nGap = (int)ev.getX() % itemWidth;
        // Integer division runs before the multiply, giving the first index of the touched row:
        // with itemHeight 200, 3 columns, y 450 and scrollOffset 100, 550 / 200 = 2 gives 6; then
        // x 250 with width 180 adds column 1, so position 7 with nGap 70.
        int touchedY = (int)(ev.getY() + scrollOffset) / itemHeight * numColumns;
        int touchedPosition = touchedX + touchedY;
        if (touchedPosition >= itemCount)
            result.position = -1;
        else
        {
            result.position = touchedPosition;
            // A drop target needs a folder under the finger (getApps non-null), a dragged item
            // that is not a folder, and a touch in the right half of the cell: with width 180,
            // nGap must exceed 90.
            if (dragPosition >= 0 && dragPosition < itemCount)
                if (touchedPosition < itemCount && touchedPosition >= 0)
                    if (adapter.getItems().get(touchedPosition).getApps() != null && adapter.getItems().get(dragPosition).getApps() == null)
                        if (nGap > itemWidth / 2)
                            result.isDropTarget = true;

        }

        return result;
    }

    /**
     * Duration is distance / 0.5, which is 2 ms per pixel: 300 px to scroll takes 600 ms. Any
     * toEdge other than 1 or -1 only detaches the listener from the old animator.
     */
    protected void autoScroll(int toEdge)
    {
        if (autoScrollEnabled) {
            if (scrollAnimator != null)
            {
                scrollAnimator.removeUpdateListener(scrollUpdateListener);
            }
            if (toEdge == 1)
            {
            // Remaining distance to the bottom; for content 900, height 600 and offset 100 it is
            // 200 px, animated over 400 ms.
            int distance = contentHeight - getHeight() - scrollOffset;
            scrollAnimator = ValueAnimator.ofFloat(scrollOffset, contentHeight - getHeight());
            scrollAnimator.setDuration((long)(distance / 0.5f));
            scrollAnimator.setTarget(gridView);
            scrollAnimator.addUpdateListener(scrollUpdateListener);
            scrollAnimator.start();
            }
            else if (toEdge == -1)
            {
                int distance = scrollOffset;
                scrollAnimator = ValueAnimator.ofFloat(scrollOffset, 0.0f);
                scrollAnimator.setDuration((long)(distance / 0.5f));
                scrollAnimator.setTarget(gridView);
                scrollAnimator.addUpdateListener(scrollUpdateListener);
                scrollAnimator.start();
            }
        }
    }

    private ValueAnimator.AnimatorUpdateListener scrollUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // The animated value is clamped to the range 0 to contentHeight - getHeight() before
            // scrolling; the scroll then updates scrollOffset through TrackingScrollView.
            int offset = Math.round((float)valueAnimator.getAnimatedValue());
            if (offset < 0)
                offset = 0;
            else if (offset > (contentHeight - getHeight()))
                offset = contentHeight - getHeight();
            scrollView.smoothScrollTo(0, offset);
        }
    };

    /**
     * Parallel lists: entry i of each forms one queued move, added by moveItem before layout and
     * replayed and cleared in onGlobalLayout.
     */
    ArrayList<Integer> pendingFroms = new ArrayList<>();
    ArrayList<Integer> pendingTos = new ArrayList<>();
    /**
     * Move an item to another position, animating the items in between.
     * Before the grid has been laid out the move is queued instead.
     * @param from source position
     * @param to target position
     */
    public void moveItem(int from, int to)
    {
        // Each item between the two slots is shifted one cell toward from: moving 5 to 2 animates
        // slots 2→3, 3→4 and 4→5, and moving 2 to 5 animates 5→4, 4→3 and 3→2, before the adapter
        // and childViews are reordered.
        if (laidOut) {
            if (from > to)
                for (int i = to; i < from; i++) {
                    animateMove(i, i + 1);
                }
            else
                for (int i = to; i > from; i--)
                    animateMove(i, i - 1);
            if (!orderChanged)
                orderChanged = true;
            adapter.moveItem(from, to);
            // childViews is reordered to match the adapter so its indexes stay equal to displayed
            // positions for later animateMove and beginDrag calls.
            View v=childViews.remove(from);
            childViews.add(to, v);
            // The dragged item now sits at to, so later hit tests compare against its new slot.
            dragPosition = to;
        }
        else
        {
            pendingFroms.add(from);
            pendingTos.add(to);
        }
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Any scroll before the 430 ms delay cancels the pending long press, so a plain scroll
            // never starts a drag.
            if (longPressPending)
            {
                longPressPending = false;
                handler.removeMessages(LONG_PRESS);
            }
            if (!dragging|| dragView == null)
                return true;
            // lastTouch is null at the start of a drag unless setLastLocation seeded it; raw
            // screen coordinates are used for the deltas.
            if (lastTouch == null)
            {
                if (e1 != null)
                    lastTouch = new float[]{e1.getRawX(), e1.getRawY()};
                else
                    lastTouch = new float[]{e2.getRawX(), e2.getRawY()};
            }
            // Last point (100, 200) and now (110, 190) give x = -10 and y = 10, so the copy moves
            // 10 px right and 10 px up.
            float x = lastTouch[0] - e2.getRawX();
            float y = lastTouch[1] - e2.getRawY();
            lastTouch[0] = e2.getRawX();
            lastTouch[1] = e2.getRawY();
            dragView.setX(dragView.getX() - x);
            dragView.setY(dragView.getY() - y);
            dragView.invalidate();
            HitResult hitResult = hitTest(e2);
            final int hitPosition = hitResult.position;
            if (!hitResult.isDropTarget)
            {
                // Reorders only on a different, valid item; hits past the last item (-1) leave the
                // order as it is.
                if (hitPosition != dragPosition && dragPosition >= 0 && hitPosition >= 0)
                    moveItem(dragPosition, hitPosition);
                // Leaving a drop target cancels any running folder timer.
                folderHoverTimer.setPendingPosition(-1);
            }
            else
            {
                // The timer restarts only when the hovered folder changes. The dragged item is
                // parked at the end, which is where the timer's dropItem call expects it; a folder
                // after the dragged item moves up one place then.
                int folderPosition = hitPosition > dragPosition ? hitPosition - 1 : hitPosition;
                if (folderHoverTimer.getPendingPosition() != folderPosition)
                    folderHoverTimer.setPendingPosition(folderPosition);
                moveItem(dragPosition, itemCount - 1);
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // Fires when a press stays down briefly; the hit position rides in arg1 of a
            // LONG_PRESS message due 430 ms later.
            getParent().requestDisallowInterceptTouchEvent(true);
            HitResult hitResult = hitTest(e);
            final int dragPos = hitResult.position;
            if (dragPos >= 0)
            {
                Message message = handler.obtainMessage(LONG_PRESS, dragPos, 0);
                handler.sendMessageDelayed(message, 430);
                longPressPending = true;
            }
        }
    };

    /**
     * Keeps at most one timer thread, since each setPendingPosition interrupts the previous one;
     * pendingPosition is the folder's index, or -1 for none.
     */
    private class FolderHoverTimer
    {
        private Thread timerThread = null;
        private int pendingPosition = -1;

        public int getPendingPosition() { return pendingPosition; }

        public void setPendingPosition(int position)
        {
            // Setting 4 and then 6 within a second interrupts the first thread, which returns from
            // its sleep, and starts a fresh one-second wait for 6.
            if (timerThread != null)
                timerThread.interrupt();
            synchronized (this)
            {
                pendingPosition = position;
            }
            // -1 only cancels; no new thread is started.
            if (pendingPosition == -1)
                return;
            timerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        Thread.sleep(1000);
                    } catch (InterruptedException e)
                    {
                        return;
                    }
                    // Fires only if the position was not reset to -1 during the one-second wait.
                    // The drop is posted so it runs on the handler's thread, where it checks again,
                    // because a release may end the drag before it runs.
                    synchronized (FolderHoverTimer.this)
                    {
                        if (pendingPosition != -1)
                        {
                                handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pendingPosition != -1)
                                        dropItem(itemCount - 1, false);
                                }
                            });
                        }
                    }
                }
            });
            timerThread.start();
        }
    }

    /**
     * Message code that only identifies the long-press message to the handler.
     */
    private static final int LONG_PRESS = 291;
    private boolean longPressPending = false;
    /**
     * Bound to the looper of the thread that constructs this view; it runs the drag start and the
     * work posted by the timer threads.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case LONG_PRESS:
                    // dragging = true routes later touches to handleTouch; the LongPressTask
                    // thread starts its one-second wait at the same moment.
                    dragging = true;
                    dragPosition = msg.arg1;
                    beginDrag(dragPosition);
                    longPressPending = false;
                    longPressThread = new Thread(new LongPressTask());
                    longPressThread.start();
                    break;
            }
            return false;
        }
    });

    /**
     * Runs LongPressTask; interrupted by a move of more than 5 px or by endDrag.
     */
    private Thread longPressThread = null;

    /**
     * -99 means no pull-down from the top is being tracked.
     */
    private float touchStartY = -99f;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event keeps children from handling touches themselves; onTouchEvent
        // forwards them as needed.
        return true;
    }
    private float[] lastTouch = null;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        // Always reports the event as handled so this view keeps receiving the rest of the
        // gesture.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        /* Only for folder preview to exit edit mode */
        if (getDragAdapter().getParentAdapter() != null)
        {
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    if (scrollView.getScrollY() == 0)
                        touchStartY = ev.getY();
                    else
                        touchStartY = -99f;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (scrollView.getScrollY() != 0)
                        touchStartY = -99f;
                    // The pull is tracked only while the scroll view is at the top; a downward
                    // move of more than 50 dp while not dragging leaves edit mode.
                    if (touchStartY != -99f
                            && !dragging
                            && ev.getY() - touchStartY > CommonUtils.dpToPx(50f))
                        mainActivity.mainGridView.exitEditMode();
            }
        }

        // While the listener reports disabled, events only scroll, and the method returns before
        // the gesture detector sees them, so no drag can start.
        if (longClickListener != null && !longClickListener.isEnabled())
        {
            if (autoScrollEnabled)
                scrollView.dispatchTouchEvent(ev);
            else
                gridView.dispatchTouchEvent(ev);
            return true;
        }
        // The client listener sees each event here, but its return value is ignored.
        if (userTouchListener != null)
            userTouchListener.onTouch(DragSortGridView.this, ev);
        // Until the first layout, touches are not consumed.
        if (!laidOut)
            return false;
        if (dragging)
            handleTouch(ev);
        else
        {
            // When not dragging, events go to the scroll view if the content is taller, otherwise
            // straight to the grid.
            if (autoScrollEnabled)
                scrollView.dispatchTouchEvent(ev);
            else
                gridView.dispatchTouchEvent(ev);
        }

        // The detector sees the same events after routing, so onShowPress and onScroll follow
        // every gesture.
        gestureDetector.onTouchEvent(ev);

        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP)
        {
            // A release resets the delta origin and cancels a long press that has not fired yet.
            lastTouch = null;
            if (longPressPending)
            {
                longPressPending = false;
                handler.removeMessages(LONG_PRESS);
            }
        }
        return true;
    }

    private GestureDetector gestureDetector;

    /**
     * Runs when an item has been held for a second after the drag started:
     * opens the folder create/rename dialog, or inside a folder preview drops the item out.
     */
    private class LongPressTask implements Runnable
    {
        @Override
        public void run() {
            try
            {
                // An interrupt from movement or endDrag ends the wait, and nothing is posted.
                Thread.sleep(1000);
            }catch (InterruptedException e)
            {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Outside a folder preview (no parent adapter) the drag ends and a dialog
                    // opens: create a folder around a plain item, or rename an existing folder.
                    if (adapter.getParentAdapter() == null)
                    {
                        endDrag(null);
                        final Folder folder = adapter.getItems().get(dragPosition);
                        if (folder.getApps() == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("文件夹");
                            builder.setMessage("需要创建一个文件夹吗？");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final Folder newFolder = new Folder();
                                    newFolder.setLabel("新文件夹");
                                    ArrayList<Folder> apps = new ArrayList<>();
                                    apps.add(folder);
                                    newFolder.setApps(apps);
                                    // dragPosition is read when the button is clicked; the item
                                    // there is replaced by a new folder whose only member is the
                                    // held item.
                                    adapter.getItems().set(dragPosition, newFolder);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            builder.setNegativeButton("取消", null);
                            builder.create().show();
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("重命名文件夹");
                            final View view = LayoutInflater.from(getContext()).inflate(R.layout.renamelayout, null);
                            builder.setView(view);
                            final EditText nameEdit = (EditText) view.findViewById(R.id.folder_name);
                            nameEdit.setText(folder.getLabel(null));
                            nameEdit.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Line breaks are stripped so the label stays on one line.
                                    if (nameEdit.getText().toString().indexOf('\n') >= 0)
                                        nameEdit.setText(nameEdit.getText().toString().replaceAll("\n", ""));
                                }
                            });
                            final AlertDialog dialog = builder.create();
                            // The inflated layout supplies its own ok and cancel buttons, so the
                            // dialog is closed by hand.
                            view.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    folder.setLabel(nameEdit.getText().toString());
                                    adapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            });
                            view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    }
                    else {
                        // Inside a folder preview, holding still drops the item out with inFolder
                        // true, so no app, activity or target folder is passed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dropItem(dragPosition, true);
                            }
                        });
                    }
                }
            });
        }
    }

    private FolderHoverTimer folderHoverTimer = new FolderHoverTimer();

    // remove the item at the position and hand it with the drag view to the parent
    public void dropItem(int dragPosition, boolean inFolder) {
        // The item is read before it is removed. Afterwards pendingPosition must index the list
        // without the dropped item; it is reset once the folder has been handed on.
        Folder droppedFolder = adapter.getItems().get(dragPosition);
        // notifyDataSetChanged then runs onChanged, which resets sizes and childViews for the
        // shortened list.
        adapter.getItems().remove(dragPosition);
        adapter.notifyDataSetChanged();
        // Clearing the frame first means endDrag skips removeAllViews, so the floating copy stays
        // in the frame for handleDrop; the next drag fetches the frame again.
        dragFrame = null;
        endDrag(null);
        lastTouch = null;
        ((MainDragSortGridView)getParent()).handleDrop(dragView, droppedFolder, inFolder ? null : app, inFolder ? null : mainActivity,
                !inFolder ? adapter.getItems().get(folderHoverTimer.getPendingPosition()).getApps() : null);
        folderHoverTimer.setPendingPosition(-1);
    }

    public void addItem(View dragView, Folder folder) {
        // Receiving side of a drop: the copy created elsewhere becomes this view's drag view, so
        // onScroll keeps moving it.
        this.dragView = dragView;
        adapter.getItems().add(folder);
        adapter.notifyDataSetChanged();
        if (dragFrame == null)
            dragFrame = ((MainDragSortGridView)getParent()).getDragFrame();
        // The appended item is treated as dragged from the last slot; its child is hidden by
        // onGlobalLayout once the new layout runs.
        dragPosition = adapter.getCount() - 1;
        pendingPlaceholder = true;
        dragging = true;
    }

    /**
     * Scroll view wrapping the grid view that tracks the offset of scrolling.
     */
    class TrackingScrollView extends ScrollView {
        public TrackingScrollView(Context context)
        {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // Keeps the vertical scroll position for hitTest and autoScroll.
            scrollOffset = getScrollY();
        }
    }

    /**
     * Get the drag adapter of gridview.
     * @return drag adapter of gridview
     */
    public BlackItemAdapter getDragAdapter() {
        return adapter;
    }

    /**
     * Set the adapter of gridView. While re-assigned, the old adapter will be unregistered.
     * @param adapter custom BlackItemAdapter
     */
    public void setAdapter(BlackItemAdapter adapter) {
        // The observer moves from the old adapter to the new one, so only the current adapter's
        // changes reset state.
        if (this.adapter!=null && dataObserver!=null){
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        gridView.setAdapter(adapter);
        this.adapter.registerDataSetObserver(dataObserver);
        itemCount = adapter.getCount();
    }

    /**
     * Seeds lastTouch so the first onScroll delta is measured from this raw screen point.
     */
    public void setLastLocation(float[] lastLocation) {
        this.lastTouch = lastLocation;
    }

    public void setNumColumns(int numColumns)
    {
        // The field also drives hitTest, animateMove and the content height, so it is kept equal
        // to the grid's column count.
        this.numColumns = numColumns;

        gridView.setNumColumns(numColumns);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        gridView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AppLongClickListener listener)
    {
        gridView.setOnItemLongClickListener(listener);
        // The same listener handles grid long clicks, and onTouchEvent checks its isEnabled to
        // switch dragging off.
        longClickListener = listener;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // Not registered with View; onTouchEvent calls it directly for each event.
        userTouchListener = listener;
    }

    /**
     * Extend standard grid view and compute the width of each column.
     */
    class ColumnGridView extends GridView {

        public ColumnGridView(Context context)
        {
            super(context);
        }

        @Override
        public int getColumnWidth()
        {
            // Width divided evenly, for example 1080 / 3 = 360 px, with no allowance for spacing.
            return getWidth() / getNumColumns();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An AT_MOST spec this large lets GridView measure every row, so the grid is as tall
            // as its content inside the scroll view and all children are laid out.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }
}
