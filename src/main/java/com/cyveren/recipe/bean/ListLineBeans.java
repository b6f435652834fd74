/*
 * Packs dishes into rows of three cells for a list view, appending to the last row until it is
 * full. total counts every cell placed so far and, with lineNumbers, decides when a new row
 * starts; free resets both.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

public class ListLineBeans {
	
	public int total;
	private final int lineNumbers = 3;
	public ArrayList<ListLineBean> listLineBeans = new ArrayList<ListLineBeans.ListLineBean>();
	public static class ListLineBean {
		public int indexAtListView;
		public ArrayList<LineCellBean> cells = new ArrayList<LineCellBean>();
	}
	public static class LineCellBean {
		public DishList.Dish dish;
	}
	
	public void add(ArrayList<DishList.Dish> dishes){
		Logger.e("====ListLineBeans====dishes.size : " + dishes.size());
		ListLineBean listLineBean = null;
		// Rows are numbered from 0 in creation order, so the next new row gets the current row
		// count.
		int indexAtListView = listLineBeans.size() - 1;
		if(!listLineBeans.isEmpty()) {
			listLineBean = listLineBeans.get(listLineBeans.size()-1);
			if (listLineBean.cells.size() >= lineNumbers) {
				listLineBean = null;
			}
		}
		for(int i=0,size=dishes.size();i<size;i++) {
			DishList.Dish dish = dishes.get(i);
			// Example: with total 4, the last row holds one cell, so the next two dishes join it,
			// and the dish after them, at total 6, opens a new row.
			if(total%lineNumbers==0){
				listLineBean = new ListLineBean();
				listLineBean.indexAtListView = ++indexAtListView;
				listLineBeans.add(listLineBean);
			}
			LineCellBean cellBean = new LineCellBean();
			cellBean.dish = dish;
			listLineBean.cells.add(cellBean);
			total ++;
		}
	}

	public void free() {
		listLineBeans.clear();
		total = 0;
	}
	
}
