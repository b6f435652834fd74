package com.cyveren.common;

public class Keys {
	public final static String CACHE_KEY_TAGS_COUNT = "cache_key_tags_count";
	public final static String USER_ID = "user_id";
	public final static String USER_EMAIL = "user_email";
	public final static String USER_MOBILE = "user_mobile";
	public final static String USER_PASSWORD = "user_password";
	public final static String USER_NICK = "user_nick";
	public static final String USER_GENDER = "gender";
	public static final String USER_PHOTO = "user_photo";
	public final static String REGIST_BY_SINA = "regist_by_sina";
	public final static String SINA_WEIBO_USERNAME = "sina_weibo_user_name";
	public final static String SINA_WEIBO_PASSWORD = "sina_weibo_password";
	public final static String SETTING_BING_COLLECT = "setting_bind_collect";
	public final static String SETTING_BING_LIKE = "setting_bind_like";
	public final static String SETTING_BING_COMMENT = "setting_bind_comment";
	public final static String SETTING_BING_FOLLOW = "setting_bind_follow";
	public final static String SETTING_REQUEST_APP = "setting_request_app";
	public final static String SETTING_BING_NOTICE_SHOW = "setting_bind_notice_show";
	public final static String USER_FLAVORS = "user_flavors";
	public final static String USER_FEATURES = "user_features";
	public final static String IS_SYN_USER_RECIPES = "is_syn_user_recipes";
	public final static String IS_SYN_USER_COLLECTS = "is_syn_user_collects";
	public final static String SHOW_SYN_RECIPES_DIALOG = "show_syn_recipes_dialog";
	// making
	public final static String RECIPE_DRAFT_ID = "local_draft_id";

	public final static String RECIPE_CREATE_INGREDIENT = "create_ingredient";

	public final static String CREATE_RECIPE_LOCAL_ID = "create_recipe";
	public final static String CREATE_RECIPE_STEP_LOCAL_ID = "create_recipe_step_index";
	public final static String CREATE_RECIPE_DELETE_IF_NOT_EDIT = "delete_if_not_edited";

	public final static String PREVIEW = "create_recipe_preview";
	public final static String MODIFY_RECIPE = "modify_recipe";
	public final static String EXCIPTION = "exception";
	public final static String TEXT_SIZE = "text_size";
	public final static String SHAKE_INDEX = "shake_index";
	public final static String POSITION = "position";
	public final static String RECIPE_TAG_CATELOG_ID = "recipe_tag_catelog_id";
	public final static String RECIPE_TAG_CATELOG_NAME = "recipe_tag_catelog_name";
	public final static String WEB_VIEW_URL = "web_view_url";
	public final static String WEB_VIEW_TITLE = "web_view_title";
	public final static String WEB_VIEW_SIGN = "web_view_sign";
	public final static String RECIPE_LIST_SEARCH_KEY = "recipe_list_search_key";
	public final static String RECIPE_LIST_SEARCH_SUB_KEY = "recipe_list_search_sub_key";
	public final static String RECIPE_ID = "recipe_id";
	public final static String RECIPE = "recipe";
	public final static String USER_BEAN = "user_bean";
	public final static String DOWNLOAD_PICTURE = "download_picture";
	public final static String DISH_LIST_TYPE = "dish_list_type";
	public final static String DISH_LIST_TITLE = "dish_list_title";
	public final static String DISH_LIST_ITEM_BEAN = "dish_list_item_bean";
	public final static String COMMENT = "comment";
	public final static String NEW_MESSAGE_CONTENT = "new_message_content";
	public final static String RECIPE_LIST = "recipe_list";

	public final static String RECILE_LIST_TYPE = "recipe_list_type";
	public final static String USER_LIST_ITEM_ID = "user_list_item_id";
	public final static String USER_LIST_STATE = "user_list_state";
	public final static String FEEDBACK_EMAIL = "feedback_email";
	public final static String FEEDBACK_CONTENT = "feedback_content";
	public final static String DISH_ID = "dish_id";
	public final static String DISH = "dish";
	public final static String DISH_COMMENT = "dish_comment";
	public final static String DISH_IMAGE = "dish_image";
	public final static String DISH_FROM_RECIPE_ACTIVITY = "from_recipe";
	public final static String WEIBO_MESSAGE = "weibo_message";
	public final static String WEIBO_IMAGE = "weibo_image";
	public final static String CLIP_PHOTO_IN_PATH = "clip_photo_in_path";
	public final static String CLIP_PHOTO_OUT_PATH = "clip_photo_out_path";

	public final static String ACTIVE_SN = "active_sn";
	public final static String MENU_DEAN = "menu_bean";
	public final static String INGREDIENT_DEAN = "ingredient_bean";
	public final static String EPISODE_DEAN = "episode_bean";
	public final static String RECIPE_TITLE = "recipe_title";
	public final static String IS_FIRST = "is_first";
	// analytics param
	public final static String ANALYTICS_SOURCE = "analytics_source";
	public final static String ANALYTICS_SOURCE_KEY = "analytics_source_item_key";
	public final static String ANALYTICS_SOURCE_ITEM = "analytics_source_item";

	public final static String RANK_ITEM = "rank_item";
	public final static String RANK_LIST_TITLE = "rank_list_title";
	public final static String RANK_LIST_TYPE = "rank_list_type";
	public final static String HAS_NEW_VERSION = "has_new_version";
	public final static String SHARE_DEFAULT_CONTENT = "share_default_content";
	public final static String SHARE_TYPE = "share_type";
	public final static String USER_SEARCH_KEY = "user_search_key";
	public final static String USER_LIST_ACTIVITY_INDEX = "user_list_activity_index";
	public final static String PUSH_APP_BEAN = "push_app_bean";
	public final static String PUSH_OBJECT = "push_object";
	public final static String SHOW_DISCLAIMER = "show_disclaimer";
	public final static String TAB_BAR_INDEX = "tab_bar_index";
	public final static String RECIPE_LIST_ACTIVITY_TITLE = "recipe_list_title";
	public final static String RECIPE_DETAIL_INDEX = "recipe_detail_index";
	public final static String RECIPE_LIKE_STATE = "recipe_like_state";
	public final static String RENREN_STATE = "renren_activity_state";
	public final static String SINA_STATE = "sina_activity_state";
	public final static String CONTACT_STATE = "contact_activity_state";

	public final static String TITLE = "title";

	public final static String LOOP_PUSH_EXIT = "loop_push_exit";

	public final static String UPLOAD_TASK_NAME = "recipe_upload_task";

	public final static String ACTION_NEW_MESSAGE = "com.cyveren.recipe.Intent.ACTION_NEW_MESSAGE_NOTIFICATION";
	public final static String ACTION_TASK_UPLOAD_FAILED = "com.cyveren.recipe.UPLOAD_FAILED";
	public final static String ACTION_TASK_UPLOAD_SUCCESS = "com.cyveren.recipe.UPLOAD_SUCCESS";
	public final static String ACTION_USER_LOG_IN = "com.cyveren.recipe.Intent.USER_LOG_IN";
	public final static String ACTION_USER_LOG_OUT = "com.cyveren.recipe.Intent.USER_LOG_OUT";
	public final static String ACTION_REFRESH_RIGHT_MENU = "com.cyveren.recipe.Intent.ACTION_REFRESH_RIGHT_MENU";
	public static final String LOGIN_AUID = "login_auid";
	public static final String LOGIN_CHANNEL = "login_channel";
	public static final String LOGIN_MODEL_KEY = "login_model_key";

	// common
	public static final String MESSAGE_BEANS = "message_beans";
	public static final String MESSAGE_NO_READ_TYPE = "not_read_message_type";

	// recipe list by create by catalog
	public static final String RECIPE_LIST_BY_CATALOG = "recipe_list_by_catalog";
	public static final String CATALOG_INDEX_ID = "catalog_index_type";
	public static final String CATALOG_INDEX_KEY = "catalog_index_key";
	public static final String CATALOG_INDEX_TITLE = "catalog_index_title";

	public static final String SEARCH_TITLE_MENU_INDEX = "search_title_menu_index";

	// widget
	public static final String WIGDET_UPDATE_TIME = "wigdet_update_time";
	public static final String LUCKY_COLOR_INGREDIENT = "lucky_color_ingredient";

	public final static String ADD_SOCIAL_FRIENES_ACTIVITY_CHANNEL = "add_social_friends_channel";
	public final static String CHANGED_USER_PHOTO = "changed_user_photo";

	public final static String FAVORITE_CUTTENT_TAG = "favorite_current_tag";

}
