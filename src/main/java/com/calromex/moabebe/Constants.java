/*
 * Holds public static final String constants so other code shares one value instead of repeating
 * literals. Being compile-time constants, they are inlined into callers, so changing one means
 * recompiling those callers.
 */
package com.calromex.moabebe;

public class Constants {

    public final static String EXTRA_URL = "url";

    public final static String EXTRA_PUSH_MESSAGE = "push_message_parcelable";

    public final static String EXTRA_POPUP_LIST = "popup_list";

    public final static String EXTRA_AD_POPUP_CHECK = "ad_popup_check";

    public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public final static String SMS_SENDER_NO = "020000000";

    public final static String EXTRA_KEY_MUSIC_LIST = "song_list";
    public final static String EXTRA_KEY_SONG_ID = "song_id";

    public final static String EXTRA_GA_EXCEPT = "except_ga";
}
