/*
 * Shows the sync-and-share settings screen, with four on/off switches for collect, like, comment
 * and follow, each backed by a boolean in SystemSetting. If an app user is signed in, opening the
 * screen first starts a repository sync. Each switch's icon is set from its stored flag when the
 * screen opens. Each tap reads the flag again, flips the icon and writes the inverted flag, so the
 * icon and the stored value always change together.
 */
package com.cyveren.abiteofchina2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveren.common.SystemSetting;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.repository.RecipeRespository;
import com.cyveren.user.UserInfo;

public class SettingSyncActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_setting_sync);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addLeftView(backView);
		TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		leftView.setText("同步分享");
		titleBar.addLeftView(leftView);
		// The favourites kept on this device are merged with the signed-in account's.
		if (UserInfo.getInstance(applicationContext).hasLogin()) {
			RecipeRespository.getInstance(applicationContext).sync(applicationContext);
		}
		// Collect switch: its initial icon mirrors isBindCollect.
		ImageView collectView = (ImageView) findViewById(R.id.set_sync_collect_bind);
		if (SystemSetting.getInstance(applicationContext).isBindCollect()) {
			collectView.setImageResource(R.drawable.btn_on);
		} else {
			collectView.setImageResource(R.drawable.btn_off);
		}
		collectView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is read fresh on each tap rather than cached. For example, a stored
				// true sets the icon to btn_off and then calls setBindCollect(false), so repeated
				// taps alternate cleanly.
				boolean bind = SystemSetting.getInstance(applicationContext).isBindCollect();
				if (bind) {
					((ImageView) v).setImageResource(R.drawable.btn_off);
				} else {
					((ImageView) v).setImageResource(R.drawable.btn_on);
				}
				SystemSetting.getInstance(applicationContext).setBindCollect(!bind);
			}
		});
		// The like switch follows the same read, flip and write pattern, backed by isBindLike and
		// setBindLike.
		ImageView likeView = (ImageView) findViewById(R.id.set_sync_like_bind);
		if (SystemSetting.getInstance(applicationContext).isBindLike()) {
			likeView.setImageResource(R.drawable.btn_on);
		} else {
			likeView.setImageResource(R.drawable.btn_off);
		}
		likeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean bind = SystemSetting.getInstance(applicationContext).isBindLike();
				if (bind) {
					((ImageView) v).setImageResource(R.drawable.btn_off);
				} else {
					((ImageView) v).setImageResource(R.drawable.btn_on);
				}
				SystemSetting.getInstance(applicationContext).setBindLike(!bind);
			}
		});
		// The comment switch follows the same pattern, backed by isBindComment and setBindComment.
		ImageView commentView = (ImageView) findViewById(R.id.set_sync_comment_bind);
		if (SystemSetting.getInstance(applicationContext).isBindComment()) {
			commentView.setImageResource(R.drawable.btn_on);
		} else {
			commentView.setImageResource(R.drawable.btn_off);
		}
		commentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean bind = SystemSetting.getInstance(applicationContext).isBindComment();
				if (bind) {
					((ImageView) v).setImageResource(R.drawable.btn_off);
				} else {
					((ImageView) v).setImageResource(R.drawable.btn_on);
				}
				SystemSetting.getInstance(applicationContext).setBindComment(!bind);
			}
		});
		// The follow switch follows the same pattern, backed by isBindFollow and setBindFollow.
		ImageView followView = (ImageView) findViewById(R.id.set_sync_follow_bind);
		if (SystemSetting.getInstance(applicationContext).isBindFollow()) {
			followView.setImageResource(R.drawable.btn_on);
		} else {
			followView.setImageResource(R.drawable.btn_off);
		}
		followView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean bind = SystemSetting.getInstance(applicationContext).isBindFollow();
				if (bind) {
					((ImageView) v).setImageResource(R.drawable.btn_off);
				} else {
					((ImageView) v).setImageResource(R.drawable.btn_on);
				}
				// The inverted flag is written after the icon change, so a second tap reads the
				// new value.
				SystemSetting.getInstance(applicationContext).setBindFollow(!bind);
			}
		});
	}
}
