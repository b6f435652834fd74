/*
 * Reads result.switches into SwitchBean entries, each parsed by calling its own onParseJson
 * directly on the array element, so an element is not expected to wrap a "result" object. Entries
 * keep array order.
 */
package com.cyveren.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SwitchesBean extends Bean {
	private static final long serialVersionUID = -8343777532167029323L;

	public ArrayList<SwitchBean> switches = new ArrayList<SwitchesBean.SwitchBean>();

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONObject jsonObject2 = jsonObject.getJSONObject("result");
		JSONArray switchArray = jsonObject2.getJSONArray("switches");
		for (int i = 0; i < switchArray.length(); ++i) {
			JSONObject object = switchArray.getJSONObject(i);
			SwitchBean say = new SwitchBean();
			say.onParseJson(object);
			switches.add(say);
		}
	}

	public static class SwitchBean extends Bean {
		private static final long serialVersionUID = 6429843441111035495L;
		/*
		 * 开关类型
		 */
		public int type;
		/*
		 * 对应 JSON 中的 switch 字段
		 */
		public int switchset;

		@Override
		protected void onParseJson(JSONObject jsonObject) throws Exception {
			// Both "type" and "switch" must be present as ints, or getInt throws and the whole
			// list parse fails; "switch" is a Java keyword, so its value lands in switchset.
			this.type = jsonObject.getInt("type");
			this.switchset = jsonObject.getInt("switch");
		}

	}
}
