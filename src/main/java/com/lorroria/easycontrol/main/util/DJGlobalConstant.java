/*
 * Holds one set of named constants and nothing else: string values for settings names, numbered
 * panel slots, alarm options and update addresses, plus a few int and long values. The interface
 * has no methods and no state that changes, and any type reads these values through the interface
 * name or by implementing it. The panel constants come in numbered series. Each numbered value is
 * an unnumbered prefix constant followed by the slot number, so a slot's value can be written
 * either as its named constant or as the prefix plus the number.
 */
package com.lorroria.easycontrol.main.util;

/**
 * Every field is implicitly public, static and final whatever modifiers are written, so the mix of
 * "public final" and "public static final" below makes no difference. Each is a compile-time
 * constant, so its value is copied into the code that uses it, and changing one here means that
 * code must be recompiled.
 */
public interface DJGlobalConstant {
	/**
	 * This has no final modifier but is still implicitly final, so the flag is fixed at true and
	 * cannot be switched at runtime.
	 */
	public boolean isDebug = true;
	public final int   EVENT_HIDEVIEW = 0x01;
	/**
	 * The two color values are lowercase words, and comparing against them with String.equals is
	 * case sensitive.
	 */
	public final String  ITEMICON_COLOR_YELLOW = "yellow"; 
	public final String  ITEMICON_COLOR_WHITE = "white"; 
	/**
	 * The CURRENT_ values are short strings that differ from the constant names; for example,
	 * CURRENT_BGIMAGE_NAME is "skinBg". Any match against stored text has to use the value, not
	 * the constant name.
	 */
	public final String  CURRENT_ITEMICON_COLOR = "itemiconColor"; 
	public final String  CURRENT_BGIMAGE_NAME = "skinBg"; 
	public final String  CURRENT_TOUCHICON_NAME = "touchiconName"; 
	public final String  CURRENT_TOUCHICON_TRANSPARENT_NAME = "touchiconTransName"; 
	public final String  CURRENT_THEME_ID = "themeId";
	public final String  LAST_ALL_THEMES = "lastAllthemes";
	public final String  MINE_SKIN_IDS = "myskinIDs";
	public final String  STARTUP_TIMESTAMP = "firsttm";
	
	public static final String CURRENT_LATITUDE = "currentLatitude";
	public static final String CURRENT_LONGITUDE = "currentLongitude";
	public static final String CURRENT_CITY_CODE = "currentCityCode";
	
	public static final String CURRENT_GOLDCOINS = "currentGoldCoins";
	
	/**
	 * There are eighteen numbered slots, 1 to 18, and each value is MAINPANEL_ITEM_TYPE plus the
	 * slot number. For example, slot 10 gives "mainpanel_item_type" + 10 =
	 * "mainpanel_item_type10".
	 */
	public final String  MAINPANEL_ITEM_TYPE_1 = "mainpanel_item_type1"; 
	public final String  MAINPANEL_ITEM_TYPE_2 = "mainpanel_item_type2";
	public final String  MAINPANEL_ITEM_TYPE_3 = "mainpanel_item_type3";
	public final String  MAINPANEL_ITEM_TYPE_4 = "mainpanel_item_type4";
	public final String  MAINPANEL_ITEM_TYPE_5 = "mainpanel_item_type5";
	public final String  MAINPANEL_ITEM_TYPE_6 = "mainpanel_item_type6";
	public final String  MAINPANEL_ITEM_TYPE_7 = "mainpanel_item_type7";
	public final String  MAINPANEL_ITEM_TYPE_8 = "mainpanel_item_type8";
	public final String  MAINPANEL_ITEM_TYPE_9 = "mainpanel_item_type9";
	public final String  MAINPANEL_ITEM_TYPE_10 = "mainpanel_item_type10"; 
	public final String  MAINPANEL_ITEM_TYPE_11 = "mainpanel_item_type11";
	public final String  MAINPANEL_ITEM_TYPE_12 = "mainpanel_item_type12";
	public final String  MAINPANEL_ITEM_TYPE_13 = "mainpanel_item_type13";
	public final String  MAINPANEL_ITEM_TYPE_14 = "mainpanel_item_type14";
	public final String  MAINPANEL_ITEM_TYPE_15 = "mainpanel_item_type15";
	public final String  MAINPANEL_ITEM_TYPE_16 = "mainpanel_item_type16";
	public final String  MAINPANEL_ITEM_TYPE_17 = "mainpanel_item_type17";
	public final String  MAINPANEL_ITEM_TYPE_18 = "mainpanel_item_type18";
	
	/**
	 * This equals the numbered values with the trailing digits removed, so joining it with an int
	 * from 1 to 18 gives the same text as the matching numbered constant.
	 */
	public final String  MAINPANEL_ITEM_TYPE = "mainpanel_item_type";
	
	/**
	 * The DATA series values use the word "key", not "data": MAINPANEL_ITEM_DATA_3 is
	 * "mainpanel_item_key3", which is MAINPANEL_ITEM_DATA plus 3.
	 */
	public final String  MAINPANEL_ITEM_DATA_1 = "mainpanel_item_key1"; 
	public final String  MAINPANEL_ITEM_DATA_2 = "mainpanel_item_key2";
	public final String  MAINPANEL_ITEM_DATA_3 = "mainpanel_item_key3";
	public final String  MAINPANEL_ITEM_DATA_4 = "mainpanel_item_key4";
	public final String  MAINPANEL_ITEM_DATA_5 = "mainpanel_item_key5";
	public final String  MAINPANEL_ITEM_DATA_6 = "mainpanel_item_key6";
	public final String  MAINPANEL_ITEM_DATA_7 = "mainpanel_item_key7";
	public final String  MAINPANEL_ITEM_DATA_8 = "mainpanel_item_key8";
	public final String  MAINPANEL_ITEM_DATA_9 = "mainpanel_item_key9";
	public final String  MAINPANEL_ITEM_DATA_10 = "mainpanel_item_key10";
	public final String  MAINPANEL_ITEM_DATA_11 = "mainpanel_item_key11";
	public final String  MAINPANEL_ITEM_DATA_12 = "mainpanel_item_key12";
	public final String  MAINPANEL_ITEM_DATA_13 = "mainpanel_item_key13";
	public final String  MAINPANEL_ITEM_DATA_14 = "mainpanel_item_key14";
	public final String  MAINPANEL_ITEM_DATA_15 = "mainpanel_item_key15";
	public final String  MAINPANEL_ITEM_DATA_16 = "mainpanel_item_key16";
	public final String  MAINPANEL_ITEM_DATA_17 = "mainpanel_item_key17";
	public final String  MAINPANEL_ITEM_DATA_18 = "mainpanel_item_key18";	
	
	public final String  MAINPANEL_ITEM_DATA = "mainpanel_item_key"; 
	
	/**
	 * This series has the same layout as the main panel: 18 slots, each value being
	 * FAVORITEPANEL_ITEM_TYPE plus the slot number. The favoritepanel_ prefix keeps every value
	 * distinct from the main panel values.
	 */
	public final String  FAVORITEPANEL_ITEM_TYPE_1 = "favoritepanel_item_type1"; 
	public final String  FAVORITEPANEL_ITEM_TYPE_2 = "favoritepanel_item_type2";
	public final String  FAVORITEPANEL_ITEM_TYPE_3 = "favoritepanel_item_type3";
	public final String  FAVORITEPANEL_ITEM_TYPE_4 = "favoritepanel_item_type4";
	public final String  FAVORITEPANEL_ITEM_TYPE_5 = "favoritepanel_item_type5";
	public final String  FAVORITEPANEL_ITEM_TYPE_6 = "favoritepanel_item_type6";
	public final String  FAVORITEPANEL_ITEM_TYPE_7 = "favoritepanel_item_type7";
	public final String  FAVORITEPANEL_ITEM_TYPE_8 = "favoritepanel_item_type8";
	public final String  FAVORITEPANEL_ITEM_TYPE_9 = "favoritepanel_item_type9";
	public final String  FAVORITEPANEL_ITEM_TYPE_10 = "favoritepanel_item_type10"; 
	public final String  FAVORITEPANEL_ITEM_TYPE_11 = "favoritepanel_item_type11";
	public final String  FAVORITEPANEL_ITEM_TYPE_12 = "favoritepanel_item_type12";
	public final String  FAVORITEPANEL_ITEM_TYPE_13 = "favoritepanel_item_type13";
	public final String  FAVORITEPANEL_ITEM_TYPE_14 = "favoritepanel_item_type14";
	public final String  FAVORITEPANEL_ITEM_TYPE_15 = "favoritepanel_item_type15";
	public final String  FAVORITEPANEL_ITEM_TYPE_16 = "favoritepanel_item_type16";
	public final String  FAVORITEPANEL_ITEM_TYPE_17 = "favoritepanel_item_type17";
	public final String  FAVORITEPANEL_ITEM_TYPE_18 = "favoritepanel_item_type18";
	
	public final String  FAVORITEPANEL_ITEM_TYPE = "favoritepanel_item_type";
	
	/**
	 * The favorite panel data values also use "key": slot 18 is "favoritepanel_item_key" + 18,
	 * which is "favoritepanel_item_key18".
	 */
	public final String  FAVORITEPANEL_ITEM_DATA_1 = "favoritepanel_item_key1"; 
	public final String  FAVORITEPANEL_ITEM_DATA_2 = "favoritepanel_item_key2";
	public final String  FAVORITEPANEL_ITEM_DATA_3 = "favoritepanel_item_key3";
	public final String  FAVORITEPANEL_ITEM_DATA_4 = "favoritepanel_item_key4";
	public final String  FAVORITEPANEL_ITEM_DATA_5 = "favoritepanel_item_key5";
	public final String  FAVORITEPANEL_ITEM_DATA_6 = "favoritepanel_item_key6";
	public final String  FAVORITEPANEL_ITEM_DATA_7 = "favoritepanel_item_key7";
	public final String  FAVORITEPANEL_ITEM_DATA_8 = "favoritepanel_item_key8";
	public final String  FAVORITEPANEL_ITEM_DATA_9 = "favoritepanel_item_key9";
	public final String  FAVORITEPANEL_ITEM_DATA_10 = "favoritepanel_item_key10";
	public final String  FAVORITEPANEL_ITEM_DATA_11 = "favoritepanel_item_key11";
	public final String  FAVORITEPANEL_ITEM_DATA_12 = "favoritepanel_item_key12";
	public final String  FAVORITEPANEL_ITEM_DATA_13 = "favoritepanel_item_key13";
	public final String  FAVORITEPANEL_ITEM_DATA_14 = "favoritepanel_item_key14";
	public final String  FAVORITEPANEL_ITEM_DATA_15 = "favoritepanel_item_key15";
	public final String  FAVORITEPANEL_ITEM_DATA_16 = "favoritepanel_item_key16";
	public final String  FAVORITEPANEL_ITEM_DATA_17 = "favoritepanel_item_key17";
	public final String  FAVORITEPANEL_ITEM_DATA_18 = "favoritepanel_item_key18";	
	
	public final String  FAVORITEPANEL_ITEM_DATA = "favoritepanel_item_key";
	
	/**
	 * The device panel series stops at 9 slots instead of 18. Joining DEVICEPANEL_ITEM_TYPE with a
	 * number above 9 gives a string that no constant here defines.
	 */
	public final String  DEVICEPANEL_ITEM_TYPE_1 = "devicepanel_item_type1"; 
	public final String  DEVICEPANEL_ITEM_TYPE_2 = "devicepanel_item_type2";
	public final String  DEVICEPANEL_ITEM_TYPE_3 = "devicepanel_item_type3";
	public final String  DEVICEPANEL_ITEM_TYPE_4 = "devicepanel_item_type4";
	public final String  DEVICEPANEL_ITEM_TYPE_5 = "devicepanel_item_type5";
	public final String  DEVICEPANEL_ITEM_TYPE_6 = "devicepanel_item_type6";
	public final String  DEVICEPANEL_ITEM_TYPE_7 = "devicepanel_item_type7";
	public final String  DEVICEPANEL_ITEM_TYPE_8 = "devicepanel_item_type8";
	public final String  DEVICEPANEL_ITEM_TYPE_9 = "devicepanel_item_type9";
	
	public final String  DEVICEPANEL_ITEM_TYPE = "devicepanel_item_type";	

	public final String  DEVICEPANEL_ITEM_DATA_1 = "devicepanel_item_key1"; 
	public final String  DEVICEPANEL_ITEM_DATA_2 = "devicepanel_item_key2";
	public final String  DEVICEPANEL_ITEM_DATA_3 = "devicepanel_item_key3";
	public final String  DEVICEPANEL_ITEM_DATA_4 = "devicepanel_item_key4";
	public final String  DEVICEPANEL_ITEM_DATA_5 = "devicepanel_item_key5";
	public final String  DEVICEPANEL_ITEM_DATA_6 = "devicepanel_item_key6";
	public final String  DEVICEPANEL_ITEM_DATA_7 = "devicepanel_item_key7";
	public final String  DEVICEPANEL_ITEM_DATA_8 = "devicepanel_item_key8";
	public final String  DEVICEPANEL_ITEM_DATA_9 = "devicepanel_item_key9";
	
	public final String  DEVICEPANEL_ITEM_DATA = "devicepanel_item_key";	
		
	/**
	 * The two app values are "recentUsedApp" and "usedApp", so they are distinct from each other
	 * and from every panel value.
	 */
	public final String RECENTUSED_APP = "recentUsedApp";
	
	public final String USED_OFTEN_APPS = "usedApp";
	
	/**
	 * The shake and flip values use snake_case, like the alarm KEY_ values below, while the
	 * CURRENT_ values above use camel case.
	 */
	public static final String KEY_SHAKE_ACTION = "shake_action";
	public static final String KEY_FLIP_ACTION = "flip_action";
	
	/**
	 * The alarm values are plain strings that again differ from their constant names; for example,
	 * KEY_ALARM_SNOOZE is "snooze_duration" and KEY_VOLUME_BEHAVIOR is "volume_button_setting".
	 */
	public static final String KEY_ALERT_URI = "alert_uri";
	public static final String KEY_ALARM_SNOOZE = "snooze_duration";
	public static final String KEY_VOLUME_BEHAVIOR = "volume_button_setting";
	public static final String KEY_DEFAULT_RINGTONE = "default_ringtone";
	public static final String KEY_MATH_MODULE = "math_module";
	public static final String KEY_INCREASING_VOLUME = "increasing_volume";
	public static final String KEY_ALARM_IN_SILENT_MODE = "alarm_in_silent_mode";
	public static final String KEY_AUTO_SILENCE = "auto_silence";
	
	
	/**
	 * 0x00000010 is 16, a single set bit (bit 4, counting from 0). It does not overlap bit 0,
	 * which EVENT_HIDEVIEW's value 1 uses, so the two can be OR-ed together and each tested with
	 * AND.
	 */
	public final int   ALARM_STREAM_TYPE_BIT = 0x00000010;
	
	//init version 
	public final String INIT_APPLICATION_VERSION_CODE = "init_version_code";  
	
	/**
	 * 0x00000009 is 9, the same as the device panel slot count, though nothing here links the two.
	 */
	public final int DEFAULT_TOUCH_PANEL_ITEM_SIZE = 0x00000009;
	
	// three hours, in milliseconds
	public final long CHECK_UPDATE_TIME_LAG = 10800000L; 
	/**
	 * This is a complete http address of a .properties file. The download value below ends in "/",
	 * so a file name appended to it needs no extra separator.
	 */
	public final static String APPLICATION_PROPERTIES_URL = "http://updates.example/svn/download/update/stable/application.properties";	
	public final static String APPLICATION_DOWNLOAD_URL = "http://updates.example/files/";
	
	/**
	 * The ENABLE_ values are the literal strings shown and are not derived from the constant
	 * names. Any match against stored text has to use these exact spellings.
	 */
	public final static String ENABLE_ASSISTIVE_KEY = "enable_assisitive";
	public final static String ENABLE_VIBRATOR_KEY = "enable_virbator";
	public final static String ENABLE_AUTO_UPDATE_KEY = "enable_auto_update";
	public final static String ENABLE_ITEM_TEXT_KEY = "enable_item_text";
	
	public final static String ENABLE_LONG_PRESS_KEY = "enable_long_press";
	public final static String ENABLE_CLICK_EVENT_KEY = "enable_click_event";
	public final static String ENABLE_DOUBLE_TAP_KEY = "enable_double_tap";
	public final static String ENABLE_BOOT_START_KEY = "enable_boot_start";
	
	/**
	 * There are four touch dot names, but only size and the x and y positions have DEFAULT_ int
	 * values below; transparency has no default here.
	 */
	public final static String TOUCH_DOT_SIZE_KEY = "touch_dot_size";
	public final static String TOUCH_DOT_TRANSPARENCY_KEY = "touch_dot_transparency";
	public final static String TOUCH_DOT_VIEW_POS_X_KEY = "touch_dot_pos_x";
	public final static String TOUCH_DOT_VIEW_POS_Y_KEY = "touch_dot_pos_y";
	/**
	 * -0x00000003 is -3, a negative default size, while both default positions are 0.
	 */
	public final static int DEFAULT_TOUCH_DOT_SIZE = -0x00000003;
	public final static int DEFAULT_TOUCH_DOT_VIEW_POS_X = 0;
	public final static int DEFAULT_TOUCH_DOT_VIEW_POS_Y = 0;
	
	
	
}
