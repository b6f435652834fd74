/*
 * Builds a list of upgrade entries from a JSON array string in the constructor. When
 * Tools.isEmptyString rejects the input, the list stays empty. A parse failure is logged, and the
 * entries added before it are kept.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;

public class UpgradeBeans extends Bean {

	private static final long serialVersionUID = -543549826872300125L;

	public ArrayList<UpgradeBean> upgrade = new ArrayList<UpgradeBean>();
	
	public UpgradeBeans(String s){
		if (!Tools.isEmptyString(s)){
			try {
				JSONArray ja  = new JSONArray(s);
				for (int i = 0; i < ja.length(); i++){
					UpgradeBean ub = (UpgradeBean) ReflectionFactory.create(ja.getJSONObject(i), UpgradeBean.class);
					// Ordering compares only against the current head: a higher priority than the
					// head is appended, otherwise the entry becomes the new head. For example,
					// priorities 2, 5, 1 give [1, 2, 5], while 2, 5, 3 give [2, 5, 3].
					if (upgrade.size() == 0){
						upgrade.add(ub);
					} else {
						if (upgrade.get(0).priority < ub.priority){
							upgrade.add(ub);
						} else {
							upgrade.add(0, ub);
						}
					}
				}
			} catch (Exception e){
				Logger.w(e);
			}
		}
	}
	
	public static class UpgradeBean extends Bean{

		private static final long serialVersionUID = -8726375809678407814L;
		
		public String url;
		public String text;
		public int type;
		public int priority;
		
	}
}
