/*
 * Parses result.events into activity beans and picks the first one that has not expired, for
 * display.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsBean extends Bean{

	private static final long serialVersionUID = -1375691394455905521L;
	public ArrayList<ActivitiesBean.ActivityBean> events = new ArrayList<ActivitiesBean.ActivityBean>();
	
	@Override
	protected void onParseJson(JSONObject jsonobj) throws Exception {
		JSONObject json = jsonobj.getJSONObject("result");
		JSONArray eventsArr = json.getJSONArray("events");
		for(int i=0;i<eventsArr.length();i++){
			JSONObject eventJson = eventsArr.getJSONObject(i);
			// Events keep the order of the JSON array, which decides which one getShowEvent
			// returns.
			ActivitiesBean.ActivityBean event = (ActivitiesBean.ActivityBean) ReflectionFactory.create(eventJson, ActivitiesBean.ActivityBean.class);
			events.add(event);
		}
	}
	
	/**
	 * 获取一个没有结束的活动
	 */
	public ActivitiesBean.ActivityBean getShowEvent(){
		// Scans in list order and returns the first non-null event whose isExpire() is false;
		// returns null when the list is empty or every event is null or expired.
		ActivitiesBean.ActivityBean result = null;
		for(int i=0;i<events.size();i++){
			ActivitiesBean.ActivityBean event = events.get(i);
			if(event != null && !event.isExpire() ){
				result = event;
				break;
			}
		}
		return result;
		
	}
	
	
	}
