/*
 * Keeps the app's settings, login and push tokens, saved user and baby records, and music player
 * state in one private SharedPreferences file, with each value under its own key. Every method
 * opens that same file through the given Context. A read returns a single key with a fixed default
 * when the key is absent. A write goes through an Editor and commit(), which writes to disk before
 * returning. User and baby records are stored as raw JSON strings and parsed into model objects
 * only on read, the play list is stored as a JSON array of Song objects, and selected indexes are
 * stored as one comma-joined string.
 */
package com.calromex.moabebe.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.calromex.moabebe.activity.SettingsLockActivity;
import com.calromex.moabebe.exception.UserDataException;
import com.calromex.moabebe.model.BabyInfo;
import com.calromex.moabebe.model.Song;
import com.calromex.moabebe.model.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefManager {

	// Preference file key
	private final static String prefFileName = "PREF_MOABEBE";

	// ===================================================================
	//
	// Preference keys
	//
	// ===================================================================
	private final static String authTokenKey = "key_auth_token";
	private final static String pushTokenKey = "push_token";
	private final static String firstLoadKey = "first_load";
	private final static String letterFirstLoadKey = "letter_first_load";
	private final static String lockScreenStateKey = "lock_screen_state";
	private final static String musicPlayerIndexKey = "music_player_index";
	private final static String musicSelectedIndexArrayKey = "music_selected_index_array";
	private final static String musicPlayerListKey = "music_player_list";
	private final static String musicPlayerListCountKey = "music_player_list_count";
	private final static String screenLockThemeCodeKey = "screenlock_theme_code";

	private final static String userInfoKey = "USER_INFO";
	private final static String babyInfoKey = "BABY_INFO";

	// ===================================================================
	//
	// Constant
	//
	// ===================================================================
	public final static String KEY_MAIN_AD_DAY_HIDE = "main_ad_day_hide";
	public final static String KEY_ULTRA_AD_DAY_HIDE = "ultra_ad_popup_day_hide";

	/**
	 * 사용자 정보를 모두 삭제한다.
	 * 
	 * @param context
	 */
	public static void clearInfo(Context context) {
		// The token key is removed outright, while the user and baby records are overwritten with
		// "" rather than removed; getUserInfo and getBabyInfo pass "" through StringUtil.isEmpty
		// and return null, so both reads behave as if nothing were stored. Each of the three calls
		// commits on its own.
		removeAuthToken(context);
		setUserInfo(context, "");
		setBabyInfo(context, "");
	}

	/**
	 * 저장된 authToken을 가져옴
	 * 
	 * @param context
	 * @return
	 */
	public static String getAuthToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		// Returns null when no token is stored, unlike getPushToken, which falls back to "".
		return pref.getString(authTokenKey, null);
	}

	/**
	 * BabyInfo를 JSON 문자열로 가지고 있고, 이를 BabyInfo instance로 변환 후 리턴
	 * 
	 * @param context
	 * @return
	 */
	public static BabyInfo getBabyInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		String json = pref.getString(babyInfoKey, null);

		BabyInfo babyInfo = null;
		// StringUtil.isEmpty counts null, "" and whitespace-only as empty, so a cleared record
		// yields null without parsing.
		if (!StringUtil.isEmpty(json)) {
			try {
				// A UserDataException from the constructor is caught and ignored, so a record that
				// cannot be parsed also comes back as null; callers must null-check either way.
				babyInfo = new BabyInfo(json);
			} catch (UserDataException e) {
			}
		}

		return babyInfo;
	}

	/**
	 * 최초 편지 클릭 경험 체크
	 * 
	 * @param context
	 */
	public static boolean getBabyLetterFirstLoad(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		// Reads true until setBabyLetterFirstLoad stores false; no method in this class stores
		// true again.
		return pref.getBoolean(letterFirstLoadKey, true);
	}

	public static boolean getFirstLoad(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		// Same one-way flag as the letter flag: true until setFirstLoad runs once.
		return pref.getBoolean(firstLoadKey, true);
	}

	/**
	 * 잠금화면 사용 여부 반환
	 * 
	 * @param context
	 * @return
	 */
	public static boolean getLockScreenState(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		// The lock screen counts as off until setLockScreenState stores true.
		return pref.getBoolean(lockScreenStateKey, false);
	}

	/**
	 * 뮤직 리스트 항목 선택 Index Array 리턴
	 * 
	 * @param context
	 * @return
	 */
	public static String[] getMusicListSelectItemIndexArray(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		String selectIndexArrayStr = pref.getString(
				musicSelectedIndexArrayKey, "");
		// The setter leaves a trailing comma, e.g. {"2","5"} is stored as "2,5,"; split drops
		// trailing empty strings, so this returns {"2","5"}. When nothing or an empty array was
		// stored, "".split(",") returns a one-element array holding "", not an empty array, so
		// callers see length 1.
		String[] selectIndexArray = selectIndexArrayStr.split(",");

		return selectIndexArray;
	}

	public static int getMusicPlayerIndex(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		// Defaults to index 0 when no index has been saved.
		return pref.getInt(musicPlayerIndexKey, 0);
	}

	/**
	 * 뮤직 플레이어 재생 리스트 반환
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<Song> getMusicPlayerList(Context context) {

		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		String jsonArrayStr = pref.getString(musicPlayerListKey, "");

		// Returns an empty list when nothing is stored or the stored list cannot be read.
		ArrayList<Song> arrayList = new ArrayList<Song>();
		// The "" default skips parsing, so an unsaved list returns an empty list instead of
		// throwing.
		if (!"".equals(jsonArrayStr)) {
			try {
				JSONArray jsonArray = new JSONArray(jsonArrayStr);

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					// Each element is rebuilt with the Song(JSONObject) constructor, which must
					// read the same fields that Song.toJSONObject writes in setMusicPlayerList.
					Song song = new Song(jsonObject);
					arrayList.add(song);
				}
			} catch (JSONException e) {
				// A JSONException part-way through discards the songs already parsed, so the
				// caller gets either the full list or an empty one, never a partial list.
				arrayList.clear();
				e.printStackTrace();
			}
		}

		LogUtil.e("PrefManager", "getMusicPlayerList arrayList.size() : "
				+ arrayList.size());
		return arrayList;
	}

	/**
	 * 푸시 토큰 가져옴
	 * 
	 * @param context
	 * @return
	 */
	public static String getPushToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		// Returns "" rather than null when no push token has been saved.
		return pref.getString(pushTokenKey, "");
	}

	public static int getScreenLockThemeCode(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		// Falls back to the code of SettingsLockActivity.Theme.SPACE when no theme has been
		// chosen.
		return pref.getInt(screenLockThemeCodeKey,
				SettingsLockActivity.Theme.SPACE.getCode());
	}

	/**
	 * UserInfo를 JSON 문자열로 가지고 있고, 이를 UserInfo instance로 변환 후 리턴
	 * 
	 * @param context
	 * @return
	 */
	public static UserInfo getUserInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		String json = pref.getString(userInfoKey, null);

		UserInfo userInfo = null;
		if (!StringUtil.isEmpty(json)) {
			// Unlike getBabyInfo there is no catch here, so any unchecked exception thrown by the
			// UserInfo constructor reaches the caller.
			userInfo = new UserInfo(json);
		}

		return userInfo;
	}

	public static boolean getValueBoolean(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		// Absent keys read as false.
		return pref.getBoolean(key, false);

	}

	public static String getValueString(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		// Absent keys read as "" rather than null.
		return pref.getString(key, "");
	}

	/**
	 * 저장된 authToken을 삭제
	 * 
	 * @param context
	 */
	public static void removeAuthToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// After removal getAuthToken returns null again.
		editor.remove(authTokenKey);
		editor.commit();
	}

	public static void removeValue(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * AuthToken을 저장
	 * 
	 * @param context
	 * @param authToken
	 */
	public static void setAuthToken(Context context, String authToken) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Passing null for authToken removes the key, the same as removeAuthToken.
		editor.putString(authTokenKey, authToken);
		editor.commit();
	}

	/**
	 * BabyInfo JSON 문자열을 저장
	 * 
	 * @param context
	 * @param babyInfo
	 */
	public static void setBabyInfo(Context context, String babyInfo) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// The string is stored as given without validation; it is parsed only later, in
		// getBabyInfo.
		editor.putString(babyInfoKey, babyInfo);
		editor.commit();
	}

	/**
	 * 편지 최초 클릭 여부 저장
	 * 
	 * @param context
	 */
	public static void setBabyLetterFirstLoad(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Stores false, so getBabyLetterFirstLoad returns false from now on.
		editor.putBoolean(letterFirstLoadKey, false);
		editor.commit();
	}

	public static void setFirstLoad(Context context) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(firstLoadKey, false);
		editor.commit();
	}

	/**
	 * 잠금화면 사용 여부 저장
	 * 
	 * @param context
	 */
	public static void setLockScreenState(Context context, boolean flag) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(lockScreenStateKey, flag);
		editor.commit();
	}

	/**
	 * 뮤직 리스트 항목 선택 Index Array 저장
	 * 
	 * @param context
	 */
	public static void setMusicListSelectItemIndexArray(Context context,
			String[] arrayIndex) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arrayIndex.length; i++) {
			// Every element, the last included, is followed by a comma; the getter relies on split
			// dropping the trailing empty piece. arrayIndex must be non-null.
			sb.append(arrayIndex[i]).append(",");
		}

		editor.putString(musicSelectedIndexArrayKey, sb.toString());
		editor.commit();
	}

	public static void setMusicPlayerIndex(Context context, int index) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putInt(musicPlayerIndexKey, index);
		editor.commit();
	}

	/**
	 * 뮤직 플레이어 재생 리스트 저장
	 * 
	 * @param context
	 */
	public static void setMusicPlayerList(Context context,
			ArrayList<Song> arrayList) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();

		// With a null list nothing is written and the editor is never committed, so the previously
		// stored list and count stay in place.
		if (arrayList == null) {
			LogUtil.e("PrefManager", "setMusicPlayerList array is null !!!");
		} else {
			LogUtil.e("PrefManager", "setMusicPlayerList array.size() : "
					+ arrayList.size());

			// The count is put into the same editor as the list, so both are committed together.
			editor.putInt(musicPlayerListCountKey, arrayList.size());

			JSONObject topJSONObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			for (Song item : arrayList) {
				// Each Song is serialised with toJSONObject; getMusicPlayerList reverses this with
				// new Song(JSONObject).
				jsonArray.put(item.toJSONObject());
			}

			try {
				topJSONObject.put("json", jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			LogUtil.e("PrefManager",
					"setMusicPlayerList jsonArray toString : "
							+ jsonArray.toString());
			LogUtil.e("PrefManager",
					"setMusicPlayerList topJSONObject toString : "
							+ topJSONObject.toString());

			// getMusicPlayerList parses a bare JSONArray, so the array string is stored here, not
			// the wrapper object.
			editor.putString(musicPlayerListKey, jsonArray.toString());
			editor.commit();
		}

	}

	/**
	 * 푸시 토큰 저장
	 * 
	 * @param context
	 * @param pushToken
	 */
	public static void setPushToken(Context context, String pushToken) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(pushTokenKey, pushToken);
		editor.commit();
	}

	public static void setScreenLockThemeCode(Context context, int theme) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putInt(screenLockThemeCodeKey, theme);
		editor.commit();
	}

	/**
	 * UserInfo JSON 문자열을 저장
	 * 
	 * @param context
	 * @param userInfo
	 */
	public static void setUserInfo(Context context, String userInfo) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// The string is stored raw and only parsed by getUserInfo, which treats "" as no user.
		editor.putString(userInfoKey, userInfo);
		editor.commit();
	}

	public static void setValueBoolean(Context context, String key,
			boolean value) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Stores under the caller's key in the shared file; getValueBoolean reads it back with a
		// false default.
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void setValueString(Context context, String key, String value) {
		SharedPreferences pref = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Stores under the caller's key; getValueString reads it back with a "" default, and
		// removeValue deletes it.
		editor.putString(key, value);
		editor.commit();
	}
}
