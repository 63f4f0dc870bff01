/*
 * Holds one lock-screen notice read from a JSON object; the constructor throws JSONException when
 * idx or title is missing, and the getters return only what it read.
 */
package com.calromex.moabebe.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 잠금화면 공지사항
 */
public class Notice {
    private String idx;
    private String title;
    private String typeTitle;

    /**
     * idx 와 title 은 필수, typeTitle 은 없으면 null.
     */
    public Notice(JSONObject obj) throws JSONException {
        idx = obj.getString("idx");
        title = obj.getString("title");
        typeTitle = obj.isNull("typeTitle") ? null : obj.getString("typeTitle");
    }

    public String getIdx() {
        return idx;
    }

    public String getTitle() {
        return title;
    }

    public String getTypeTitle() {
        return typeTitle;
    }
}
