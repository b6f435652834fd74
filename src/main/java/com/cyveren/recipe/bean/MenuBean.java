/*
 * Parses a menu, with or without a result wrapper, copying scalar fields by reflection and then
 * building the author and two optional ads from nested objects.
 */
package com.cyveren.recipe.bean;

import com.cyveren.bean.AdsBean;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class MenuBean extends Bean {

	private static final long serialVersionUID = 8849671382072898175L;
	public int id;
	public String thumb_url;
	public String title;
	public String description;
	public String create_time;
	public com.cyveren.bean.UserBean author;
	public AdsBean.AdBean btm_ad;
	public AdsBean.AdBean flt_ad;
	public String act_des;
	public String cover_url;

	@Override
	protected void onParseJson(JSONObject jsonObj) throws Exception {
		if (jsonObj.has("result")) {
			jsonObj = jsonObj.getJSONObject("result");
		}
		ReflectionFactory.fillProperty(jsonObj, this);

		// A missing or malformed author is logged and does not stop the ads from being parsed.
		try {
			author = (com.cyveren.bean.UserBean) ReflectionFactory.create(
					jsonObj.getJSONObject("author"), com.cyveren.bean.UserBean.class);
		} catch (Exception e) {
			Logger.w(e);
		}

		// Both ads share one try, so a failure on btm_ad also skips flt_ad.
		try {
			if (jsonObj.has("btm_ad")) {
				btm_ad = new AdsBean.AdBean();
				ReflectionFactory.fillProperty(jsonObj.getJSONObject("btm_ad"),
						btm_ad);
			}
			if (jsonObj.has("flt_ad")) {
				flt_ad = new AdsBean.AdBean();
				ReflectionFactory.fillProperty(jsonObj.getJSONObject("flt_ad"),
						flt_ad);
			}
		} catch (Exception e) {
			Logger.w(e);
		}

	}

}
