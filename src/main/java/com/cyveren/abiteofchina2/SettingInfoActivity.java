/*
 * Edits the logged-in user's profile: nickname, introduction, gender, home area, avatar and cover.
 * Each field is filled from UserInfo before its change listener is attached, so the commit button
 * starts disabled. Only later edits, a gender change, an area pick or a new avatar enable it.
 * Committing sends the form through editUserInfoProtocol; on success the values are written back
 * into UserInfo and saved, and the handler closes the screen. Avatar and cover picks arrive from
 * ChageAvatarCoverActivity through the onChange callbacks.
 */
package com.cyveren.abiteofchina2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.bean.EditUserInfoBean;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.widget.AreaPickerView;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.recipe.widget.UserPhotoHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

public class SettingInfoActivity extends ChageAvatarCoverActivity {

	private TextView commitBtn;
	/**
	 * Gender code sent on commit. It is "1" when the male-labelled button is checked and "0"
	 * otherwise, and it starts as "0" until a stored value replaces it.
	 */
	public String gender = "0";
	private ImageView headImage;
	private ImageView userCoverImage;
	private EditText userNickEdit;
	private EditText userIntroEdit;
	/**
	 * Local path of a newly picked avatar. Empty means keep the current photo; when set, it takes
	 * priority in initHeaderImage.
	 */
	private String headImagePath = "";
	private TextView userHomeEdit;
	/**
	 * Area ids from the picker. Both stay -1 until the user picks an area and are sent as they are
	 * on commit.
	 */
	private int provinceId = -1;
	private int cityId = -1;
	private String location = "";
	private Handler handler = new Handler();
	private Protocol editUserInfoProtocol;
	private AreaPickerView areaPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_setting_info);

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		backView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addLeftView(backView);
		TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		leftView.setText("个人资料");
		titleBar.addLeftView(leftView);
		View rightView = View.inflate(applicationContext, R.layout.v_title_right_btn, null);
		titleBar.addRightView(rightView);
		commitBtn = ((TextView) rightView.findViewById(R.id.title_right_btn));
		commitBtn.setBackgroundResource(R.drawable.btn_commit);
		// Starts disabled; the watcher and the listeners attached below enable it.
		setCommitBtn(false);
		commitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String nick = userNickEdit.getEditableText().toString();
				// An empty nickname stops the commit with a toast and sends no request.
				if (Tools.isEmptyString(nick)) {
					showMessage("请输入昵称");
				} else {
				    try {
                        // A nickname equal to the stored one is sent as an empty string. If the
                        // stored nick is null, the exception is logged and the typed value is
                        // sent.
                        if (UserInfo.getInstance(applicationContext).nick.equals(nick)) {
                            nick = "";
                        }
                    } catch (Exception e) {
                        Logger.w(e);
                    }
					RecipeCommon.showProgress(activityContext, "修改信息", "正在提交您的个人信息，请稍候。", false);
					editUserInfoProtocol = WebAPI.editUserInfo(applicationContext, headImagePath, nick, gender, provinceId, cityId, userIntroEdit.getEditableText().toString());
					editUserInfoProtocol.startTrans(new Protocol.OnJsonProtocolResult(EditUserInfoBean.class) {
						@Override
						public void onResult(Bean result) {
							// UserInfo is filled from the form values, not from the reply, except
							// the photo URL, which comes from EditUserInfoBean; for example, the
							// location string is stored exactly as it was shown.
							UserInfo.getInstance(applicationContext).nick = userNickEdit.getEditableText().toString();
							UserInfo.getInstance(applicationContext).gender = gender + "";
							UserInfo.getInstance(applicationContext).userPhoto = ((EditUserInfoBean) result).user_photo;
							UserInfo.getInstance(applicationContext).location = location;
							UserInfo.getInstance(applicationContext).introduction = userIntroEdit.getEditableText().toString();
							UserInfo.getInstance(applicationContext).save();
							// UI work is posted to the handler and skipped if the activity is
							// already destroyed. On success it closes the progress dialog, loads
							// the new photo at size 140 and finishes the screen.
							handler.post(new Runnable() {
								@Override
								public void run() {
								    try {
                                        if (!isDestory()) {
                                            RecipeCommon.dismissProgress();
                                            imageViewHolder.request(headImage, R.drawable.default_user_photo, UserInfo.getInstance(applicationContext).userPhoto, 140, true);
                                            RecipeCommon.showToast(activityContext, "资料修改成功", Toast.LENGTH_SHORT);
                                            finish();
                                        }
                                    } catch (Exception e) {
                                        Logger.w(e);
                                    }
								}
							});
						}

						@Override
						public void onException(final Exception e) {
							handler.post(new Runnable() {
								@Override
								public void run() {
								    try {
                                        if (!isDestory()) {
                                            RecipeCommon.dismissProgress();
                                            // A WebAPIException's own message is shown; any other
                                            // failure shows a generic retry toast.
                                            if (e instanceof WebAPIException) {
                                                RecipeCommon.showToast(activityContext, e.getMessage(), Toast.LENGTH_SHORT);
                                            } else {
                                                RecipeCommon.showToast(activityContext, "上传失败，请稍后重试", Toast.LENGTH_SHORT);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger.w(e);
                                    }
								}
							});
						}
					});
				}
			}
		});

		userHomeEdit = (TextView) findViewById(R.id.setting_home_text);

		// location starts empty, so this takes the stored UserInfo location; a non-empty value
		// would instead become an empty string.
		location = !Tools.isEmptyString(location) ? "" : UserInfo.getInstance(applicationContext).location;
		// Set before the watcher is attached further down, so filling the field does not enable
		// the commit button.
		userHomeEdit.setText(location);
		initPicker();
		findViewById(R.id.setting_home_container).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				areaPicker.show(findViewById(R.id.root));
				hideSoftInput();
			}
		});
		headImage = (ImageView) findViewById(R.id.user_photo_big);
		headImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showGetUserPhotoDialog("修改头像", false);
			}
		});
		UserPhotoHelper.setVerifiedMarkBig(findViewById(R.id.user_photo_img_mark_big), UserInfo.getInstance(applicationContext).verified);

		userCoverImage = (ImageView) findViewById(R.id.user_cover_image);
		userCoverImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showGetUserCoverPicDialog("修改封面", false);
			}
		});
		// The cover is requested only when a URL is stored; otherwise nothing is loaded here.
		if (!TextUtils.isEmpty(UserInfo.getInstance(applicationContext).userCover)) {
			imageViewHolder.request(userCoverImage, R.drawable.translucent_background, UserInfo.getInstance(applicationContext).userCover);
		}

		userNickEdit = (EditText) findViewById(R.id.setting_nickname_edit);
		// Puts the caret at the end of the prefilled nickname. The watcher is added only
		// afterwards, so prefilling leaves commit disabled.
		if (!Tools.isEmptyString(UserInfo.getInstance(applicationContext).nick)) {
			userNickEdit.setText(UserInfo.getInstance(applicationContext).nick);
			userNickEdit.setSelection(UserInfo.getInstance(applicationContext).nick.length());
		}
		userNickEdit.addTextChangedListener(watcher);
		userHomeEdit.addTextChangedListener(watcher);
		initHeaderImage();

		userIntroEdit = (EditText) findViewById(R.id.setting_intro_edit);
		if (!Tools.isEmptyString(UserInfo.getInstance(applicationContext).introduction)) {
			userIntroEdit.setText(UserInfo.getInstance(applicationContext).introduction);
			userIntroEdit.setSelection(UserInfo.getInstance(applicationContext).introduction.length());
		}
		userIntroEdit.addTextChangedListener(watcher);

		RadioGroup group = (RadioGroup) this.findViewById(R.id.setting_gender_rg);
		if (!Tools.isEmptyString(UserInfo.getInstance(applicationContext).gender)) {
			gender = UserInfo.getInstance(applicationContext).gender;
		}
		// A stored "1" checks the male button and any other value checks the female one. This
		// happens before the group listener is set, so it does not enable commit.
		if (gender.equals("1")) {
			((RadioButton) findViewById(R.id.setting_gender_male)).setChecked(true);
		} else {
			((RadioButton) findViewById(R.id.setting_gender_female)).setChecked(true);
		}
		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setCommitBtn(true);
				int radioButtonId = group.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				// The code is chosen by the button's text, so it depends on the male label being
				// exactly 男.
				if (rb.getText().equals("男")) {
					gender = "1";
				} else {
					gender = "0";
				}
			}
		});
	}

	private void showMessage(String msg) {
		RecipeCommon.showToast(activityContext, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Shared by the nickname, introduction and home fields. Any text change, including the setText
	 * from an area pick, enables commit.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			setCommitBtn(true);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private void setCommitBtn(boolean bool) {
		if (bool) {
			commitBtn.setEnabled(true);
		} else {
			commitBtn.setEnabled(false);
		}
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the nickname field's window token, which is the window that holds every field on
		// this screen.
		imm.hideSoftInputFromWindow(userNickEdit.getWindowToken(), 0);
	}

	private void initPicker() {
		areaPicker = new AreaPickerView(activityContext);
		areaPicker.setOnPickCityListener(new AreaPickerView.OnPickCityListener() {

			@Override
			public void onPickCity(String province, int provinceId, String city, int cityId) {
				SettingInfoActivity.this.provinceId = provinceId;
				SettingInfoActivity.this.cityId = cityId;
				// When the province and city names match, only one name is shown; otherwise they
				// are joined by a space, so province X and city Y give "X Y".
				if (province.equals(city))
					location = province;
				else
					location = province + " " + city;
				userHomeEdit.setText(location);
			}
		});
	}

	private void initHeaderImage() {
		// Priority: the newly picked local avatar, then the stored photo URL, then the default
		// drawable.
		if (!Tools.isEmptyString(headImagePath)) {
			imageViewHolder.request(headImage, R.drawable.default_user_photo, headImagePath);
		} else if (!Tools.isEmptyString(UserInfo.getInstance(applicationContext).userPhoto)) {
			imageViewHolder.request(headImage, R.drawable.default_user_photo, UserInfo.getInstance(applicationContext).userPhoto);
		} else {
			headImage.setImageResource(R.drawable.default_user_photo);
		}

	}

	private void initCoverImage() {
		if (!Tools.isEmptyString(UserInfo.getInstance(applicationContext).userCover)) {
			imageViewHolder.request(userCoverImage, R.drawable.translucent_background, UserInfo.getInstance(applicationContext).userCover);
		} else {
			userCoverImage.setImageResource(R.drawable.translucent_background);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the request and clearing the handler keeps late callbacks from touching the
		// views of the destroyed screen.
		if (editUserInfoProtocol != null) {
			editUserInfoProtocol.cancel();
			editUserInfoProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onChangeAvatarSuccess(String localImagePath) {
		// Keep the picked path so that the preview shows it and the next commit passes it to
		// editUserInfo.
		headImagePath = localImagePath;
		initHeaderImage();
		setCommitBtn(true);
	}

	@Override
	protected void onChangeAvatarFailed() {

	}

	@Override
	protected void onChangeCoverSuccess() {
		// A cover change does not enable commit; it only refreshes the preview from UserInfo.
		initCoverImage();

	}

	@Override
	protected void onChangeCoverFailed() {

	}
	
}
