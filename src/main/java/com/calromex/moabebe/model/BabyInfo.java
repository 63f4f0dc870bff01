/*
 * Holds a baby's idx, name and birthday, either parsed from a server JSON object using APICode
 * keys or restored from a JSON string. The string form uses the plain keys idx, name and birthday,
 * which toJSONString writes, so a stored string can be read back. getWeek treats birthday as a due
 * date and returns the 1-based pregnancy week.
 */
package com.calromex.moabebe.model;

import com.calromex.moabebe.exception.UserDataException;
import com.calromex.moabebe.util.APICode;
import com.calromex.moabebe.util.DateUtil;
import com.calromex.moabebe.util.LogUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyInfo {

    private String idx;
    private String name;
    private String birthday;

    public BabyInfo(JSONObject obj) throws JSONException {
        idx = obj.getString(APICode.Key.BABY_IDX);
        name = obj.getString(APICode.Key.BABY_NAME);
        birthday = obj.getString(APICode.Key.BABY_BIRTHDAY);
    }

    /**
     * JSON errors are turned into UserDataException. An empty or missing idx is rejected, so a
     * restored object always has an idx.
     */
    public BabyInfo(String userJsonString) throws UserDataException {
        LogUtil.d("BabyInfo", "BabyInfo(String), jsonString : " + userJsonString);

        try {
            JSONObject jsonObj = new JSONObject(userJsonString);
            idx = jsonObj.getString("idx");
            name = jsonObj.getString("name");
            birthday = jsonObj.getString("birthday");
        } catch (JSONException ex) {
            ex.printStackTrace();
            throw new UserDataException("BabyInfo occurred JSONException");
        }

        if (idx == null || "".equals(idx)) {
            throw new UserDataException("BabyInfo idx is empty");
        }
    }

    public String getBirthday() {
        return birthday;
    }

    public String getIdx() {
        return idx;
    }

    public String getName() {
        return name;
    }

    /**
     * 태아 생일이 아닌 생리일로 부터 계산
     * @return 주차 정보
     */
    public int getWeek() {
        Date babyBirthDay = DateUtil.getDateFromString(birthday);
        Date today = DateUtil.getDateTimeClear(new Date());

        // Example: a birthday 70 days after today gives diffDay 70, length 210, and a return value
        // of 31.
        int diffDay = (int) ((babyBirthDay.getTime() - today.getTime()) / (1000 * 60 * 60 * 24));
        LogUtil.d(BabyInfo.class.getName(), "========== dayDiff : " + diffDay);

        int length = 280-diffDay;
        LogUtil.d(BabyInfo.class.getName(), "========== dayCount : " + length);

        int month = (int)Math.ceil(length / 28d);

        // Adding one makes days 0 to 6 week 1. Integer division truncates a negative length toward
        // zero.
        return length / 7 + 1;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null when building the JSON fails, so callers must check for null before storing the
     * result.
     */
    public String toJSONString() {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("idx", idx);
            jsonObj.put("name", name);
            jsonObj.put("birthday", birthday);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        return jsonObj.toString();
    }

}
