/*
 * Supplies cell size, line spacing, and which children may be dragged or swapped.
 */
package com.cyveren.lib.view;

import android.view.View;

public abstract class DragViewGroupAdapter {

	public abstract int getChildWidth();

	public abstract int getChildHeight();

	public abstract int getLinespacing();

	public abstract boolean canMove(View child);
}
