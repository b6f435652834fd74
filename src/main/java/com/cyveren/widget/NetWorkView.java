/*
 * Shows one of three child panels, found by id once inflation finishes: a more-items prompt, a
 * progress panel and a no-data panel. Each show method makes its panel visible, hides the other
 * two and records the matching state constant, optionally setting the panel's text. Only taps on
 * the more-items panel reach the registered listener.
 */
package com.cyveren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.lib.R;

public class NetWorkView extends LinearLayout
{
	public static final int STATE_MORE_ITEMS = 0;

	public static final int STATE_PROGRESS = 1;

	public static final int STATE_NO_DATA = 2;

	public interface NetWorkViewClickListener
	{
		public void onClick(View view);
	}

	private NetWorkViewClickListener listener;

	/**
	 * Can be set or replaced at any time; the click handler reads it on each tap, and null means
	 * taps are ignored.
	 */
	public void setNetWorkViewClickListener(NetWorkViewClickListener l)
	{
		this.listener = l;
	}

	public NetWorkView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NetWorkView(Context context)
	{
		super(context);
	}
	
	private int state = STATE_MORE_ITEMS;

	private View moreItemView;

	private View progressView;

	private View noDataView;

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The show methods use these fields, so they must not be called before inflation has
		// finished.
		moreItemView = findViewById(R.id.more_items);
		moreItemView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (NetWorkView.this.listener != null)
					NetWorkView.this.listener.onClick(v);

			}
		});
		progressView = findViewById(R.id.progress);
		// The empty handlers make these panels clickable, so taps on them are consumed rather than
		// passed to views beneath.
		progressView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{

			}
		});
		noDataView = findViewById(R.id.no_data);
		noDataView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{

			}
		});
		
		
	}

	public void showProgress()
	{
		state = STATE_PROGRESS;
		moreItemView.setVisibility(GONE);
		progressView.setVisibility(VISIBLE);
		noDataView.setVisibility(GONE);
	}

	public void showMoreItem()
	{
		state = STATE_MORE_ITEMS;
		moreItemView.setVisibility(VISIBLE);
		progressView.setVisibility(GONE);
		noDataView.setVisibility(GONE);
	}

	public void showMoreItem(String msg)
	{
		state = STATE_MORE_ITEMS;
		moreItemView.setVisibility(VISIBLE);
		// The text view is looked up on each call; the no-argument overload leaves the previous
		// text in place.
		TextView tx = (TextView) moreItemView.findViewById(R.id.more_items_text);
		tx.setText(msg);
		progressView.setVisibility(GONE);
		noDataView.setVisibility(GONE);
	}

	public void showProgress(String msg)
	{
		state = STATE_PROGRESS;
		moreItemView.setVisibility(GONE);
		progressView.setVisibility(VISIBLE);
		noDataView.setVisibility(GONE);
		TextView tx = (TextView) progressView.findViewById(R.id.progress_message);
		tx.setText(msg);
	}

	public void showNoData(String msg)
	{
		state = STATE_NO_DATA;
		moreItemView.setVisibility(GONE);
		progressView.setVisibility(GONE);
		noDataView.setVisibility(VISIBLE);
		TextView tx = (TextView) noDataView.findViewById(R.id.no_data_text);
		tx.setText(msg);
	}
}
