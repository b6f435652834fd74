/*
 * Shows one promoted app from a push message, with a button that opens the app or its download
 * page. onCreate reads the PushAppBean from the push_app_bean extra and adds a close button to the
 * title bar. initUI then fills the icon, name, description and image from the bean. Type 0 also
 * shows an info block of fixed text. The button first tries open_url and otherwise views url.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.common.Common;
import com.cyveren.common.Tool;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.bean.PushObjectBeans;
import com.cyveren.recipe.widget.TitleBar;

public class PushAppDownloadActivity extends BaseActivity {
	private PushObjectBeans.PushAppBean appBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_push_app);

		Bundle bundle = getIntent().getExtras();
		// initUI reads appBean's fields without a check, so this extra must be present.
		if (bundle != null && bundle.containsKey("push_app_bean")) {
			appBean = (PushObjectBeans.PushAppBean) bundle.get("push_app_bean");
		}
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setBackgroundResource(R.color.white);
		TextView close = new TextView(this);
		close.setBackgroundResource(R.drawable.btn_close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addRightView(close);

		initUI();
	}

	private void initUI() {

		ImageView appIcon = (ImageView) findViewById(R.id.app_icon);
		// The icon and the promo image each get their own ImageViewHolder rather than the
		// activity's shared one.
		ImageViewHolder holder = new ImageViewHolder(getApplicationContext());
		if (!Tools.isEmptyString(appBean.icon)) {
			holder.request(appIcon, R.drawable.image_default_color, appBean.icon);
		} else {
			appIcon.setImageResource(R.drawable.image_default_color);
		}

		TextView appName = (TextView) findViewById(R.id.app_name);
		appName.setText(appBean.name);

		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.app_info_layout);
		// Only type 0 shows the info block. Its download count, size, language and source are
		// fixed text, and a version line appears only for two specific app names.
		if (appBean.type == 0) {
			infoLayout.setVisibility(View.VISIBLE);
			TextView appDownToads = (TextView) findViewById(R.id.app_download_num);
			appDownToads.setText("1200万次下载");

			TextView appVersion = (TextView) findViewById(R.id.app_version);
			if (appBean.name.equals("豆果美食")) {
				appVersion.setVisibility(View.VISIBLE);
				appVersion.setText("版本:4.3");
			} else if (appBean.name.equals("美食日记")) {
				appVersion.setVisibility(View.VISIBLE);
				appVersion.setText("版本:1.2");
			} else {
				appVersion.setVisibility(View.GONE);
			}

			TextView appMemory = (TextView) findViewById(R.id.app_memory_size);
			appMemory.setText("大小:4.8M");

			TextView appLanguage = (TextView) findViewById(R.id.app_info);
			appLanguage.setText("语言:中文");

			TextView appFromMarket = (TextView) findViewById(R.id.app_from_market);
			appFromMarket.setText("来自:360手机助手");
		} else {
			infoLayout.setVisibility(View.GONE);
		}

		TextView appIntroduce = (TextView) findViewById(R.id.app_info_introduce);
		appIntroduce.setText(appBean.content);

		ImageView appImage = (ImageView) findViewById(R.id.app_image_introduce);
		ImageViewHolder imageHolder = new ImageViewHolder(getApplicationContext());
		if (!Tools.isEmptyString(appBean.image)) {
			imageHolder.request(appImage, R.drawable.image_default_color, appBean.image);
		} else {
			appImage.setImageResource(R.drawable.image_default_color);
		}

		Button appDownLoad = (Button) findViewById(R.id.app_download_btn);
		appDownLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downLoad();
			}
		});
	}

	private void downLoad() {

		// If open_url opens an app, nothing more happens. Otherwise the trimmed url is opened with
		// ACTION_VIEW, whether or not the device is on Wi-Fi.
		if (Tool.openApp(this, appBean.open_url)) {
		} else if (Common.isWifi(getApplicationContext())) {
			
			Uri uri = Uri.parse(appBean.url.trim());
		    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		    startActivity(intent);
		} else {
			Uri uri = Uri.parse(appBean.url.trim());
		    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		    startActivity(intent);
		}
	}
}
