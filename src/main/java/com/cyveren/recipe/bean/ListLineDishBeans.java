/*
 * Keeps dish entries laid out in rows of num for display. addAll appends, topping up the last row
 * first; remove and add rebuild rows from a flattened sequence so that rows stay packed after a
 * change. Both remove and add replace the beans list rather than editing it in place.
 */
package com.cyveren.recipe.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

public class ListLineDishBeans extends Bean {

	private static final long serialVersionUID = 2170800367368091619L;
	private int num;
	public ArrayList<ListLineDishBean> beans = new ArrayList<ListLineDishBeans.ListLineDishBean>();
	
	public ListLineDishBeans(int n){
		num = n;
	}
	
	public static class ListLineDishBean{
		public ArrayList<DishListItemBean> dishes = new ArrayList<DishListItemBean>();
	}
	
	public void addAll(ArrayList<DishListItemBean> dishes){
		int i=0;
		if(beans.size() > 0){
			ListLineDishBean detail = beans.get(beans.size()-1);
			// Fills the last row up to num before any new row is started.
			for(;i<dishes.size();){
				if (detail.dishes.size() == num)
					break;
				detail.dishes.add(dishes.get(i++));
			}
		}
		for(int size = dishes.size();i<size;){
			ListLineDishBean bean = new ListLineDishBean();
			for(int j=0;j<num;j++){
				if(i+j<size){
					bean.dishes.add(dishes.get(i+j));
				}
			}
			i += num;
			beans.add(bean);
		}
	}
	
	public void removeAll(){
		beans.clear();
	}
	
	public void remove(DishListItemBean d){
		ArrayList<ListLineDishBean> tempLineDishListItemBeanBeans = new ArrayList<ListLineDishBeans.ListLineDishBean>();
		ArrayList<DishListItemBean> tempDishListItemBeans = new ArrayList<DishListItemBean>();
		boolean removeFlag = false;
		// Rows before the match are kept as they are; from the match on, every remaining dish is
		// collected, the row holding the match and all later rows are dropped, and addAll repacks
		// the collected dishes. Only the first dish with that dish_id is removed; with no match,
		// every row is kept.
		for(int i=0;i<beans.size();i++){
			ListLineDishBean lineDishListItemBeanBean = beans.get(i);
			for(int j=0;j<lineDishListItemBeanBean.dishes.size();j++) {
				if (removeFlag) {
					tempDishListItemBeans.add(lineDishListItemBeanBean.dishes.get(j));
				} else {
					// Example with num 3: for rows [a b c][d e f][g], removing e keeps [a b c] and
					// repacks d f g into [d f g].
					if (d.dish.dish_id == lineDishListItemBeanBean.dishes.get(j).dish.dish_id) {
						lineDishListItemBeanBean.dishes.remove(j);
						// revisit this line so its remaining dishes are collected once
						i--;
						removeFlag = true;
						break;
					}
				}
			}
			if(!removeFlag){
				tempLineDishListItemBeanBeans.add(lineDishListItemBeanBean);
			}
		}
		beans = tempLineDishListItemBeanBeans;
		addAll(tempDishListItemBeans);
	}
	
	public void add(DishListItemBean d){
		// Puts d at the front and repacks all existing dishes after it, so with num 3, adding x to
		// rows [a b c][e] gives [x a b][c e].
		ArrayList<ListLineDishBean> tempLineDishListItemBeanBeans = new ArrayList<ListLineDishBeans.ListLineDishBean>();
		ArrayList<DishListItemBean> tempDishListItemBeans = new ArrayList<DishListItemBean>();
		for(int i=0;i<beans.size();i++){
			tempDishListItemBeans.addAll(beans.get(i).dishes);
		}
		int i=0;
		ListLineDishBean bean = new ListLineDishBean();
		bean.dishes.add(d);
		for(;i<tempDishListItemBeans.size();){
			if (bean.dishes.size() == num)
				break;
			bean.dishes.add(tempDishListItemBeans.get(i++));
		}
		tempLineDishListItemBeanBeans.add(bean);
		for(int size = tempDishListItemBeans.size();i<size;){
			bean = new ListLineDishBean();
			for(int j=0;j<num;j++){
				if(i+j<size){
					bean.dishes.add(tempDishListItemBeans.get(i+j));
				}
			}
			i += num;
			tempLineDishListItemBeanBeans.add(bean);
		}
		beans = tempLineDishListItemBeanBeans;
	}

}
