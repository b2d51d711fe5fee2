/*
 * Lets the user swipe a list row sideways to remove it. dispatchTouchEvent records the touched row
 * and decides from speed or horizontal travel whether a slide has begun. onTouchEvent then scrolls
 * that row's view with the finger, and on release either animates it off one edge with the
 * Scroller or snaps it back. computeScroll drives that animation; when it finishes, it resets the
 * row and reports direction and position to the RemoveListener, which must be set beforehand.
 */
package com.example.bwappdoor.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Scroller;

public class SlideCutListView extends ListView {

    public enum RemoveDirection {
        RIGHT, LEFT;
    }

    private VelocityTracker velocityTracker;
    private boolean sliding = false;
    /**
     * Checked in onTouchEvent against the sign of the row's scrollX.
     */
    private int slideLimit = 0;
    private int touchSlop;
    private int downY;
    private int downX;
    /**
     * Row view under the initial touch; it stays null until a down lands on a row.
     */
    public View contentView;
    private int touchedPosition;
    private RemoveListener removeListener;
    /**
     * Direction of the running slide-out, passed to the listener once the animation ends.
     */
    private RemoveDirection direction;
    private Scroller scroller;

    public SlideCutListView(Context context) {
        this(context, null);
    }

    public SlideCutListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideCutListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * Half the list width decides the outcome: with width 1000, scrollX 520 slides out left, -520
     * slides out right, and 300 snaps back.
     */
    private void settleSlide() {
        if (contentView.getScrollX() >= getMeasuredWidth()/2) {
            slideOutLeft();
        } else if (contentView.getScrollX() <= -getMeasuredWidth()/2) {
            slideOutRight();
        } else {
            contentView.scrollTo(0, 0);
        }
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Velocity in pixels per second, positive when the finger moves right.
     */
    private int getScrollVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        return (int) velocityTracker.getXVelocity();
    }

    public void slideOutRight() {
        direction = RemoveDirection.RIGHT;
        // Remaining distance for the row to leave the right edge: at scrollX -200 on width 1000 it
        // scrolls a further -800, over 800 ms.
        int dis = getMeasuredWidth()+contentView.getScrollX();
        scroller.startScroll(contentView.getScrollX(), 0, -dis, 0, Math.abs(dis));
        postInvalidate();
    }

    public void slideOutLeft() {
        direction = RemoveDirection.LEFT;
        // At scrollX 300 on width 1000 the row scrolls 700 more to the left, over 700 ms.
        int dis = getMeasuredWidth() - contentView.getScrollX();
        scroller.startScroll(contentView.getScrollX(), 0, dis, 0, Math.abs(dis));
        postInvalidate();
    }


    @Override
    public void computeScroll() {
        // Runs every frame while the scroll animates; postInvalidate requests the next frame.
        if (scroller.computeScrollOffset()) {
            contentView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
            if (scroller.isFinished()) {
                if (removeListener == null) {
                    throw new NullPointerException("RemoveListener is null, we should called setRemoveListener()");
                }
                // The row is returned to rest before the listener runs, so the view is not left
                // offset when it is reused.
                contentView.scrollTo(0, 0);
                removeListener.onRemove(direction, touchedPosition);
            }
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                trackVelocity(event);
                // A touch during a running slide-out keeps the previous row and position, so the
                // animation still reports the row it began with.
                if (!scroller.isFinished()) {
                    return super.dispatchTouchEvent(event);
                }
                downX = (int) event.getX();
                downY = (int) event.getY();
                touchedPosition = pointToPosition(downX, downY);

                // Touches outside any row fall through without choosing a row.
                if (touchedPosition == AdapterView.INVALID_POSITION) {
                    return super.dispatchTouchEvent(event);
                }

                // The child index is the adapter position minus the first visible position,
                // because the list holds views only for visible rows.
                View view = getChildAt(touchedPosition - getFirstVisiblePosition());
                contentView = view;

                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                int velocity = Math.abs(getScrollVelocity());
                // A slide begins on horizontal speed above 600 px/s, or on horizontal travel past
                // the touch slop while vertical travel stays within it.
                if (velocity > 600 || (Math.abs(event.getX() - downX) > touchSlop && Math.abs(event.getY() - downY) < touchSlop)) {
                    sliding = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The gesture was taken away: the row goes back to rest and the slide ends.
                if (sliding) {
                    contentView.scrollTo(0, 0);
                    sliding = false;
                }
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_UP:
                // While sliding, onTouchEvent still reads the fling from the tracker and frees it.
                if (!sliding) {
                    releaseVelocityTracker();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (sliding && touchedPosition != INVALID_POSITION) {
            // Keeps parent views from taking over the gesture while the row moves.
            requestDisallowInterceptTouchEvent(true);
            trackVelocity(ev);
            final int action = ev.getAction();
            int x = (int) ev.getX();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // Cancel the list's own touch handling while an item is being slid
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    onTouchEvent(cancelEvent);
                    // downX is updated on each move, so deltaX is the step since the last event; a
                    // positive step moves the content left.
                    int deltaX = downX - x;
                    downX = x;
                    if (slideLimit == 0)
                        contentView.scrollBy(deltaX, 0);
                    else if (slideLimit == 1) {
                        // With limit 1 a step is applied only while scrollX stays positive, so the
                        // row never passes its rest position toward the right.
                        if (contentView.getScrollX() + deltaX > 0)
                            contentView.scrollBy(deltaX, 0);
                    } else if (slideLimit == 2) {
                        // With limit 2 a step is applied only while scrollX stays negative.
                        if (contentView.getScrollX() + deltaX < 0)
                            contentView.scrollBy(deltaX, 0);
                    }

                    return true;
                case MotionEvent.ACTION_UP:
                    int velocityX = getScrollVelocity();
                    // Flings beyond 600 px/s finish in the fling's direction where the limit allows
                    // it; other releases fall back to the half-width rule.
                    if (velocityX > 600 && slideLimit != 1) {
                        slideOutRight();
                    } else if (velocityX < -600 && slideLimit != 2) {
                        slideOutLeft();
                    } else {
                        settleSlide();
                    }
                    releaseVelocityTracker();
                    // Ends the slide so later events go through the plain list handling.
                    sliding = false;
                    break;
                default:
                    break;
            }

        }
        return super.onTouchEvent(ev);
    }


    public void setRemoveListener(RemoveListener l) {
        removeListener = l;
    }

    public interface RemoveListener {
        void onRemove(RemoveDirection direction, int position);
    }


    // 0 allows both directions, 1 only sliding to the left, 2 only sliding to the right
    public void setSlideDirectionLimit(int limit) {
        // Values outside 0 to 2 fall back to 0, which allows both directions.
        if (limit < 0 || limit > 2)
            slideLimit = 0;
        else
            slideLimit = limit;
    }
}
