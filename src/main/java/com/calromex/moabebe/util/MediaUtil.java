/*
 * Formats media durations given in milliseconds as mm:ss, or as h:mm:ss once an hour is reached,
 * either read from a file's metadata or passed in directly.
 */
package com.calromex.moabebe.util;

import android.media.MediaMetadataRetriever;

public class MediaUtil {

	private static final String SHORT_DURATION_FORMAT = "%02d:%02d";
	private static final String LONG_DURATION_FORMAT = "%d:%02d:%02d";
	
	public static String getDurationFromFilePath(String filePath) {
		String strDuration;
		
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(filePath);
			// Metadata is in milliseconds and is truncated to whole seconds. 3,725,000 ms gives
			// 3725 s, which is hour 1, min 2, sec 5, shown as "1:02:05". A missing key makes
			// parseLong throw, which lands in the catch.
			long dur = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			dur /= 1000;
			
			long hour = dur / 3600;
			long min = (dur - (hour * 3600)) / 60;
			long sec = (dur - ((hour * 3600) + (min * 60)));
			
			strDuration = hour == 0 ? String.format(SHORT_DURATION_FORMAT, min, sec) : String.format(LONG_DURATION_FORMAT, hour, min, sec);
			
		} catch (Exception e) {
			// Any failure, including an unreadable path, yields "00:00".
			strDuration = String.format(SHORT_DURATION_FORMAT, 0, 0);
			LogUtil.e(MediaUtil.class.getName(), "getDurationFromFilePath(), occured Exception! fileSource : " + filePath);
			e.printStackTrace();
		}
		
		return strDuration;
	}
	
	public static String getDurationFromIntTime(int time) {
		long dur = time / 1000;
		
		long hour = dur / 3600;
		long min = (dur - (hour * 3600)) / 60;
		long sec = (dur - ((hour * 3600) + (min * 60)));
		
		String strDuration = hour == 0 ? String.format(SHORT_DURATION_FORMAT, min, sec) : String.format(LONG_DURATION_FORMAT, hour, min, sec);
		
		return strDuration;
	}
}
