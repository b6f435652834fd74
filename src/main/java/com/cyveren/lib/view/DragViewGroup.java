/*
 * Arranges adapter-sized children in a scrollable grid and lets the user reorder them by
 * long-press dragging. onInterceptTouchEvent claims the gesture while a long press is being judged
 * or a scroll or drag is running, and onTouchEvent then moves the state between idle, scroll and
 * drag. A drag hides the pressed child, paints an enlarged snapshot of it under the finger in
 * dispatchDraw, and when the finger rests near one spot for the long-press timeout, moves it into
 * the cell below and animates the children in between. The private children list holds grid order
 * and is kept in step through the addView, removeView and removeAllViews overrides. Measuring,
 * layout and drag lookup all depend on the adapter.
 */
package com.cyveren.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Scroller;

import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

public class DragViewGroup extends ViewGroup {

	/**
	 * Enlarged snapshot of the dragged child; dispatchDraw paints it whenever it is set.
	 */
	private Bitmap dragBitmap;
	/**
	 * True from a down event until a fast sideways move, a scroll start, a lift, or the long-press
	 * check fires; while true, move events are intercepted so a long press can be detected.
	 */
	private boolean isJudgingLongPress = false;
	private boolean isJudgingFindDropTarget = false;
	/**
	 * Wall-clock start of the rest-to-drop timer during a drag; zero means not timing.
	 */
	private long startJudgingFindDropTargetTime = 0;
	/**
	 * Children in grid order. After a reorder it can differ from the ViewGroup's own child order,
	 * since changePosition only rearranges this list; layout, drop lookup and getIndex use it.
	 */
	private ArrayList<View> children = new ArrayList<View>();
	/**
	 * Bottom of the laid-out grid plus one line gap, in content coordinates; bounds every scroll
	 * and fling.
	 */
	private int contentHeight;

	/**
	 * Last touch position in view coordinates; dispatchDraw also centres the drag snapshot here.
	 */
	private float mLastMotionX;
	private float mLastMotionY;

	private static final int STATE_IDLE = 0;
	private static final int STATE_DRAG = 1;
	private static final int STATE_SCROLL = 2;
	private int state;

	private DragViewGroupAdapter adapter;

	private View dragTarget;
	private OnPositionChangedListener onDropListener;
	private FlingRunnable flingRunnable;
	private VelocityTracker mVelocityTracker;
	private int mMaximumVelocity;
	private int mMinimumVelocity;
	/**
	 * Vertical distance a move must exceed before an idle gesture becomes a scroll.
	 */
	private int mTouchSlop;

	public DragViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DragViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		flingRunnable = new FlingRunnable();
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledPagingTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setOnPositionChangedListener(OnPositionChangedListener listener) {
		onDropListener = listener;
	}

	public void setAdapter(DragViewGroupAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Frees the snapshot if the view leaves the window mid-drag.
		if (dragBitmap != null) {
			dragBitmap.recycle();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Lays children out in a grid of fixed-size cells, spreading the remaining width between columns
		if (adapter != null) {
			int childCount = children.size();
			int currentX = getPaddingLeft();
			int currentY = getPaddingTop();
			int childW = adapter.getChildWidth();
			int childH = adapter.getChildHeight();
			int totalW = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
			// Columns per row. An exact fit drops one column so a gap remains, e.g. 300 px wide
			// with 100 px cells gives 2 columns with a 100 px gap, not 3.
			int rowCount = totalW / childW;

			if (totalW % childW == 0)
				rowCount--;
			if (rowCount < 1)
				rowCount = 1;

			// Gap between columns, e.g. (320 - 3*100) / 2 = 10. With one column there is no gap,
			// and a zero child width throws above.
			int rowSpace = rowCount > 1 ? (totalW - rowCount * childW) / (rowCount - 1) : 0;
			// A zero line spacing from the adapter means the column gap is reused vertically.
			int lineSpace = adapter.getLinespacing();

			if (lineSpace == 0)
				lineSpace = rowSpace;

			for (int i = 0; i < childCount; i++) {
				// Wraps to a new row after each rowCount cells.
				if (i != 0 && (i % rowCount) == 0) {
					currentX = getPaddingLeft();
					currentY += (childH + lineSpace);
				}

				View child = children.get(i);
				child.layout(currentX, currentY, currentX + childW, currentY + childH);
				currentX += (childW + rowSpace);
			}

			// With no children currentY stays at the top padding, so contentHeight is that padding
			// plus one cell and one gap.
			contentHeight = currentY + childH + lineSpace;
		}
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		// Mirrors the insert into the grid list; an index of -1 or out of range appends.
		if (index >= 0 && index < children.size()) {
			children.add(index, child);
		} else {
			children.add(child);
		}

		super.addView(child, index, params);
	}

	@Override
	public void removeView(View view) {
		children.remove(view);
		super.removeView(view);
	}

	@Override
	public void removeAllViews() {
		children.clear();
		super.removeAllViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default measure sizes this view itself; each child is then forced to exactly the
		// adapter's cell size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (adapter != null) {
			int maxChildWidth = adapter.getChildWidth();
			int maxChildHeight = adapter.getChildHeight();
			int childCount = getChildCount();

			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				child.measure(MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						maxChildHeight, MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (dragBitmap != null) {
			// Scroll offsets are added because the canvas is in content coordinates while the
			// touch point is in view coordinates.
			float x = mLastMotionX + getScrollX() - (dragBitmap.getWidth() / 2);
			float y = mLastMotionY + getScrollY() - (dragBitmap.getHeight() / 2);
			canvas.drawBitmap(dragBitmap, x, y, new Paint());
		}
	}

	void enableChildrenCache() {
		setChildrenDrawnWithCacheEnabled(true);
	}

	void clearChildrenCache() {
		setChildrenDrawnWithCacheEnabled(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = true;
		int action = ev.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A down during a fling only stops it and is consumed; long-press judging does not
			// start.
			if (!flingRunnable.mScroller.isFinished()) {
				flingRunnable.endFling();
				return result;
			}

			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			isJudgingLongPress = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			state = STATE_IDLE;
			isJudgingLongPress = false;
		}

		// Returning true routes the rest of the gesture to onTouchEvent, so children get no taps
		// directly; performChildrenClick forwards them.
		return isJudgingLongPress || state != STATE_IDLE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// The tracker lives for one gesture; it is dropped on up or cancel and obtained again on
		// the next event.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final VelocityTracker velocityTracker = mVelocityTracker;
		// Velocities in pixels per second, capped at the system maximum fling speed.
		velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

		final int activePointerId = ev.getPointerId(0);
		final int velocitx = (int) velocityTracker.getXVelocity(activePointerId);
		final int velocity = (int) velocityTracker.getYVelocity(activePointerId);

		Log.e("Tag", "onTouchEvent : " + ev.getAction() + " state : " + state + " isJudgingLongPress: " + isJudgingLongPress);
		// A fast sideways move cancels long-press detection.
		if (Math.abs(velocitx) >= mMinimumVelocity) {
			isJudgingLongPress = false;
		}

		float x = ev.getX();
		float y = ev.getY();
		int longPressTime = ViewConfiguration.getLongPressTimeout();
		// Time since the gesture's down event, compared with the long-press timeout.
		long eventDuration = ev.getEventTime() - ev.getDownTime();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Here the last position is reset only when no fling was running.
			if (!flingRunnable.mScroller.isFinished()) {
				flingRunnable.stop();
			} else {
				mLastMotionX = ev.getX();
				mLastMotionY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Idle on up means neither scroll nor drag began, so the gesture is treated as a tap
			// on the child under the finger.
			if (state == STATE_IDLE) {
				if (action == MotionEvent.ACTION_UP)
					performChildrenClick(this, (int) x, (int) y);
			} else if (state == STATE_DRAG) {
				completeDrag();
			} else if (state == STATE_SCROLL && Math.abs(velocity) >= mMinimumVelocity) {
				flingRunnable.startUsingVelocity(velocity);
			}
			state = STATE_IDLE;
			isJudgingLongPress = false;
			mVelocityTracker.clear();
			mVelocityTracker = null;
			break;
		case MotionEvent.ACTION_MOVE:
			final int pointerIndex = ev.findPointerIndex(activePointerId);
			final float x2 = ev.getX(pointerIndex);
			final float xDiff = Math.abs(x2 - mLastMotionX);
			final float y2 = ev.getY(pointerIndex);
			final float yDiff = Math.abs(y2 - mLastMotionY);
			Log.e("", "xDiff : " + xDiff + " yDiff:  " + yDiff + "  " + mTouchSlop);

			// A vertical move past the slop, or a fast vertical swipe, turns an idle gesture into
			// a scroll and ends long-press detection.
			if (state == STATE_IDLE && (yDiff > mTouchSlop || Math.abs(velocity) >= mMinimumVelocity)) {
				state = STATE_SCROLL;
				isJudgingLongPress = false;
			}

			// The long press is checked only when a move event arrives after the timeout, not by a
			// timer.
			if (isJudgingLongPress && longPressTime <= eventDuration) {
				isJudgingLongPress = false;
				dragTarget = findDragTarget(this, (int) x, (int) y, false);
				if (dragTarget != null) {
					state = STATE_DRAG;
					dragTarget.destroyDrawingCache();
					dragTarget.buildDrawingCache();
					Bitmap b = dragTarget.getDrawingCache();
					if (b != null) {
						// Snapshot scaled by 1.2, e.g. a 100x80 cell becomes 120x96; the child
						// itself is hidden so only the floating copy shows.
						dragBitmap = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * 1.2), (int) (b.getHeight() * 1.2), true);
						dragTarget.setVisibility(View.INVISIBLE);
						b.recycle();
					}
				}
			}

			// Scrolling happens only when the content is taller than the view.
			if (state == STATE_SCROLL && contentHeight > getHeight()) {
				// Inverted finger delta: moving up gives a positive distance that advances the
				// content.
				int scrollByDistance = (int) (mLastMotionY - y2);

				// Clamped so scrollY stays between 0 and contentHeight minus view height, e.g.
				// with scrollY 30 a 50 px downward drag scrolls back only 30.
				if (scrollByDistance < 0) {
					int maxY = getScrollY();
					if (maxY <= 0)
						scrollByDistance = 0;
					else
						scrollByDistance = 0 - Math.min(maxY, Math.abs(scrollByDistance));
				} else if (scrollByDistance > 0) {
					int maxY = contentHeight - getScrollY() - getHeight();
					scrollByDistance = Math.min(scrollByDistance, maxY);
				}

				scrollBy(0, scrollByDistance);
			}

			if (state == STATE_DRAG) {
				if (dragTarget != null) {
					int scrollY = getScrollY();
					boolean scroll = false;
					// Auto-scroll while dragging: when half a child's height below the finger
					// passes the bottom edge the content advances up to 20 px per move, and near
					// the top it goes back up to 20 px, never past 0.
					if (scrollY >= 0 && getHeight() + scrollY <= contentHeight) {
						if (dragTarget.getHeight() / 2 + y2 > getHeight() && (getHeight() + scrollY) < contentHeight) {
							int distance = Math.min(20, contentHeight - (getHeight() + scrollY));
							scrollBy(0, distance);
							scroll = true;
						}

						if (y2 < dragTarget.getHeight() / 2 && scrollY > 0) {
							scrollBy(0, scrollY < 20 ? 0 - scrollY : -20);
							scroll = true;
						}
					}

					Log.e("", "1 =====> " + "scrollY : " + scrollY + " contentHeight : " + contentHeight + " getHeight : "
							+ getHeight() + " xDiff: " + xDiff + " yDiff: " + yDiff + "  scroll: " + scroll);
					// The finger counts as resting when nothing auto-scrolled and it moved under 5
					// px since the last move; resting for the long-press timeout drops onto the
					// cell under it, and any larger move restarts the timer.
					if (!scroll && xDiff < 5 && yDiff < 5) {

						if (!isJudgingFindDropTarget) {
							isJudgingFindDropTarget = true;
						}

						if (isJudgingFindDropTarget) {
							if (startJudgingFindDropTargetTime == 0) {
								startJudgingFindDropTargetTime = System.currentTimeMillis();
							} else {
								long time = (System.currentTimeMillis() - startJudgingFindDropTargetTime);
								Logger.e("startJudgingFindDropTargetTime : " + startJudgingFindDropTargetTime + "  time:  " + time
										+ "  LongPress " + ViewConfiguration.getLongPressTimeout());
								if (time >= ViewConfiguration.getLongPressTimeout()) {
									changePosition((int) x, (int) y);
									isJudgingFindDropTarget = false;
									startJudgingFindDropTargetTime = 0;
								}
							}
						} else {
							startJudgingFindDropTargetTime = 0;
						}

					} else {
						isJudgingFindDropTarget = false;
						startJudgingFindDropTargetTime = 0;
					}
				}
				// Redraws so the snapshot follows the finger.
				postInvalidate();
			}
			mLastMotionX = x2;
			mLastMotionY = y2;
			break;
		}

		return true;
	}

	/**
	 * Finds the first visible child whose hit rect holds the point, converting into that child's
	 * coordinates at each level, and clicks it if clickable or searches inside it if it is a
	 * group. A hit child that is neither is passed over; false means nothing was clicked.
	 */
	private boolean performChildrenClick(ViewGroup view, int x, int y) {
		int childCount = view.getChildCount();
		Rect r = new Rect();

		int scrolledX = x + view.getScrollX();
		int scrolledY = y + view.getScrollY();

		for (int i = 0; i < childCount; i++) {
			View child = view.getChildAt(i);

			if (child.getVisibility() == View.VISIBLE) {
				child.getHitRect(r);
				if (r.contains(scrolledX, scrolledY)) {
					if (child.isClickable()) {
						return child.performClick();
					} else if (child instanceof ViewGroup) {
						x = scrolledX - child.getLeft();
						y = scrolledY - child.getTop();
						return performChildrenClick((ViewGroup) child, x, y);
					}
				}
			}
		}

		return false;
	}

	/**
	 * Moves dragTarget into the slot of the child under the point, unless that child cannot move
	 * or is the same slot. Children between the two slots each slide one cell toward the vacated
	 * slot, e.g. dragging from index 1 to 3 slides 2 and 3 back one cell each. The list is then
	 * reordered and the hidden target placed at the drop cell at once; the animations' end
	 * listeners request the layout that puts every child at its new cell.
	 */
	private void changePosition(int x, int y) {
		Log.e("----------------------", "changePosition : " + x + " " + y);
		int fromIndex = children.indexOf(dragTarget);
		Log.e("", "changePosition fromIndex :  " + fromIndex);
		View dropView = findDropTarget(x, y);

		if (dropView != null && adapter.canMove(dropView)) {
			int toIndex = children.indexOf(dropView);

			if (toIndex == fromIndex)
				return;
			if (fromIndex < toIndex) {
				for (int i = fromIndex + 1; i <= toIndex; i++) {
					View child = children.get(i);
					View to = children.get(i - 1);
					Animation ani = createTransAni(child, to.getLeft() - child.getLeft(), to.getTop() - child.getTop());
					child.startAnimation(ani);
				}
			} else {
				for (int i = fromIndex - 1; i >= toIndex; i--) {
					View child = children.get(i);
					View to = children.get(i + 1);
					Animation ani = createTransAni(child, to.getLeft() - child.getLeft(), to.getTop() - child.getTop());
					child.startAnimation(ani);
				}
			}

			children.remove(dragTarget);
			children.add(toIndex, dragTarget);
			dragTarget.layout(dropView.getLeft(), dropView.getTop(), dropView.getRight(), dropView.getBottom());
		}
	}

	/**
	 * Resets all gesture and drop-timer state before endDrag tears down the drag.
	 */
	private void completeDrag() {
		state = STATE_IDLE;
		isJudgingLongPress = false;
		isJudgingFindDropTarget = false;
		startJudgingFindDropTargetTime = 0;
		postInvalidate();
		endDrag();
	}

	/**
	 * Scans grid order in content coordinates. Rows run top to bottom, so the scan stops at the
	 * first visible child below the point; a point right of the last child and below its top
	 * selects it, so a drop past the end lands in the last slot. Hidden children, including the
	 * dragged one, are skipped.
	 */
	private View findDropTarget(int x, int y) {
		int childCount = children.size();
		Rect r = new Rect();

		int scrolledX = x + getScrollX();
		int scrolledY = y + getScrollY();

		for (int i = 0; i < childCount; i++) {
			View child = children.get(i);

			if (child.getVisibility() == View.VISIBLE) {
				child.getHitRect(r);
				if (r.contains(scrolledX, scrolledY)) {
					return child;
				} else if (r.top > scrolledY) {
					break;
				} else if (i == (childCount - 1) && scrolledX > r.right && scrolledY > r.top) {
					// past the end of the last row: drop onto the last child
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first visible, movable child whose hit rect holds the point. With findInner it
	 * recurses into a hit group and returns the deepest match, or the group itself when nothing
	 * inside matches; onTouchEvent passes false, so only direct children are picked.
	 */
	private View findDragTarget(ViewGroup parentView, int x, int y, boolean findInner) {
		int childCount = parentView.getChildCount();
		Rect r = new Rect();
		View dragView = null;

		int scrolledX = x + parentView.getScrollX();
		int scrolledY = y + parentView.getScrollY();

		for (int i = 0; i < childCount; i++) {
			View child = parentView.getChildAt(i);

			if (child.getVisibility() == View.VISIBLE && adapter.canMove(child)) {
				child.getHitRect(r);
				if (r.contains(scrolledX, scrolledY)) {
					if (findInner) {
						if (child instanceof ViewGroup) {
							x = scrolledX - child.getLeft();
							y = scrolledY - child.getTop();
							dragView = findDragTarget((ViewGroup) child, x, y, findInner);
						}
						return dragView != null ? dragView : child;
					} else {
						return child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The listener is called after every completed drag, whether or not a position changed.
	 */
	private void endDrag() {
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}

		if (dragTarget != null)
			dragTarget.setVisibility(View.VISIBLE);

		if (onDropListener != null) {
			onDropListener.onPositionChanged();
		}
	}

	/**
	 * Position in grid order, or -1 if v is not in the list.
	 */
	public int getIndex(View v) {
		return children.indexOf(v);
	}

	/**
	 * Scales the target 1.3 times about its bottom-right corner while moving its centre to (x, y),
	 * over 300 ms.
	 */
	private void startDragAni(int x, int y) {
		AnimationSet a = new AnimationSet(true);
		ScaleAnimation sa = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
		int moveX = x - (dragTarget.getLeft() + dragTarget.getWidth() / 2);
		int moveY = y - (dragTarget.getTop() + dragTarget.getHeight() / 2);
		TranslateAnimation ta = new TranslateAnimation(0f, moveX, 0f, moveY);

		a.addAnimation(sa);
		a.addAnimation(ta);

		a.setDuration(300);
		a.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				dragTarget.clearAnimation();
			}
		});
		dragTarget.startAnimation(a);
	}

	private Animation getEndDragAni(int x, int y) {
		return new AnimationSet(true);
	}

	/**
	 * Slides the view by (dx, dy) over 300 ms; the move is visual only, and the end listener
	 * clears it and requests a layout so the view appears at its real grid cell.
	 */
	private Animation createTransAni(final View view, int dx, int dy) {
		TranslateAnimation a = new TranslateAnimation(0f, dx, 0f, dy);
		a.setDuration(300);
		a.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				requestLayout();
			}
		});

		return a;
	}

	/**
	 * Runs a fling or timed scroll by reposting itself each frame and applying the scroller's
	 * change since the previous frame with scrollBy. Its scroller doubles as the is-flinging flag
	 * checked on down events.
	 */
	private class FlingRunnable implements Runnable {

		private int mLastFlingY;
		private Scroller mScroller;
		private int initialVelocity;

		public FlingRunnable() {
			mScroller = new Scroller(getContext());
		}

		private void startCommon() {
			removeCallbacks(this);
		}

		public void startUsingVelocity(int initialVelocity) {
			this.initialVelocity = initialVelocity;
			if (initialVelocity == 0)
				return;

			startCommon();

			int initialY = 0;
			mLastFlingY = initialY;
			int maxY;
			// Positive velocity is a downward swipe, which scrolls back toward the top, so travel
			// is capped at the current scrollY; otherwise it is capped at the distance left to the
			// bottom, e.g. contentHeight 1000, view 400 and scrollY 100 allow 500.
			if (initialVelocity > 0) {
				maxY = getScrollY();
				mScroller.fling(0, initialY, 0, Math.abs(initialVelocity), 0, 0, 0, maxY);
			} else {
				maxY = contentHeight - getScrollY() - getHeight();
				mScroller.fling(0, initialY, 0, Math.abs(initialVelocity), 0, 0, 0, maxY);
			}

			// State stays at scroll while the fling runs; endFling sets it back to idle.
			state = STATE_SCROLL;
			post(this);
		}

		public void startUsingDistance(int distance) {
			if (distance == 0)
				return;

			Log.e("", "distance : " + distance);

			startCommon();

			mLastFlingY = 0;
			// Duration is ten milliseconds per pixel, e.g. 50 px over 500 ms.
			mScroller.startScroll(0, 0, 0, distance, distance * 10);
			post(this);
		}

		public void stop() {
			removeCallbacks(this);
			endFling();
		}

		private void endFling() {
			state = STATE_IDLE;
			mScroller.forceFinished(true);
		}

		/**
		 * Each frame scrolls by the scroller's change since the last frame and reposts; once the
		 * scroller finishes, state returns to idle.
		 */
		public void run() {
			Scroller scroller = mScroller;
			boolean more = scroller.computeScrollOffset();
			final int y = scroller.getCurrY();

			if (more) {
				// the scroller always runs forward; the sign of the start velocity picks the direction
				scrollBy(0, initialVelocity > 0 ? (mLastFlingY - y) : (y - mLastFlingY));

				mLastFlingY = y;
				post(this);
			} else {
				endFling();
			}
		}
	}

	/**
	 * Called when a drag ends.
	 */
	public static interface OnPositionChangedListener {
		public void onPositionChanged();
	}
}
