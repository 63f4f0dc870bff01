/*
 * Holds one popup entry read from a server JSON object and passes it between Android components as
 * a Parcelable. The JSON constructor maps the keys typeCode, otpLogin, imgUrl, url and textBtn
 * onto fields that have plain getters and setters. The Parcel constructor reads fields in the same
 * order that writeToParcel writes them, so the two must be changed together.
 */
package com.calromex.moabebe.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ADPopup implements Parcelable {
    private String imgUrl;
    private boolean otpLogin;
    private String type;
    private String url;
    private String buttonText;

    /**
     * Parcelable requires this static CREATOR to rebuild instances, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<ADPopup> CREATOR = new Parcelable.Creator<ADPopup>(){
        @Override
        public ADPopup createFromParcel(Parcel in){
            return new ADPopup(in);
        }
        @Override
        public ADPopup[] newArray(int size) {
            return new ADPopup[size];
        }
    };

    public ADPopup(Parcel in) {
        type = in.readString();
        // The flag is stored inverted, where 0 means true, to match writeToParcel; reading it as 1
        // == true would flip the value.
        otpLogin = in.readInt() == 0;
        imgUrl = in.readString();
        url = in.readString();
        buttonText = in.readString();
    }

    /**
     * A missing key or a non-boolean otpLogin makes getString or getBoolean throw JSONException,
     * so no partly filled popup is ever returned.
     */
    public ADPopup(JSONObject obj) throws JSONException {
        type = obj.getString("typeCode");
        otpLogin = obj.getBoolean("otpLogin");
        imgUrl = obj.getString("imgUrl");
        url = obj.getString("url");
        buttonText = obj.getString("textBtn");
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isOtpLogin() {
        return otpLogin;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setOtpLogin(boolean otpLogin) {
        this.otpLogin = otpLogin;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        // True is written as 0 and false as 1, the encoding the Parcel constructor expects.
        dest.writeInt(otpLogin?0:1);
        dest.writeString(imgUrl);
        dest.writeString(url);
        dest.writeString(buttonText);
    }
}
