/*
 * Shows a verification badge on a user photo view by finding its mark ImageView and picking an
 * image from an integer level: 0 hides the mark, 1 shows the personal mark and 2 shows the
 * business mark. The small and big variants look up different ids and drawables. Any other level
 * leaves the mark's visibility and image as they were.
 */
package com.cyveren.recipe.widget;

import android.view.View;
import android.widget.ImageView;

import com.cyveren.abiteofchina2.R;
import com.cyveren.bean.UserBean;

public class UserPhotoHelper {
	// -------------------处理认证用户----------------

	public static void setVerifiedMark(View userPhotoView, UserBean userBean) {
		// Passes on the bean's verified level; a null bean throws before any view is touched.
		setVerifiedMark(userPhotoView, userBean.verified);
	}

	public static void setVerifiedMark(View userPhotoView, int verified) {
		ImageView imgMark = (ImageView) userPhotoView
				.findViewById(R.id.user_photo_img_mark);
		if (verified == 0) {
			imgMark.setVisibility(View.GONE);
		} else if (verified == 1) {
			imgMark.setVisibility(View.VISIBLE);
			imgMark.setImageResource(R.drawable.presonal_mark);
		} else if (verified == 2) {
			imgMark.setVisibility(View.VISIBLE);
			imgMark.setImageResource(R.drawable.business_mark);
		}
	}

	/**
	 * Uses the same level mapping as the small badge but targets the big mark view, so
	 * userPhotoView must contain that id.
	 */
	public static void setVerifiedMarkBig(View userPhotoView,
			int verified) {
		ImageView imgMark = (ImageView) userPhotoView
				.findViewById(R.id.user_photo_img_mark_big);
		if (verified == 0) {
			imgMark.setVisibility(View.GONE);
		} else if (verified == 1) {
			imgMark.setVisibility(View.VISIBLE);
			imgMark.setImageResource(R.drawable.presonal_mark_big);
		} else if (verified == 2) {
			imgMark.setVisibility(View.VISIBLE);
			imgMark.setImageResource(R.drawable.business_mark_big);
		}
	}
}
