package com.cyveren.lib.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A popup picker at the bottom of the screen with one list column per component side by side.
 * A column's rows may depend on the rows selected in the columns before it (its parents): a click
 * selects the row, puts every later column back on its first row and reloads them.
 */
public class PickerView extends PopupView {
	private ListView[] lists;
	private PickerListAdapter[] listAdapters;
	/**
	 * Selected row of each column, all 0 at first.
	 */
	private int[] selectIndex;
	private OnPickerItemClickListener listener;

	public PickerView(Activity activity) {
		super(activity);
		setGravity(Gravity.BOTTOM);
	}

	/**
	 * Builds the columns from the adapter and puts them into the popup.
	 */
	public void setAdapter(PickerAdapter adapter) {
		int count = adapter.getComponentCount();
		lists = new ListView[count];
		listAdapters = new PickerListAdapter[count];
		selectIndex = new int[count];

		LinearLayout picker = new LinearLayout(context);
		picker.setOrientation(LinearLayout.HORIZONTAL);
		picker.setBackgroundDrawable(adapter.getPickerBackground());
		// Taps on the picker itself must not reach the container, which closes the popup.
		picker.setClickable(true);
		// Half the screen height in pixels, as measured when the adapter is set.
		picker.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				context.getResources().getDisplayMetrics().heightPixels / 2));

		for (int i = 0; i < count; i++) {
			// Copied into a final so that each click listener keeps its own column.
			final int componentIndex = i;
			lists[i] = adapter.getListView(i);
			listAdapters[i] = adapter.getAdapter(i);
			// The picker sets the adapter itself, replacing any the list view already had.
			lists[i].setAdapter(listAdapters[i]);
			lists[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					select(componentIndex, position);
				}
			});
			// Width 0 with weight 1 splits the width equally between the columns.
			picker.addView(lists[i], new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		setView(picker);
	}

	private void select(int componentIndex, int position) {
		// Later columns go back to row 0 because their rows may depend on this one.
		selectIndex[componentIndex] = position;
		for (int i = componentIndex + 1; i < selectIndex.length; i++) {
			selectIndex[i] = 0;
		}
		// Starts at the clicked column too, so its selected highlight moves to the new row.
		for (int i = componentIndex; i < listAdapters.length; i++) {
			listAdapters[i].notifyDataSetChanged();
			if (i > componentIndex) {
				// Scrolls each reloaded column to the top, where its reset selection is.
				lists[i].setSelection(0);
			}
		}
		if (listener != null) {
			// Gets the picker's own selectIndex array, not a copy; writing to it changes the
			// picker's state.
			listener.onChildClick(componentIndex, selectIndex, position);
		}
	}

	public void setOnPickerItemClickListener(OnPickerItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * setAdapter reads the count once; a change of column count needs another setAdapter call.
	 */
	public static interface PickerAdapter {
		int getComponentCount();

		/**
		 * The list view that shows the column; the picker sets its adapter.
		 */
		ListView getListView(int componetIndex);

		PickerListAdapter getAdapter(int componetIndex);

		Drawable getPickerBackground();
	}

	/**
	 * Adapter of one column. Its rows are counted and built from the column index and the
	 * selected rows of all columns (parentsSelectIndex[i] is the selected row of column i), so it
	 * can follow the selection of the columns before it.
	 */
	public abstract class PickerListAdapter extends BaseAdapter {
		private int componentIndex;

		/**
		 * componentIndex should match the column index passed to getAdapter.
		 */
		public PickerListAdapter(int componentIndex) {
			this.componentIndex = componentIndex;
		}

		@Override
		public int getCount() {
			// Reads the current selection on every call, so notifyDataSetChanged picks up new
			// parent rows.
			return getCount(componentIndex, selectIndex);
		}

		/**
		 * The selected row is in the selected state, so selector backgrounds and text colours
		 * show it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getView(componentIndex, selectIndex, position);
			view.setSelected(position == selectIndex[componentIndex]);
			return view;
		}

		public abstract View getView(int componentIndex, int[] parentsSelectIndex, int position);

		public abstract int getCount(int componentIndex, int[] parentsSelectIndex);
	}

	public static interface OnPickerItemClickListener {
		/**
		 * @param parentsSelectIndex
		 *            selected row of each column, this click already applied
		 */
		void onChildClick(int componentIndex, int[] parentsSelectIndex, int position);
	}
}
