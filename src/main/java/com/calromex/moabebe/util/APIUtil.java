/*
 * Builds full request URLs by joining a base server address with one of the path constants. The
 * main, previous-version and music bases come from JVM system properties with built-in defaults,
 * read once when the class is initialized. getApiURL and getURL prefix API_SERVER, getPrevURL
 * prefixes API_PREV_SERVER_V2, and MUSIC_LIST_URL is fixed at load time.
 */
package com.calromex.moabebe.util;

public class APIUtil {
	public static final String TEST_SERVER = "http://test.babycare.example:8888";
	public static final String CHOI_SERVER = "http://192.168.3.15:8080";
	/**
	 * System.getProperty runs during class initialization, so the property must be set before
	 * APIUtil is first used; later changes to it have no effect.
	 */
	public static final String API_SERVER = System.getProperty("moabebe.api.server", "https://app.babycare.example");

	public static final String API_PREV_SERVER_V2 = System.getProperty("moabebe.prev.server", "https://www.babycare.example/was/mobile/v2");

	/**
	 * Paths begin with "/" and are appended with no separator, so a base ending in "/" would
	 * produce a double slash.
	 */
	public static final String URL_GET_OTP = "/api_get_otp.asp";
	public static final String URL_OTP_GO = "/api_otp_go.asp";
	public static final String URL_LOGIN = "/login";
	public static final String URL_NOTE_MAIN = "/note/note_main";
	public static final String URL_DIARY_MAIN = "/enote/enote_main";
	public static final String URL_COMMUNITY = "/board/board_main";
	public static final String URL_MAIN = "/userInfo/main";
	public static final String URL_AD = "/api_popup_list.asp";
	public static final String URL_ULTRA_AD = "/api_video_popup_list.asp";
	public static final String URL_ULTRA_LIST = "/note/note_mov_list";
	public static final String URL_PUSH_INFO = "/api/api_push_info";
	public static final String URL_PUSH_INSERT = "/api/api_push_insert";
	public static final String URL_BABY_INFO = "/api/api_baby_info";
	public static final String URL_USER_INFO = "/api/api_user_info";
	public static final String URL_SCREENLOCK_NOTICE = "/api/api_notice";
	public static final String URL_PUSH_INFO_UPDATE = "/api/api_push_info_update";
	public static final String URL_APP_VERSION = "/api/api_appversion";
	public static final String URL_LOGOUT = "/login/logout";
	public static final String URL_NOTE_REFRESH = "/note/note_image_update";
	public static final String URL_COMMUNITY_DETAIL = "/board/board_detail";
	public static final String URL_COMMUNITY_UPDATE = "/board/board_detail_update";
	public static final String URL_SET_MAIN = "/set/set_main";
	public static final String URL_SETTING_PUSH = "/set/set_main_push";
	public static final String URL_BABY_INFO_SET = "/set/set_baby";
	public static final String URL_BABY_INFO_UPDATE = "/set/set_baby_complete";
	public static final String URL_JOIN = "/userInfo/join_step1";
	public static final String URL_DIARY_WRITE = "/enote/enote_write";
	public static final String URL_COMMUNITY_WRITE = "/board/board_write";
	public static final String URL_GROWNUP = "/grown/grown_up";

	/******** AllMyPlayer ********/
	public static final String MUSIC_API_SERVER = System.getProperty("moabebe.music.server", "http://music.babycare.example");
	/**
	 * Concatenated during class initialization; this works because MUSIC_API_SERVER is declared
	 * above it and already holds its value.
	 */
	public static final String MUSIC_LIST_URL = MUSIC_API_SERVER + "/api/api_musiclist.asp";

	/**
	 * Same result as getURL; e.g. getApiURL(URL_LOGIN) returns API_SERVER followed by "/login".
	 */
	public static String getApiURL(String url) {
		return getURL(url);
	}

	public static String getPrevURL(String url) {
		// A null url is formatted as the text "null" and appended, not rejected.
		return String.format("%s%s", API_PREV_SERVER_V2, url);
	}

	public static String getURL(String url) {
		return String.format("%s%s", API_SERVER, url);
	}
}
