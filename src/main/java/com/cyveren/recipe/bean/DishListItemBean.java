/*
 * Parses one dish entry: the dish itself plus optional older and recent comments.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DishListItemBean extends Bean {

	private static final long serialVersionUID = -7772048032875653205L;
	
	public DishList.Dish dish;
	public ArrayList<DishCommentList.DishComment> recents = new ArrayList<DishCommentList.DishComment>();
	public ArrayList<DishCommentList.DishComment> olds = new ArrayList<DishCommentList.DishComment>();
	@Override
	protected void onParseJson(JSONObject jsonobj) throws Exception {
		// Unwraps result when present; if the key is absent, the exception is ignored and the
		// object is used as given.
		try{
			jsonobj = jsonobj.getJSONObject("result");
		}catch(Exception e){}
		dish = new DishList.Dish();
		// The dish key is required, so its absence fails the whole parse.
		dish.onParseJson(jsonobj.getJSONObject("dish"));
		// One try guards both comment arrays: a bad olds element stops recents from being read,
		// while comments already added remain.
		try{
			if(jsonobj.has("comments")){
				JSONObject json = jsonobj.getJSONObject("comments");
				
				
				if(json.has("olds")){
					JSONArray olds = json.getJSONArray("olds");
					for(int i=0;i<olds.length();i++){
						DishCommentList.DishComment comment = new DishCommentList.DishComment();
						comment.onParseJson(olds.getJSONObject(i));
						this.olds.add(comment);
					}
				}
				
				if(json.has("recents")){
					JSONArray recents = json.getJSONArray("recents");
					for(int i=0;i<recents.length();i++){
						DishCommentList.DishComment comment = new DishCommentList.DishComment();
						comment.onParseJson(recents.getJSONObject(i));
						this.recents.add(comment);
					}
				}
				
			}
		}catch(Exception e){
			Logger.w(e);
		}
	}

}
