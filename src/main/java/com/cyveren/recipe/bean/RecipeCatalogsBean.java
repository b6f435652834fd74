/*
 * Parses result.catalogs into catalog beans, each with scalar fields set by reflection and an
 * optional list of tags. Tags form a tree: RecipeCatalogTagsBean reads its own t and f values and
 * recurses into any nested tags array, so the depth follows the JSON.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecipeCatalogsBean extends Bean {

	private static final long serialVersionUID = 6091815716465941994L;
	public ArrayList<RecipeCatalogBean> catalogs = new ArrayList<RecipeCatalogsBean.RecipeCatalogBean>();
	@Override
	protected void onParseJson(JSONObject json) throws Exception {
		JSONObject resultJson = json.getJSONObject("result");
		JSONArray catalogArr = resultJson.getJSONArray("catalogs");
		for(int i=0;i<catalogArr.length();i++){
			RecipeCatalogBean catalog = new RecipeCatalogBean();
			catalog.onParseJson(catalogArr.getJSONObject(i));
			catalogs.add(catalog);
		}
	}
	
	public static class RecipeCatalogBean extends Bean{

		private static final long serialVersionUID = -4396655846269712710L;

		public int id;
		public String name;
		public String color;
		public ArrayList<RecipeCatalogTagsBean> tags = new ArrayList<RecipeCatalogsBean.RecipeCatalogTagsBean>();
		public String icon;
		public String icon_f;
		public int type;
		@Override
		protected void onParseJson(JSONObject json) throws Exception {
			// Reflection fills the scalar fields; the tags list is then built by hand from the
			// tags array when it exists.
			ReflectionFactory.fillProperty(json, this);
			if(json.has("tags")){
				JSONArray tta = json.getJSONArray("tags");
				for(int i=0;i<tta.length();i++){
					JSONObject item = tta.getJSONObject(i);
					RecipeCatalogTagsBean tBean = new RecipeCatalogTagsBean();
					tBean.onParseJson(item);
					tags.add(tBean);
				}
			}
		}
		
	}
	public static class RecipeCatalogTagsBean extends Bean{

		private static final long serialVersionUID = -3726740794896667738L;
		public String t;
		public String f;
		public ArrayList<RecipeCatalogTagsBean> tags = new ArrayList<RecipeCatalogsBean.RecipeCatalogTagsBean>();
		@Override
		protected void onParseJson(JSONObject json) throws Exception {
			// t is required and throws when missing; f is optional and stays null when absent.
			t = json.getString("t");
			if(json.has("f")){
				f = json.getString("f");
			}
			if(json.has("tags")){
				// Each nested object becomes a child tag parsed by this same method, so {t:"A",
				// tags:[{t:"B"}]} yields A with one child, B.
				JSONArray arr = json.getJSONArray("tags");
				for(int i=0;i<arr.length();i++){
					JSONObject item = arr.getJSONObject(i);
					RecipeCatalogTagsBean tBean = new RecipeCatalogTagsBean();
					tBean.onParseJson(item);
					tags.add(tBean);
				}
			}
		}
		
	}

}
