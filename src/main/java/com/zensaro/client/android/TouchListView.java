/*
 * A drag starts in startDrag, reached either from a grabber hit in onInterceptTouchEvent or from
 * the long-click listener. startDrag records the row's position in dragFrom, keeps the row view
 * and its original background, and tints the row. While dragFrom is valid, onTouchEvent takes over
 * from ListView: moves shift the row by its distance from the down point, and up or cancel restore
 * the row and reset dragFrom. Only an up reports the drop.
 */
package com.zensaro.client.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another position. A drag starts on a touch of the row's
 * visible grabber view (the grabber attribute) or on a long press of the row; the dragged row
 * follows the finger in the dragndrop_background colour, and on release the DropListener gets
 * the row's position and the position of the row it was released on.
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private int grabberId;
    private int dragBackground;
    /**
     * INVALID_POSITION when no drag is running; onTouchEvent checks it to choose between dragging
     * and normal list handling.
     */
    private int dragFrom = INVALID_POSITION;
    private View dragView;
    /**
     * The background the row had before the drag, put back on release.
     */
    private Drawable dragViewBackground;
    /**
     * Y of the last down event, set only in onInterceptTouchEvent; the dragged row's offset is
     * measured from it.
     */
    private int downY;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
        grabberId = a.getResourceId(R.styleable.TouchListView_grabber, View.NO_ID);
        // With no colour given, the dragged row's background is fully transparent.
        dragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0x00000000);
        a.recycle();
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long press is consumed only when a drop listener is set, because startDrag
                // returns false otherwise.
                return startDrag(position);
            }
        });
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = (int) ev.getY();
            int position = pointToPosition((int) ev.getX(), downY);
            // pointToPosition gives an adapter position; subtracting the first visible position
            // turns it into a child index.
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            View grabber = row == null ? null : row.findViewById(grabberId);
            if (grabber != null && grabber.getVisibility() == VISIBLE) {
                // Maps the grabber's own bounds into list coordinates so the down point can be
                // tested against them.
                Rect hit = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
                offsetDescendantRectToMyCoords(grabber, hit);
                // Taking the down event here sends the rest of the gesture to onTouchEvent.
                if (hit.contains((int) ev.getX(), downY) && startDrag(position)) {
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Only the row's drawing moves; the rows themselves stay in place until the
                // listener reorders the data.
                dragView.setTranslationY(y - downY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragView.setTranslationY(0);
                dragView.setBackgroundDrawable(dragViewBackground);
                int from = dragFrom;
                // Cleared before the target is worked out, so the following events go back to
                // normal ListView handling.
                dragFrom = INVALID_POSITION;
                // The drop goes to the first row whose bottom lies below the finger, or the last one.
                int to = getLastVisiblePosition();
                for (int i = 0; i < getChildCount(); i++) {
                    if (y < getChildAt(i).getBottom()) {
                        to = getFirstVisiblePosition() + i;
                        break;
                    }
                }
                // A cancel restores the row but reports no move.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    dropListener.drop(from, to);
                }
                break;
        }
        return true;
    }

    private boolean startDrag(int position) {
        if (dropListener == null) {
            return false;
        }
        dragFrom = position;
        // The row is looked up among the visible children, so the position must be on screen. Both
        // callers pass a row that was just touched.
        dragView = getChildAt(position - getFirstVisiblePosition());
        dragViewBackground = dragView.getBackground();
        dragView.setBackgroundColor(dragBackground);
        return true;
    }
}
