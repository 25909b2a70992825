/*
 * Horizontal pager: onMeasure makes every child as wide as this view and onLayout puts child i at
 * x = i·width, so showing screen n means scrolling to n·width. Touches first pass through
 * onInterceptTouchEvent, which records the down point and takes over the gesture once startsSwipe
 * sees a sideways drag. onTouchEvent then follows the finger and, on release, picks the target
 * screen from the fling velocity or from the nearest screen. snapToScreen starts a Scroller
 * animation that computeScroll advances frame by frame. currentScreen and touchState are shared by
 * all of these paths.
 */
package com.zensaro.client.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Scroller;

import com.zensaro.client.android.viewlistener.SnapListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children side by side, each one screen wide, and shows one at a time: a sideways
 * swipe or snapToScreen moves to a neighbour. Starts on the default_screen attribute. On the
 * screen holding the map, touches inside the map area stay with the map so it can pan; while the
 * list is scrolling, no swipe starts. Snap listeners hear the screen each snap settles on.
 */
public class DragableMapSpace extends ViewGroup {

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	/** Pixels per second past which a released swipe goes on to the neighbouring screen. */
	private static final int SNAP_VELOCITY = 500;

	/**
	 * Holds the animation that snapToScreen starts; computeScroll reads it on every redraw.
	 */
	private final Scroller scroller;
	private final int touchSlop;
	/**
	 * Obtained lazily on the first touch event and recycled on up or cancel, so it exists only
	 * during a gesture.
	 */
	private VelocityTracker velocityTracker;
	private int touchState = TOUCH_STATE_REST;
	/**
	 * Down point of the current gesture. startsSwipe measures moves against it and asks
	 * isInMapArea about downY, so a gesture that starts on the map never turns into a page swipe.
	 */
	private float downX;
	private float downY;
	/**
	 * Last x the scroll was applied for; each move scrolls by the difference from it.
	 */
	private float lastMotionX;
	private int currentScreen;
	private boolean listScrolling;
	private View mapRef;
	private int mapAreaTop;
	private int mapAreaBottom;
	private final List<SnapListener> snapListeners = new ArrayList<SnapListener>();

	public DragableMapSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragableSpace);
		currentScreen = a.getInteger(R.styleable.DragableSpace_default_screen, 0);
		a.recycle();
	}

	/**
	 * A ListView holds a single scroll listener, so this replaces any listener the list already
	 * had.
	 */
	public void setListRef(ListView list) {
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listScrolling = scrollState != SCROLL_STATE_IDLE;
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setMapRef(View map) {
		mapRef = map;
	}

	/**
	 * The band, in this view's coordinates from top to bottom, where touches on the map screen go
	 * to the map.
	 */
	public void setMapArea(int top, int bottom) {
		mapAreaTop = top;
		mapAreaBottom = bottom;
	}

	public void addSnapListener(SnapListener listener) {
		// Duplicates are ignored, so a listener is told at most once per snap.
		if (!snapListeners.contains(listener)) {
			snapListeners.add(listener);
		}
	}

	public void removeSnapListener(SnapListener listener) {
		snapListeners.remove(listener);
	}

	/** True while a finger is dragging the screens sideways. */
	public boolean isInTouchState() {
		return touchState != TOUCH_STATE_REST;
	}

	/**
	 * Scrolls to the given screen, clamped to the screens there are, and tells the snap listeners.
	 */
	public void snapToScreen(int whichScreen) {
		// Clamp example with 3 children: snapToScreen(5) goes to 2 and snapToScreen(-1) goes to 0.
		currentScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = currentScreen * getWidth() - getScrollX();
		// The duration is twice the distance, in milliseconds, so a 480 px jump takes 960 ms.
		// Listeners are told straight away, before the animation ends.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		// Iterates over a copy, so a listener may add or remove listeners inside afterSnap without
		// a ConcurrentModificationException.
		for (SnapListener l : new ArrayList<SnapListener>(snapListeners)) {
			l.afterSnap(currentScreen);
		}
	}

	private void snapToDestination() {
		int width = getWidth();
		// Rounds to the nearest screen. With width 480, scrollX 700 gives (700+240)/480 = 1 and
		// scrollX 730 gives 970/480 = 2.
		snapToScreen((getScrollX() + width / 2) / width);
	}

	private boolean isInMapArea(float y) {
		if (mapRef == null) {
			return false;
		}
		// Climbs from the map to the ancestor that is a direct child of this view, which is the
		// screen holding the map. If the chain ends first, the map is not inside this view and no
		// touches are held back.
		View screen = mapRef;
		while (screen.getParent() != this) {
			if (!(screen.getParent() instanceof View)) {
				return false;
			}
			screen = (View) screen.getParent();
		}
		// The band is reserved only while the map's own screen is the current one; on any other
		// screen it is ignored.
		return indexOfChild(screen) == currentScreen && y >= mapAreaTop && y <= mapAreaBottom;
	}

	/** Starts a swipe once the finger has moved past the touch slop, more sideways than up or down. */
	private boolean startsSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		// Example with slop 16: a move of 20 px sideways and 10 px down starts a swipe, but 20
		// sideways and 25 down does not. Once the state is SCROLLING it stays so until up or
		// cancel.
		if (!listScrolling && !isInMapArea(downY) && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
			touchState = TOUCH_STATE_SCROLLING;
			// Resets the reference point so the first scroll step does not jump by the slop
			// distance already travelled.
			lastMotionX = ev.getX();
		}
		return touchState == TOUCH_STATE_SCROLLING;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastMotionX = ev.getX();
				downY = ev.getY();
				touchState = TOUCH_STATE_REST;
				break;
			case MotionEvent.ACTION_MOVE:
				startsSwipe(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchState = TOUCH_STATE_REST;
				break;
		}
		// Returning true takes the rest of the gesture from the child, which receives a cancel,
		// and routes it to onTouchEvent.
		return touchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A touch during a snap animation stops the animation where it is, so the finger
				// picks up the screens mid-slide.
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}
				downX = lastMotionX = ev.getX();
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// This is also reached when no child took the down event, so a swipe can begin
				// here without the intercept having fired.
				if (touchState == TOUCH_STATE_SCROLLING || startsSwipe(ev)) {
					int maxScroll = (getChildCount() - 1) * getWidth();
					// Moving the finger left scrolls right. The result is clamped to [0,
					// (n-1)·width], so the first and last screens cannot be dragged past their
					// edges.
					int x = getScrollX() + (int) (lastMotionX - ev.getX());
					lastMotionX = ev.getX();
					scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (touchState == TOUCH_STATE_SCROLLING) {
					// Units of 1000 give pixels per second, the same unit as SNAP_VELOCITY.
					velocityTracker.computeCurrentVelocity(1000);
					int velocityX = (int) velocityTracker.getXVelocity();
					// A positive velocity is a rightward fling, which reveals the screen to the
					// left: 800 px/s on screen 1 goes to screen 0. Slower releases, and flings
					// past the first or last screen, settle on the nearest screen instead.
					if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
						snapToScreen(currentScreen - 1);
					} else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
						snapToScreen(currentScreen + 1);
					} else {
						snapToDestination();
					}
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				touchState = TOUCH_STATE_REST;
				velocityTracker.recycle();
				velocityTracker = null;
				break;
		}
		// Always claims the event, so the remaining moves and the up of the gesture keep arriving
		// here.
		return true;
	}

	@Override
	public void computeScroll() {
		// True while the animation runs; each step scrolls and asks for another frame, and the
		// loop stops when the Scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
		setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Screen i is shown at scrollX = i·width, and each child keeps its own measured height
			// from the top.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// A new size keeps the current screen in view.
		if (changed) {
			// Ends any snap in flight, because its target was computed with the old width.
			scroller.forceFinished(true);
			scrollTo(currentScreen * width, 0);
		}
	}
}
