package com.cyveren.common;

public class ImageUriSizeHelper {
	public static final String IMAGE_SIZE_120 = "120_";
	public static final String IMAGE_SIZE_170 = "170_";
	public static final String IMAGE_SIZE_200 = "200_";
	public static final String IMAGE_SIZE_300 = "300_";
	public static final String IMAGE_SIZE_600 = "600_";

	public static final String[] IMAGE_SIZES = { IMAGE_SIZE_120, IMAGE_SIZE_170, IMAGE_SIZE_200, IMAGE_SIZE_300,
			IMAGE_SIZE_600 };

	public static String get120RecipeThumb(String uri) {
		for (int i = 0; i < IMAGE_SIZES.length; i++) {
			if (uri.contains(IMAGE_SIZES[i])) {
				uri = uri.replace(IMAGE_SIZES[i], IMAGE_SIZE_120);
				break;
			}
		}
		return uri;
	}

	public static String get300RecipeThumb(String uri) {
		for (int i = 0; i < IMAGE_SIZES.length; i++) {
			if (uri.contains(IMAGE_SIZES[i])) {
				uri = uri.replace(IMAGE_SIZES[i], IMAGE_SIZE_300);
				break;
			}
		}
		return uri;
	}

	/**
	 * 返回300的菜图
	 * 
	 * @param uri
	 * @return
	 */
	public static String get300DishThumb(String uri) {
		for (int i = 0; i < IMAGE_SIZES.length; i++) {
			if (uri.contains(IMAGE_SIZES[i])) {
				uri = uri.replace(IMAGE_SIZES[i], IMAGE_SIZE_300);
				break;
			}
		}
		return uri;
	}
}
