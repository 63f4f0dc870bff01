/*
 * Holds the string constants shared by request and response code: parameter and JSON field names
 * in Key, server result codes in ResultCode, and flag values in Value. Every member is a static
 * final String initialised from a literal, so each is a compile-time constant and can be used as a
 * switch case label.
 */
package com.calromex.moabebe.util;

public class APICode {

	/**
	 * Each value is the literal key string, which can differ from the constant's name, e.g.
	 * AUTO_LOGIN maps to "login_chk" and PUSH_TYPE to "gubun".
	 */
	public static class Key {
		public static final String HP = "hp";
		public static final String INVITE_CODE = "invite_code";
		public static final String INVITE_ID = "invite_id";
		public static final String USER_BIRTHDAY = "birthday";
		public static final String BABY_IDX = "B_IDX";
		public static final String BABY_BIRTHDAY = "CHILD_BIRTH";
		public static final String BABY_NAME = "CHILD_NAME";
		public static final String USER_IDX = "m_idx";
		public static final String AUTH_TOKEN = "token";
		public static final String RESULT = "result";
		public static final String RESULT_CODE = "resultCode";
		public static final String RESULT_MSG = "resultMsg";
		public static final String COUNT = "count";
		public static final String DATA = "data";
		public static final String FAMILY_CODE = "family_code";
		public static final String FAMILY_NAME = "family_name";
		public static final String USER_INFO = "userInfo";
		public static final String NOTICE_DATA = "noticeData";
		public static final String PUSH_DATA = "pushData";
		public static final String APP_VERSION = "appversion";
		public static final String USER_ID = "id";
		public static final String USER_NAME = "name";
		public static final String USER_NICKNAME = "nickname";
		public static final String PUSH_ALLOWED = "allowed";
		public static final String APP_VER = "appver";
		public static final String OS_TYPE = "ostype";
		public static final String OS_VERSION = "osversion";
		public static final String DEVICE_MODEL = "model";
		public static final String PUSH_TYPE = "gubun";
		public static final String AUTO_LOGIN = "login_chk";
		public static final String GCM_ID = "gcm_id";
	}

	/**
	 * Result codes are compared as strings, so leading zeros count: "000" matches SUCCESS but "0"
	 * does not.
	 */
	public static class ResultCode {
		public static final String SUCCESS = "000";
		public static final String FAIL = "100";
	}

	/**
	 * Flags are the one-letter strings "Y" and "N" rather than booleans; any other string matches
	 * neither.
	 */
	public static class Value {
		public static final String TRUE = "Y";
		public static final String FALSE = "N";
		public static final String OS_ANDROID = "android";
	}
}
