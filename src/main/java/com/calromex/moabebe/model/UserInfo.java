/*
 * Holds a user's profile: identifiers, name, nickname, birthday, family and invite codes, and the
 * auto-login flag. The JSON-object constructor reads a server response using APICode keys. The
 * string constructor restores the form that toJSONString writes with plain keys. The two paths
 * read autoLogin differently: the server value is a string compared to APICode.Value.TRUE, while
 * the stored value is a JSON boolean. Restoring never throws; a failure leaves the rest of the
 * fields null and autoLogin false.
 */
package com.calromex.moabebe.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.calromex.moabebe.util.APICode;

/**
 * 사용자 정보 파싱
 */
public class UserInfo {
    private String idx;
    private String id;
    private String name;
    private String nickname;
    private String birthday;
    private String familyCode;
    private String familyName;
    private String inviteCode;
    private String inviteId;
    private boolean autoLogin;

    /**
     * Any missing key throws JSONException, so a UserInfo built from a server response has every
     * field filled.
     */
    public UserInfo(JSONObject jsonObj) throws JSONException {
        idx = jsonObj.getString(APICode.Key.USER_IDX);
        id = jsonObj.getString(APICode.Key.USER_ID);
        name = jsonObj.getString(APICode.Key.USER_NAME);
        nickname = jsonObj.getString(APICode.Key.USER_NICKNAME);
        birthday = jsonObj.getString(APICode.Key.USER_BIRTHDAY);
        familyCode = jsonObj.getString(APICode.Key.FAMILY_CODE);
        familyName = jsonObj.getString(APICode.Key.FAMILY_NAME);
        inviteCode = jsonObj.getString(APICode.Key.INVITE_CODE);
        inviteId = jsonObj.getString(APICode.Key.INVITE_ID);
        // Only an exact match with APICode.Value.TRUE enables auto-login; anything else gives
        // false.
        autoLogin = APICode.Value.TRUE.equals(jsonObj.getString(APICode.Key.AUTO_LOGIN));
    }

    /**
     * jsonstring to user info
     * @param userJsonString user json string
     */
    public UserInfo(String userJsonString) {
        // Fields are read in order, and a JSONException stops reading at the failing key. It is
        // only logged, so the caller gets an object in which the fields read so far are filled and
        // the later ones are null.
        try {
            JSONObject jsonObj = new JSONObject(userJsonString);
            idx = jsonObj.getString("idx");
            id = jsonObj.getString("id");
            name = jsonObj.getString("name");
            nickname = jsonObj.getString("nickname");
            birthday = jsonObj.getString("birthday");

            familyCode = jsonObj.getString("familyCode");
            familyName = jsonObj.getString("familyName");
            inviteCode = jsonObj.getString("inviteCode");
            inviteId = jsonObj.getString("inviteId");

            // Reads the boolean that toJSONString stores under isAutoLogin; a missing or
            // non-boolean value ends parsing here.
            autoLogin = jsonObj.getBoolean("isAutoLogin");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public String getBirthday() {
        return birthday;
    }

    public String getFamilyCode() {
        return familyCode;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getId() {
        return id;
    }

    public String getIdx() {
        return idx;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getInviteId() {
        return inviteId;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setFamilyCode(String familyCode) {
        this.familyCode = familyCode;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setInviteId(String inviteId) {
        this.inviteId = inviteId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * 생성된 UserInfo 를 json string 으로 원복시켜서 반환
     *
     * @return json string
     */
    public String toJSONString() {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("idx", idx);
            jsonObj.put("id", id);
            jsonObj.put("name", name);
            jsonObj.put("nickname", nickname);
            jsonObj.put("birthday", birthday);
            jsonObj.put("familyCode", familyCode);
            jsonObj.put("familyName", familyName);
            jsonObj.put("inviteCode", inviteCode);
            jsonObj.put("inviteId", inviteId);
            // Stored as a JSON boolean, so the string constructor can read it back with
            // getBoolean.
            jsonObj.put("isAutoLogin", autoLogin);
        } catch (JSONException ex) {
            ex.printStackTrace();
            // Returns null when building the JSON fails, so callers must check for null before
            // saving.
            return null;
        }

        return jsonObj.toString();
    }

}
