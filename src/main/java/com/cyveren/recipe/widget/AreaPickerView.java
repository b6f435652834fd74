/*
 * A two-column province/city picker built on PickerView. The first column lists provinces and the
 * second lists the cities of the province selected in the first. Choosing a city hides the picker
 * and reports both names and ids to the listener. The province list is static: the first instance
 * loads it from a raw JSON resource, and every later instance shares it. show and hide forward to
 * the picker.
 */
package com.cyveren.recipe.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.abiteofchina2.R;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.view.PickerView;

import java.io.DataInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AreaPickerView {

	/**
	 * Never cleared, so if loading stops partway, the provinces read so far remain, and later
	 * instances reload only while the list is empty.
	 */
	private static ArrayList<Province> provinces = new ArrayList<AreaPickerView.Province>();
	private PickerView areaPicker;
	private Activity context;

	public AreaPickerView(Activity c) {
		this.context = c;
		if (provinces == null || provinces.isEmpty()) {
			initData(context);
		}
		areaPicker = new PickerView(context);
		areaPicker.setAdapter(new PickerView.PickerAdapter() {

			@Override
			public ListView getListView(int componetIndex) {
				ListView lv = (ListView) View.inflate(context, R.layout.v_picker_view_list, null);
				// Column 0 gets extra left padding and column 1 extra right padding, both in raw
				// pixels.
				if (componetIndex == 0) {
					lv.setPadding(15, 10, 0, 10);
				} else {
					lv.setPadding(10, 10, 15, 10);
				}
				return lv;
			}

			@Override
			public int getComponentCount() {
				return 2;
			}

			@Override
			public PickerView.PickerListAdapter getAdapter(int componetIndex) {
				// The adapter is an inner class of PickerView, so it is created through the picker
				// instance.
				PickerView.PickerListAdapter adapter = areaPicker.new PickerListAdapter(componetIndex) {

					@Override
					public long getItemId(int position) {
						return 0;
					}

					@Override
					public Object getItem(int position) {
						return null;
					}

					@Override
					public View getView(int componentIndex, int[] parentsSelectIndex, int position) {
						View view = View.inflate(context, R.layout.v_picker_list_item, null);
						TextView text = (TextView) view.findViewById(R.id.picker_text);
						if (componentIndex == 0) {
							text.setText(provinces.get(position).name);
						} else {
							// City rows come from the province selected in column 0, via
							// parentsSelectIndex[0].
							text.setText(provinces.get(parentsSelectIndex[0]).city.get(position).name);
						}
						return view;
					}

					@Override
					public int getCount(int componentIndex, int[] parentsSelectIndex) {
						// A province whose "children" array is empty gives an empty city column.
						return componentIndex == 0 ? provinces.size() : provinces.get(parentsSelectIndex[0]).city.size();
					}
				};
				return adapter;
			}

			@Override
			public Drawable getPickerBackground() {
				return context.getResources().getDrawable(R.drawable.picker_view_bg_1);
			}
		});

		areaPicker.setOnPickerItemClickListener(new PickerView.OnPickerItemClickListener() {

			@Override
			public void onChildClick(int componentIndex, int[] parentsSelectIndex, int position) {
				// Clicks in the province column only change the selection; a city click completes
				// the pick.
				if (componentIndex != 0) {
					areaPicker.hide();
					Province p = provinces.get(parentsSelectIndex[0]);
					City c = p.city.get(position);
					if (listener != null) {
						listener.onPickCity(p.name, p.id, c.name, c.id);
					}
				}
			}
		});
	}

	private void initData(Context context) {
		try {
			DataInputStream dis = new DataInputStream(context.getResources().openRawResource(R.raw.location_area));
			// The whole resource is read into one buffer sized by available(), then decoded as
			// UTF-8 text.
			byte[] data = new byte[dis.available()];
			dis.read(data);
			String resultTxt = new String(data, 0, data.length, "utf-8");
			JSONObject obj = new JSONObject(resultTxt);
			// Expects {"result": [{id, name, children: [{id, name}]}]}. A missing key throws and
			// is logged, and a province is added only after all its cities are parsed.
			JSONArray provinceArray = obj.getJSONArray("result");
			for (int i = 0; i < provinceArray.length(); i++) {
				JSONObject provinceObj = provinceArray.getJSONObject(i);
				Province p = new Province();
				p.id = provinceObj.getInt("id");
				p.name = provinceObj.getString("name");
				JSONArray cityArray = provinceObj.getJSONArray("children");
				for (int j = 0; j < cityArray.length(); j++) {
					JSONObject cityObj = cityArray.getJSONObject(j);
					City city = new City();
					city.id = cityObj.getInt("id");;
					city.name = cityObj.getString("name");;
					p.city.add(city);
				}
				provinces.add(p);
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	public void show(View root) {
		areaPicker.show(root);
	}
	
	public void hide(){
		areaPicker.hide();
	}

	/**
	 * Optional: with no listener, a city pick still hides the picker.
	 */
	private OnPickCityListener listener;

	public static class City {
		public int id;
		public String name;
	}

	public static class Province {
		public int id;
		public String name;
		public ArrayList<City> city = new ArrayList<AreaPickerView.City>();
	}

	public static interface OnPickCityListener {
		void onPickCity(String provinceName, int provinceId, String cityName, int cityId);
	}

	public void setOnPickCityListener(OnPickCityListener l) {
		this.listener = l;
	}
}
