/*
 * Lays out a row of three square photo cells, each showing a dish thumbnail and a shortened
 * description, and opening the dish detail screen on tap. The constructor inflates the row, sizes
 * the cells to split the screen width and keeps a CellViewHolder in each cell's tag. request later
 * reads those holders to bind a ListLineBean and hides cells that have no data. Taps are ignored
 * while cellEnable is false.
 */
package com.cyveren.recipe.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.abiteofchina2.DishDetailActivity;
import com.cyveren.abiteofchina2.R;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.recipe.bean.ListLineBeans;

public class ListLinePhotos extends LinearLayout {
	private ListLineBeans.ListLineBean bean;
	private boolean cellEnable = true;
	private LinearLayout root;
	/**
	 * One container id per cell; the array's length sets how many cells the row has.
	 */
	private final int CELL_ID[] = new int[] { R.id.cell_1, R.id.cell_2, R.id.cell_3 };
	private Activity context;

	public class CellViewHolder {
		private ImageView imgView;
		private TextView content;
	}

	public ListLinePhotos(Activity context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		root = (LinearLayout) View.inflate(context, R.layout.v_recipe_detail_dish_line, null);
		root.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		int w = mDisplayMetrics.widthPixels;

		int margin = getResources().getDimensionPixelSize(R.dimen.home_hot_tag_image_margin);
		int max = 0;
		for (int i = 0; i < CELL_ID.length; i++) {
			max += 1;
		}
		// Splits the screen width into equal squares with margins between them: for a 1080-pixel
		// screen and a 15-pixel margin, (1080 - 15*2)/3 = 350 pixels each.
		int imageWidth = (w - margin * (max - 1)) / max;
		for (int i = 0; i < CELL_ID.length; i++) {
			LinearLayout cell = (LinearLayout) root.findViewById(CELL_ID[i]);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(imageWidth, imageWidth);
			ll.bottomMargin = margin;
			// Only cells after the first get a left margin, matching the max - 1 gaps subtracted
			// above.
			if (i > 0)
				ll.leftMargin = margin;
			View info = View.inflate(context, R.layout.v_recipe_detail_dish_image, null);
			info.setLayoutParams(ll);
			cell.addView(info);
			CellViewHolder cellView = new CellViewHolder();
			cellView.imgView = ((ImageView) info.findViewById(R.id.dish_image));
			cellView.content = ((TextView) info.findViewById(R.id.dish_content));
			cell.setTag(cellView);
		}
		addView(root);
	}

	public void setCellEnable(boolean cellEnable) {
		this.cellEnable = cellEnable;
	}

	public void request(ListLineBeans.ListLineBean lineBean, ImageViewHolder holder) {
		bean = lineBean;
		for (int i = 0; i < CELL_ID.length; i++) {
			final LinearLayout cellContainer = (LinearLayout) root.findViewById(CELL_ID[i]);
			final CellViewHolder cellView = (CellViewHolder) cellContainer.getTag();
			// A cell beyond the bean's list is hidden, and an empty listener replaces any earlier
			// one so a reused row does not open an old dish.
			if (i >= bean.cells.size()) {
				cellView.imgView.setVisibility(View.GONE);
				cellView.content.setVisibility(View.GONE);
				cellContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {}
				});
				continue;
			}
			final ListLineBeans.LineCellBean cellBean = bean.cells.get(i);

			if (!Tools.isEmptyString(cellBean.dish.description)) {
				cellView.content.setVisibility(View.VISIBLE);
				// A description longer than seven characters shows its first six plus "..." and
				// one of exactly seven is shown whole, so "abcdefgh" becomes "abcdef...".
				if(cellBean.dish.description.length() > 7){
					cellView.content.setText(cellBean.dish.description.substring(0,6)+"...");	
				}else{
					cellView.content.setText(cellBean.dish.description);
				}
			} else {
				cellView.content.setVisibility(View.GONE);
			}

			cellView.imgView.setVisibility(View.VISIBLE);
			if (!Tools.isEmptyString(cellBean.dish.thumb)) {
				holder.request(cellView.imgView, R.drawable.a, cellBean.dish.thumb);
			} else {
				cellView.imgView.setImageResource(R.drawable.a);
			}
			cellContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked at tap time, so setCellEnable also affects rows already bound.
					if (cellEnable) {
						Intent intent = new Intent(ListLinePhotos.this.context, DishDetailActivity.class);
						intent.putExtra("dish", cellBean.dish);
						ListLinePhotos.this.context.startActivity(intent);
					}
				}
			});
		}
	}

	public View getView() {
		return this;
	}

}
