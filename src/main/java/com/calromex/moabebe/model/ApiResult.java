/*
 * Wraps one server response JSON object. The constructor reads the result code and message eagerly
 * and throws JSONException when they are absent. The list and info getters parse their sections on
 * demand into ADPopup, Notice, PushInfo, BabyInfo or UserInfo objects. Each call parses again and
 * returns new objects.
 */
package com.calromex.moabebe.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.calromex.moabebe.util.APICode;

/**
 * 요청 API JSON 결과 값을 저장
 */
public class ApiResult {
    private JSONObject json;
    private JSONObject userInfoJson;
    private JSONArray dataArray;
    private int index;

    private String resultCode;
    private String resultMsg;

    public ApiResult(JSONObject json) throws JSONException {
        this.json = json;

        // A response without the result block fails here, before any getter can be used.
        JSONObject resultJson = json.getJSONObject(APICode.Key.RESULT);
        resultCode = resultJson.getString(APICode.Key.RESULT_CODE);
        resultMsg = resultJson.getString(APICode.Key.RESULT_MSG);
    }

    public ArrayList<ADPopup> getADPopupList() throws JSONException {
        ArrayList<ADPopup> popupList = new ArrayList<ADPopup>();
        // An empty array gives an empty list. One malformed entry throws and discards the whole
        // list.
        JSONArray items = json.getJSONArray(APICode.Key.DATA);
        for(int i = 0; i < items.length(); i++) {
            popupList.add(new ADPopup(items.getJSONObject(i)));
        }
        return popupList;
    }
    /**
     * 태아 정보
     * @return baby info
     */
    public BabyInfo getBabyInfo() throws JSONException {
        // Reads the same user-info object as getUserInfo, but maps it with BabyInfo's keys.
        JSONObject userInfo = json.getJSONObject(APICode.Key.USER_INFO);
        return new BabyInfo(userInfo);
    }

    public ArrayList<Notice> getNoticeList() throws JSONException {
        ArrayList<Notice> noticeList = new ArrayList<Notice>();
        JSONArray items = json.getJSONArray(APICode.Key.NOTICE_DATA);
        for(int i = 0; i < items.length(); i++) {
            noticeList.add(new Notice(items.getJSONObject(i)));
        }
        return noticeList;

    }

    public ArrayList<PushInfo> getPushInfoList() throws JSONException {
        ArrayList<PushInfo> pushList = new ArrayList<PushInfo>();
        JSONArray items = json.getJSONArray(APICode.Key.PUSH_DATA);
        for(int i = 0; i < items.length(); i++) {
            pushList.add(new PushInfo(items.getJSONObject(i)));
        }
        return pushList;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public UserInfo getUserInfo() throws JSONException {
        JSONObject userInfo = json.getJSONObject(APICode.Key.USER_INFO);
        return new UserInfo(userInfo);
    }

    public boolean isSuccess() {
        // Comparing from the constant side keeps this from throwing even if resultCode is null.
        return APICode.ResultCode.SUCCESS.equals(resultCode);
    }
}
