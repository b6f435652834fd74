/*
 * Holds integer codes that record where the user came from when opening a recipe list or a recipe
 * detail, plus one static method that takes speed-test parameters. The codes are grouped by
 * hundreds for each entry point: 101 to 104 for the home screen, 200 to 203 for the search screen,
 * 400 for its category entry, 501 and 502 for favourites, 601 and 602 for published recipes, and
 * so on up to 1301 for the weekly ranking. Within a group, the last digits tell the entries apart:
 * search input is 200, history 201, suggestions 202 and hot 203. All twenty codes are distinct
 * compile-time constants, and the class keeps no state.
 */
package com.cyveren.common;

/**
 * 统计来源的辅助工具类
 */
public class AnalyticsHelper {

    /**
     * 首页-成功案例-推荐组查看的菜谱详情的来源类型，来源id=组号
     */
    public static final int RECIPE_DETAIL_SOURCE_TYPE_HOME_AD_POSITION = 104;
    /**
     * 首页-推荐菜谱组查看的菜谱列表来源类型,来源id为0(显示成编辑推荐)
     */
    public static final int RECIPE_LIST_SOURCE_TYPE_HOME_REC = 102;
    /**
     * 首页-成功案例查看的菜谱列表来源类型，来源id=组号
     */
    public static final int RECIPE_LIST_SOURCE_TYPE_HOME_AD_POSITION = 103;
    /**
     * 首页-只有食材组查看的菜谱列表来源类型
     */
    public static final int RECIPE_LIST_SOURCE_TYPE_HOME_ING = 101;

    /**
     * 搜索界的分类入口-查看的菜谱列表来源类型,结果id=0
     */
    public static final int RECIPE_LIST_SOURCE_TYPE_CATEGORY = 400;

    /**
     * 搜索界面的热门-查看的推荐菜谱列表来源类型,结果id=0
     */
    public static final int RECIPE_LIST_SOURCE_TYPE_HOT = 203;
    /**
     * 搜索界面的搜索建议-查看的推荐菜谱列表来源类型,结果id=0
     */
    public static final int RECIPE_LIST_SOURCE_TYPE_SUGGEST = 202;
    /**
     * 搜索界面的历史记录-查看的菜谱列表来源类型,结果id=0
     */
    public static final int RECIPE_LIST_SOURCE_TYPE_HISTORY = 201;

    /**
     * 搜索界面的输入菜谱名-直接搜索得到的菜谱列表来源类型，结果id=0
     */
    public static final int RECIPE_LIST_SOURCE_TYPE_INPUT = 200;

    /**
     * 发现界面查看的菜谱列表来源类型，结果id=0
     */
    public static final int RECIPE_DETAIL_SOURCE_TYPE_FEEDS = 701;

    /**
     * 我的喜欢菜谱查看的菜谱列表来源类型，结果id=0
     */
    public static final int RECIPE_DETAIL_SOURCE_TYPE_MY_FAV = 501;
    /**
     * 他人喜欢菜谱查看的菜谱列表来源类型，结果id=0
     */
    public static final int RECIPE_DETAIL_SOURCE_TYPE_USER_FAV = 502;

    /**
     * 我发布的菜谱列表来源类型，结果id=0
     */
    public static final int RECIPE_DETAIL_SOURCE_TYPE_MY_RECIPES = 601;
    /**
     * 他人发布菜谱列表的来源类型，结果id=0
     */
    public static final int RECIPE_DETAIL_SOURCE_TYPE_USER_RECIPES = 602;

    /**
     * 购物清单查看的菜谱列表来源类型，结果id=0
     */
    public static final int RECIPE_DETAIL_SOURCE_TYPE_SHOPPING_LIST = 801;

    /**
     * 菜品详情的来源，查看的菜品详情
     */
    public static final int RECIPE_DETAIL_SOURCE_TYPE_DISHES = 901;

    /**
     * 通知进入来源
     */
    public static final int RECIPE_DETAIL_SOURCE_TYPE_PUSH = 1001;

    /**
     * 菜单搜索查看的菜谱列表来源类型， 结果id=0
     */
    public static final int RECIPE_DETAIL_SOURCE_TYPE_MENU = 1101;

    /**
     * 聊天发布的菜谱来源类型
     */
    public static final int RECIPE_DETAIL_SOURCE_TYPE_MESSAGE = 1201;

    /**
     * 一周排行查看的菜谱列表来源类型，结果id=0
     */
    public static final int RECIPE_DETAIL_SOURCE_TYPE_RANKING = 1301;

    public static String buildSpeedTestJSON(String host, String ip, String netType, long testTime, boolean isDns, long totalTime, long netTime) {
        StringBuilder log = new StringBuilder();

        return log.toString();
    }
}
