// Stand-in for the KakaoLink SDK's message builder: collects the parts as URI query parameters.
package com.kakao.kakaolink;

import android.net.Uri;

public class KakaoTalkLinkMessageBuilder {

    private final Uri.Builder query = new Uri.Builder();

    /**
     * The SDK's builder methods declare KakaoParameterException for invalid parts; this stub
     * checks nothing and appends each value as given.
     */
    public KakaoTalkLinkMessageBuilder addText(String text) {
        query.appendQueryParameter("text", text);
        return this;
    }

    public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) {
        query.appendQueryParameter("image", src).appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height));
        return this;
    }

    public KakaoTalkLinkMessageBuilder addAppButton(String text) {
        query.appendQueryParameter("appButton", text);
        return this;
    }

    public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) {
        query.appendQueryParameter("webLinkText", text).appendQueryParameter("webLinkUrl", url);
        return this;
    }

    public String build() {
        return query.build().getEncodedQuery();
    }
}
