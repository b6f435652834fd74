/*
 * Acts as a footer for a paged list with four children: a tappable "more items" view, a progress
 * view, a no-data message and an end-of-list view. The children are found in onFinishInflate, so
 * the show methods work only once the view has been inflated from XML. Each show method leaves
 * exactly one child visible and records the matching state. Only taps on the "more items" view
 * reach the registered listener.
 */
package com.cyveren.recipe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.abiteofchina2.R;

public class NetWorkView extends LinearLayout {
	public static final int STATE_MORE_ITEMS = 0;
	public static final int STATE_PROGRESS = 1;
	public static final int STATE_NO_DATA = 2;

	private View moreItemView;
	private View progressView;
	private View noDataView;
	private View listEndView;
	/**
	 * Records the last state chosen; showNoData and showEnding both record STATE_NO_DATA.
	 */
	private int state = STATE_MORE_ITEMS;
	private NetWorkViewClickListener listener;

	public static interface NetWorkViewClickListener {
		public void onClick(View v);
	}

	public NetWorkView(Context context) {
		super(context);
	}

	public NetWorkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNetWorkViewClickListener(NetWorkViewClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		moreItemView = findViewById(R.id.more_items);
		moreItemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		progressView = findViewById(R.id.progress);
		// The empty listeners make these views clickable, so their taps are consumed here and do
		// nothing.
		progressView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		noDataView = findViewById(R.id.no_data);
		noDataView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		listEndView = findViewById(R.id.list_ending);
		listEndView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
	}

	public void showProgress() {
		// Exceptions, such as a null child before onFinishInflate has run, are swallowed, and any
		// visibility changes after the failing step are skipped.
		try {
			state = STATE_PROGRESS;
			moreItemView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			listEndView.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	public void showMoreItem() {
		try {
			state = STATE_MORE_ITEMS;
			moreItemView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
			noDataView.setVisibility(View.GONE);
			listEndView.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	public void showMoreItem(String msg) {
		try {
			state = STATE_MORE_ITEMS;
			moreItemView.setVisibility(View.VISIBLE);
			// The text changes only on this call; showMoreItem() without a message keeps whatever
			// text was last set.
			TextView tx = (TextView) moreItemView.findViewById(R.id.more_items_text);
			tx.setText(msg);
			progressView.setVisibility(View.GONE);
			noDataView.setVisibility(View.GONE);
			listEndView.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	public void showProgress(String msg) {
		try {
			state = STATE_PROGRESS;
			moreItemView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			listEndView.setVisibility(View.GONE);
			// The text is set after the visibility changes, so a missing text view still leaves
			// the progress view shown.
			TextView tx = (TextView) progressView.findViewById(R.id.progress_message);
			tx.setText(msg);
		} catch (Exception e) {
		}
	}

	public void showNoData(String msg) {
		try {
			state = STATE_NO_DATA;
			moreItemView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			listEndView.setVisibility(View.GONE);
			TextView tx = (TextView) noDataView.findViewById(R.id.no_data_text);
			tx.setText(msg);
		} catch (Exception e) {
		}
	}

	public void showEnding() {
		try {
			state = STATE_NO_DATA;
			moreItemView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
			noDataView.setVisibility(View.GONE);
			listEndView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
	}
}
