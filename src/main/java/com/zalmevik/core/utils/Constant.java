/*
 * Collects app-wide constants: integer result, pop-up state and request codes, boolean mode flags,
 * and string keys for stored or passed values; the storage helpers alongside read WELCOME_ISSHOW
 * and PERSISTENCE_KEY_NAME from here.
 */
package com.zalmevik.core.utils;

public class Constant {
	/**成功**/
	public static final int SUCCEED = 0;
	/**
	 * Shares the value 1 with POPWIND_STATE_SWEEP_QR_CODE, so a single switch cannot hold both as
	 * separate cases.
	 */
	public static final int ERROR = 1;
	public static final int PHONE_NUMBER_DATA = 2;//添加手机号
	
	public static final int QRCODE_RESULT = 4;
	
	/**PopWind 的状态**/
	public static final int POPWIND_STATE_SWEEP_QR_CODE = 1;
	public static final int POPWIND_STATE_PHONE_NUMBER = 5;
	public static final int POPWIND_STATE_NEARBY_PEOPLE = 6;
	/**
	 * Shares the value 7 with TIME_SELECT_ITEM.
	 */
	public static final int TEAM_POINT_DATA = 7;//获取团队地图分享：：
	public static final int POPWIND_STATE= 8;
	/**获取时间的requestcode**/
	public static final int REQUESTCODE_GETTIME_CODE = 10;
	/**设置选择语言**/
	public static final int REQUESTCODE_SELELCT_LANGUAGE= 11;
	public static final int SETTINGPAGE = 12;
	public static final int FINDFRIENDS_REQUEST= 13;



	/**时间选择数据**/
	public static final int TIME_SELECT_ITEM = 7;

	/**白天模式**/
	public static final boolean DAY_MODE = false;
	public static final boolean OPEN_MODE = true;
	public static final boolean YES_MODE = true;
	public static final String CYSESSIONID_KEY_NAME = "CYSESSIONID";
	public static final String TEAMSTUTE_KEY_STUTE = "TeamCard";//活动状态
	public static final String USER_ACCOUNT_NAME = "account_name";

	public static final String DATE_GMT = "gmt";
	public static final String DATE_DATE = "date";
	public static final String DATE_TIME= "time";

	/**地图搜索 登录代办**/
	public static final String GOLDER_LOCATIONG = "golderMap_location";
	public static final String GOLDER_NAVISTART = "golderMap_naivStart";
	public static final String GOLDER_NAVICUSTOM_SHOW = "golderMap_NaviCustom";
    public static final String CONSTANT_LR_NAME = "search_icon";
	public static final String CONSTANT_LR_LONGIN = "Longin";

	/**
	 * Both clear methods of MysharedPre remove this key from storage, but clearUserinfo does not.
	 */
	public static final String PERSISTENCE_KEY_NAME = "persistenceKey";

	/**
	 * Key of a boolean that MysharedPre reads with a default of true, so the welcome counts as
	 * shown until false is stored.
	 */
	public static final String WELCOME_ISSHOW = "welcome_isShow";
	public static final String MAP_SEARCHHISTORY = "mapSearchHistory";


	public static final String FRAGMENT_NOTEAM = "noteamPager";//广播标志

	public static final String BAIDU_PUSH_CHANNELID_NAME = "channelId_push";
	/**
	 * Holds the same string as the line above, so either name addresses the same stored entry.
	 */
	public static final String NEW_BAIDU_PUSH_CHANNELID_NAME = "channelId_push";

	//==============百度定位==============

	public static final String LOCATION_LOCATION_DATA_LAT = "Double_Lat";
	public static final String LOCATION_LOCATION_DATA_LONG= "Double_Long";
	public static final String INTENT_ACTION_UPDATE_DATA = "UP_LocationData";


	public static final String MY_SHARED_NAME = "userKey";
	public static final String THEME = "theme";

}
