/*
 * A ListView meant to sit inside a draggable parent sheet. While the list can scroll, it keeps the
 * gesture from the parent. A downward drag that begins with the list already at its top is handed
 * to the parent instead. ACTION_DOWN records the start position that the MOVE handling compares
 * against.
 */
package com.tordelix.tzevaadom.UI.Elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
	public float lastY;
	public boolean atTop = false;

	public BottomSheetListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (canScrollVertically(1) || canScrollVertically(-1)) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (canScrollVertically(1) || canScrollVertically(-1)) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				// This is captured once per gesture. A drag that began mid-list keeps scrolling
				// the list even after reaching the top.
				atTop = !BottomSheetListView.this.canScrollVertically(-1);
				break;

			case MotionEvent.ACTION_MOVE:
				final float y = ev.getY();
				final float yDiff = y - lastY;
				final boolean draggingDown = yDiff > 0;
				// A downward drag that started at the top is left to the parent sheet
				if (!BottomSheetListView.this.canScrollVertically(-1) && draggingDown && atTop) {
					getParent().requestDisallowInterceptTouchEvent(false);
					// Example: down at y=100 with the list at its top, then move to y=130. yDiff
					// is 30, so the parent may intercept, and the list skips its own dispatch.
					return false;
				}
				boolean canScrollUp = BottomSheetListView.this.canScrollVertically(-1);
				if (canScrollUp || BottomSheetListView.this.canScrollVertically(1)) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				lastY = y;
				break;

			case MotionEvent.ACTION_UP:
				// Releasing on UP and CANCEL lets the next gesture start with the parent free to
				// intercept.
				getParent().requestDisallowInterceptTouchEvent(false);
				break;

			case MotionEvent.ACTION_CANCEL:
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
		}

		return super.dispatchTouchEvent(ev);
	}

}
