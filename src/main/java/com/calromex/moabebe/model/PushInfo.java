/*
 * Holds one push-notification setting parsed from JSON: its type and whether it is allowed.
 */
package com.calromex.moabebe.model;

import com.calromex.moabebe.util.APICode;

import org.json.JSONException;
import org.json.JSONObject;

public class PushInfo {
    private boolean agree;
    private String type;

    public PushInfo(JSONObject json) throws JSONException {
        type = json.getString(APICode.Key.PUSH_TYPE);
        // Only an exact match with APICode.Value.TRUE counts as agreed; any other string gives
        // false.
        agree = APICode.Value.TRUE.equals(json.getString(APICode.Key.PUSH_ALLOWED));
    }

    public String getType() {
        return type;
    }

    public boolean isAgree() {
        return agree;
    }

    public void setAgree(boolean agree) {
        this.agree = agree;
    }

    public void setType(String type) {
        this.type = type;
    }
}
