/*
 * Turns a JSON reply into a list of dish entries. onParseJson reads result.dishes and hands each
 * element to DishListItemBean, which builds a nested Dish through Dish.onParseJson. Dish copies
 * matching fields by reflection, then builds the author and the liking users from their own
 * sub-objects. Parsing appends to the public lists, so calling it twice on one instance adds the
 * entries again.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DishList extends Bean {
	
	private static final long serialVersionUID = 1000802096915426293L;
	public ArrayList<DishListItemBean> dishDetailBeans = new ArrayList<DishListItemBean>();
	@Override
	protected void onParseJson(JSONObject jsonobj) throws Exception {
		JSONObject jsonDish = jsonobj.getJSONObject("result");
		JSONArray jsonArray = jsonDish.getJSONArray("dishes");
		// A non-object element makes getJSONObject throw, which aborts the parse; entries added
		// before it stay in the list.
		for(int i=0;i<jsonArray.length();i++){
			JSONObject dChild = jsonArray.getJSONObject(i);
			DishListItemBean dish = new DishListItemBean();
			dish.onParseJson(dChild);
			dishDetailBeans.add(dish);
		}
	}
	
	public static class Dish extends Bean{

		private static final long serialVersionUID = 1532053310985897877L;
		public int dish_id;
		public String image;
		public String thumb;
		public String description;
		public String publishtime;
		public String modify_time;
		public int source;
		public int like_state;
		public int cook_id;
		public String cook_title;
		public com.cyveren.bean.UserBean author;
		public String local_image_path;
		public int upload_state;
		public String upload_ex_msg;
		public boolean isShareToSina = true;
		public boolean isShareToQzone = true;
		public boolean isShareToTencent = true;
		public int likes_count = 0;
		public int comments_count = 0;
		public ArrayList<com.cyveren.bean.UserBean> like_users = new ArrayList<com.cyveren.bean.UserBean>();
		 //创建一个本地的id 用不唯一标示
        public long local_id = System.currentTimeMillis();
        
		@Override
		protected void onParseJson(JSONObject jsonobj) throws Exception {
			
			// Accepts the dish bare, wrapped in result, or wrapped in result and then dish; each
			// unwrap happens only when its key is present.
			JSONObject jsonDish = jsonobj;
			if(jsonobj.has("result")){
				jsonDish = jsonobj.getJSONObject("result");
			}
			if(jsonDish.has("dish")){
				jsonDish = jsonDish.getJSONObject("dish");
			}
			
			// Scalar fields come from reflection first; author is then replaced by a fresh
			// UserBean filled from the nested author object.
			com.cyveren.lib.util.ReflectionFactory.fillProperty(jsonDish, this);
			author = new com.cyveren.bean.UserBean();
			if(!jsonDish.has("author")){
				Logger.e(cook_id + " " + cook_title);
			}
			com.cyveren.lib.util.ReflectionFactory.fillProperty(jsonDish.getJSONObject("author"), author);
			
			// A missing or malformed like_users array is only logged; users parsed before the
			// failure stay in the list.
			try{
				JSONArray json = jsonDish.getJSONArray("like_users");
				for(int i=0;i<json.length();i++){
					JSONObject child = json.getJSONObject(i);
					com.cyveren.bean.UserBean user = (com.cyveren.bean.UserBean) ReflectionFactory.create(child, com.cyveren.bean.UserBean.class);
					like_users.add(user);
				}
			}catch(Exception excp){
				Logger.w(excp);
			}
		}
		
	}

}
