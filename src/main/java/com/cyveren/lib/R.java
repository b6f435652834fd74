package com.cyveren.lib;

public final class R {
    public static final class attr {
        public static final int swipeAnimationTime = 0x7f01000f;
        public static final int swipeActionLeft = 0x7f010016;
        public static final int swipeOffsetRight = 0x7f010011;
        public static final int swipeCloseAllItemsWhenMoveList = 0x7f010012;
        public static final int swipeOffsetLeft = 0x7f010010;
        public static final int swipeFrontView = 0x7f010013;
        public static final int swipeBackView = 0x7f010014;
        public static final int swipeOpenOnLongPress = 0x7f01000e;
        public static final int swipeDrawableChecked = 0x7f010018;
        public static final int swipeActionRight = 0x7f010017;
        public static final int swipeDrawableUnchecked = 0x7f010019;
        public static final int swipeMode = 0x7f010015;
    }

    public static final class dimen {
        public static final int dialog_top_margin = 0x7f090014;
        public static final int dialog_title_logo_left_margin = 0x7f090013;
        public static final int dialog_bottom_margin = 0x7f09000d;
        public static final int dialog_left_margin = 0x7f090010;
        public static final int dialog_btn_close_top_margin = 0x7f09000f;
        public static final int dialog_title_height = 0x7f090012;
        public static final int dialog_right_margin = 0x7f090011;
        public static final int dialog_btn_close_right_margin = 0x7f09000e;
    }

    public static final class id {
        public static final int progress_message = 0x7f08002f;
        public static final int llImage = 0x7f0800c6;
        public static final int progress_future = 0x7f0800b9;
        public static final int ll_text_limit_unit = 0x7f0800c8;
        public static final int progress = 0x7f08002d;
        public static final int none = 0x7f080004;
        public static final int progress_past = 0x7f0800b8;
        public static final int rlTitle = 0x7f0800c3;
        public static final int more_items_text = 0x7f080156;
        public static final int btnSend = 0x7f0800c5;
        public static final int both = 0x7f080005;
        public static final int dismiss = 0x7f080007;
        public static final int more_items = 0x7f080155;
        public static final int progress_back = 0x7f0800b7;
        public static final int btnClose = 0x7f0800c4;
        public static final int ivDelPic = 0x7f0800cc;
        public static final int progress_container = 0x7f080162;
        public static final int image = 0x7f0800db;
        public static final int left = 0x7f080000;
        public static final int ivImage = 0x7f0800cb;
        public static final int web_view = 0x7f0800b6;
        public static final int flPic = 0x7f0800ca;
        public static final int reveal = 0x7f080006;
        public static final int rlTotal = 0x7f0800c7;
        public static final int tv_text_limit = 0x7f0800c9;
        public static final int no_data = 0x7f080157;
        public static final int etEdit = 0x7f0800cd;
        public static final int right = 0x7f080001;
        public static final int choice = 0x7f080008;
        public static final int no_data_text = 0x7f080158;
        public static final int about_dialog_webview_progress = 0x7f08002e;
        public static final int root = 0x7f08000a;
    }

    public static final class raw {
        public static final int shake_sound_male = 0x7f060001;
    }

    public static final class string {
        public static final int send = 0x7f0a001e;
        public static final int app_name = 0x7f0a000a;
        public static final int share_dialog_title = 0x7f0a0021;
        public static final int errcode_cancel = 0x7f0a0011;
        public static final int errcode_success = 0x7f0a0013;
        public static final int del_pic = 0x7f0a000e;
        public static final int send_failed = 0x7f0a001f;
        public static final int errcode_unknown = 0x7f0a0014;
        public static final int delete_all = 0x7f0a000f;
        public static final int IOExceptionPoint = 0x7f0a0001;
        public static final int send_sucess = 0x7f0a0020;
        public static final int ok = 0x7f0a0019;
        public static final int attention = 0x7f0a000b;
        public static final int errcode_deny = 0x7f0a0012;
        public static final int cancel = 0x7f0a000c;
        public static final int close = 0x7f0a000d;
        public static final int please_login = 0x7f0a001a;
    }

    public static final class style {
        public static final int ContentOverlay = 0x7f0b0002;
        public static final int AppBaseTheme = 0x7f0b0000;
        public static final int AppTheme = 0x7f0b0001;
    }

    public static final class drawable {
        public static final int loading_go = 0x7f02007a;
        public static final int ic_action_search = 0x7f020065;
        public static final int bg_content = 0x7f02000a;
        public static final int del_pic = 0x7f02004f;
        public static final int image_background = 0x7f020070;
        public static final int bg_recipe_list_normal = 0x7f02000f;
        public static final int dialog_bg = 0x7f020050;
        public static final int close_normal = 0x7f020040;
        public static final int pull_list_view_arrow = 0x7f0200a6;
        public static final int bg_title = 0x7f020010;
        public static final int bg_recipe_list_focus = 0x7f02000e;
        public static final int bg_btn = 0x7f020009;
        public static final int progress_bg = 0x7f0200a4;
        public static final int topbar = 0x7f0200e2;
        public static final int btn_close_normal = 0x7f02001a;
        public static final int loading_normal = 0x7f02007b;
        public static final int icon_delwords = 0x7f020068;
        public static final int btn_close_press = 0x7f02001b;
        public static final int bg_delwords = 0x7f02000b;
        public static final int bg_delwords_nor = 0x7f02000c;
        public static final int image_default_color = 0x7f020071;
        public static final int transparent = 0x7f0200e4;
        public static final int bg_delwords_sel = 0x7f02000d;
        public static final int ic_launcher = 0x7f020066;
        public static final int progress_ring = 0x7f0200a5;
        public static final int close_press = 0x7f020041;
        public static final int close_selector = 0x7f020042;
    }

    public static final class layout {
        public static final int share_mblog_view = 0x7f030026;
        public static final int v_net_work_view = 0x7f03004a;
        public static final int a_web = 0x7f03001e;
        public static final int v_progress_image_view = 0x7f030050;
    }

    public static final class color {
        public static final int deep_gray = 0x7f07000b;
    }

    public static final class styleable {
        public static final int[] SwipeListView = {
                0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012,
                0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017,
                0x7f010018, 0x7f010019
        };
        public static final int SwipeListView_swipeOpenOnLongPress = 0;
        public static final int SwipeListView_swipeAnimationTime = 1;
        public static final int SwipeListView_swipeOffsetLeft = 2;
        public static final int SwipeListView_swipeOffsetRight = 3;
        public static final int SwipeListView_swipeCloseAllItemsWhenMoveList = 4;
        public static final int SwipeListView_swipeFrontView = 5;
        public static final int SwipeListView_swipeBackView = 6;
        public static final int SwipeListView_swipeMode = 7;
        public static final int SwipeListView_swipeActionLeft = 8;
        public static final int SwipeListView_swipeActionRight = 9;
        public static final int SwipeListView_swipeDrawableChecked = 10;
        public static final int SwipeListView_swipeDrawableUnchecked = 11;
    }
}
