/*
 * Fills one row of a dish list with up to two dishes, each with its title and thumbnail. The view
 * is inflated from layout XML. init then finds the child views and stores the activity, whose
 * imageViewHolder loads the thumbnails, and request binds a row bean to them. Taps and long taps
 * on each half go to the Adapter, which by default opens the dish detail screen and leaves long
 * taps unhandled.
 */
package com.cyveren.recipe.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.abiteofchina2.BaseActivity;
import com.cyveren.abiteofchina2.DishDetailActivity;
import com.cyveren.abiteofchina2.R;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.DishListItemBean;
import com.cyveren.recipe.bean.ListLineDishBeans;

public class ListLineDishes extends LinearLayout {
	/**
	 * Default click handling, replaceable through setAdapter; onDishItemClick starts
	 * DishDetailActivity with the dish under the extra key "dish".
	 */
	public static class Adapter {
		public void onDishItemClick(Activity context, DishListItemBean dishListItemBean) {
			Intent intent = new Intent(context, DishDetailActivity.class);
			intent.putExtra("dish", dishListItemBean.dish);
			context.startActivity(intent);
		}

		/**
		 * Returning false leaves the long press unconsumed, so the default does nothing with it.
		 */
		public boolean onLongDishItemClick(Context context, DishListItemBean dishListItemBean) {
			return false;
		}
	}

	private BaseActivity context;
	private View root;
	private TextView recipeName1;
	private ImageView imageView1;
	private TextView recipeName2;
	private ImageView imageView2;
	private Adapter adapter = new Adapter();

	public ListLineDishes(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Must run before request, which uses the stored activity and these views, and after
	 * inflation, since the views are looked up among this layout's children.
	 */
	public void init(BaseActivity context) {
		this.context = context;
		root = this;
		recipeName1 = (TextView) root.findViewById(R.id.common_dish_name1);
		imageView1 = (ImageView) root.findViewById(R.id.common_dish_image1);
		recipeName2 = (TextView) root.findViewById(R.id.common_dish_name2);
		imageView2 = (ImageView) root.findViewById(R.id.common_dish_image2);
	}

	public View getView() {
		return root;
	}

	public void request(ListLineDishBeans.ListLineDishBean lineDishBean) {
		// The row must hold at least one dish; get(0) fails on an empty list.
		final DishListItemBean dish1 = lineDishBean.dishes.get(0);
		recipeName1.setText(dish1.dish.cook_title);
		// With no thumbnail no request is made, so the view is reset to the default image,
		// which matters when rows are reused.
		if (!Tools.isEmptyString(dish1.dish.thumb)) {
			context.imageViewHolder.request(imageView1, com.cyveren.lib.R.drawable.image_default_color,
					dish1.dish.thumb);
		} else {
			imageView1.setImageResource(com.cyveren.lib.R.drawable.image_default_color);
		}
		// Listeners are set anew on every call, so a reused row always opens the dishes it now
		// shows.
		root.findViewById(R.id.common_dish_container1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.onDishItemClick(context, dish1);
			}
		});
		root.findViewById(R.id.common_dish_container1).setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return adapter.onLongDishItemClick(context, dish1);
			}
		});
		// With one dish the second half is hidden; with two or more only the first two are shown,
		// and a reused row is made visible again.
		if (0 + 1 >= lineDishBean.dishes.size()) {
			root.findViewById(R.id.common_dish_container2).setVisibility(View.GONE);
		} else {
			root.findViewById(R.id.common_dish_container2).setVisibility(View.VISIBLE);
			final DishListItemBean dish2 = lineDishBean.dishes.get(1);
			recipeName2.setText(dish2.dish.cook_title);
			if (!Tools.isEmptyString(dish2.dish.thumb)) {
				context.imageViewHolder.request(imageView2, com.cyveren.lib.R.drawable.image_default_color,
						dish2.dish.thumb);
			} else {
				imageView2.setImageResource(com.cyveren.lib.R.drawable.image_default_color);
			}
			root.findViewById(R.id.common_dish_container2).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.onDishItemClick(context, dish2);
				}
			});
			root.findViewById(R.id.common_dish_container2).setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return adapter.onLongDishItemClick(context, dish2);
				}
			});
		}
	}

}
