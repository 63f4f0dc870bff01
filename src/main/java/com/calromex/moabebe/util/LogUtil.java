/*
 * Logging facade over Android log levels. d, v and log have empty bodies, and e, i and w forward
 * to log, so no call writes anything.
 */
package com.calromex.moabebe.util;

import android.util.Log;

public class LogUtil {

	/**
	 * Maps android.util.Log level constants to single letters, such as Log.WARN to "W". Any other
	 * value gives an empty string.
	 */
	private static String levelToName(int level) {
        String levelName;

        switch (level) {

        case Log.VERBOSE:
            levelName = "V";
            break;
        case Log.DEBUG:
            levelName = "D";
            break;
        case Log.INFO:
            levelName = "I";
            break;
        case Log.WARN:
            levelName = "W";
            break;
        case Log.ERROR:
            levelName = "E";
            break;
        default:
            levelName = "";
            break;
        }
        return levelName;
    }
	
	public static final boolean LOG_DEBUG = false; 
	
	public static void d(String tag, Object... messages) {
	}

	public static void e(String tag, Object... messages) {
		log(tag, Log.ERROR, null, messages);
	}

	public static void e(String tag, Throwable e, Object... messages) {
		log(tag, Log.ERROR, e, messages);
	}

	public static void i(String tag, Object... messages) {
		log(tag, Log.INFO, null, messages);
	}

	/**
	 * e, i and w all pass their level and optional Throwable here. The empty body discards them.
	 */
	public static void log(String tag, int level, Throwable e, Object... messages) {
	}

	public static void v(String tag, Object... messages) {
	}
	
	public static void w(String tag, Object... messages) {
		log(tag, Log.WARN, null, messages);
	}

	public static void w(String tag, Throwable e, Object... messages) {
		log(tag, Log.WARN, e, messages);
	}	
}
