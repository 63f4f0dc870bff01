/*
 * Builds a push message from the string extras of a received Bundle and carries it between
 * components as a Parcelable. An empty title is replaced by the app name. The Parcel constructor
 * reads fields in the exact order writeToParcel writes them. toString lists every field for
 * logging.
 */
package com.calromex.moabebe.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calromex.moabebe.R;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.StringUtil;

/*
 전송된 푸쉬 정보를 Bundle에서 파싱.
 */
public class PushMessage implements Parcelable {
    private int id; // 수신 ID
    private int type; // 메시지 타입
    private String title;
    private String message;
    private String url;
    private String imageUrl;
    private String gubun;
    private boolean otplogin;

    public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>(){
        @Override
        public PushMessage createFromParcel(Parcel in){
            return new PushMessage(in);
        }
        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    public PushMessage(Context context, Bundle data) {
        // A missing or non-numeric push_id is not caught, so the constructor throws and no message
        // is built.
        id = Integer.valueOf(data.getString("push_id"));
        try {
            // A bad push_type is only logged, and type stays at its default 0.
            type = Integer.valueOf(data.getString("push_type"));
        }catch(Exception e){
            e.printStackTrace();
        }
        title = data.getString("push_title");
        message = data.getString("push_message");
        url = data.getString("push_url");
        LogUtil.d(PushMessage.class.getName(), "PushMessage Constructor() type : " + type);
        imageUrl = data.getString("push_image");
        gubun = data.getString("push_gubun");
        // Boolean.valueOf gives true only for "true" in any letter case; a missing extra gives
        // false.
        otplogin = Boolean.valueOf(data.getString("push_otplogin"));

        // Falls back to the app_name string resource so that a notification always has a title.
        if(StringUtil.isEmpty(title)){
            title = context.getResources().getString(R.string.app_name);
        }
    }

    public PushMessage(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        title = in.readString();
        message = in.readString();
        url = in.readString();
        imageUrl = in.readString();
        gubun = in.readString();
        // The flag is stored inverted, where 0 means true, matching writeToParcel.
        otplogin = in.readInt() == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getGubun() {
        return gubun;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isOtplogin() {
        return otplogin;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id : ").append(id);
        builder.append(", type : ").append(type);
        builder.append(", title : ").append(title);
        builder.append(", message : ").append(message);
        builder.append(", url : ").append(url);
        builder.append(", imageUrl : ").append(imageUrl);
        builder.append(", gubun : ").append(gubun);
        builder.append(", otplogin : ").append(otplogin);
        return builder.toString();
    }

    /**
     * The write order here must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(url);
        dest.writeString(imageUrl);
        dest.writeString(gubun);
        // True is written as 0 and false as 1.
        dest.writeInt(otplogin?0:1);
    }
}
