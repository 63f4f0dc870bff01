// Stand-in for the KakaoLink SDK (not served): hands the built message to KakaoTalk as a kakaolink URI.
package com.kakao.kakaolink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class KakaoLink {

    public static KakaoLink getKakaoLink(Context context) {
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    public void sendMessage(KakaoTalkLinkMessageBuilder builder, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaolink://send?" + builder.build()));
        intent.setPackage("com.kakao.talk");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
