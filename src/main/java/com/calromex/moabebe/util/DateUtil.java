package com.calromex.moabebe.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * DateUtil
 *
 */
public class DateUtil {
	/* ***********************************************************************************************************
	 * * Variables
	 * ***********************************************************************************************************
	 */
	/**
	 * Date 형식 : "yyyyMMddHHmmss"
	 */
	private static final String compactDateTimePattern = "yyyyMMddHHmmss";
	/**
	 * Date 형식 : "yyyy-MM-dd HH:mm:ss"
	 */
	private static final String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Date 형식 : "yyyy-MM-dd HH:mm"
	 */
	private static final String minutePattern = "yyyy-MM-dd HH:mm";
	/**
	 * Date 형식 : "yyyyMMdd"
	 */
	private static final String compactDatePattern = "yyyyMMdd";
	/**
	 * Date 형식 : "EEEE\nyyyy.MM.dd"
	 */
	private static final String weekdayDatePattern = "EEEE\nyyyy.MM.dd";
	/**
	 * Date 형식 : "yyyy-MM-dd"
	 */
	private static final String datePattern = "yyyy-MM-dd";
	/**
	 * SimpleDateFormat for "CompactDateTimePattern" : FORMAT_DATETIME_TYPE_1
	 */
	public static final SimpleDateFormat FORMAT_DATETIME_TYPE_1 = new SimpleDateFormat(compactDateTimePattern);
	/**
	 * SimpleDateFormat for "DateTimePattern"
	 */
	public static final SimpleDateFormat FORMAT_DATETIME_TYPE_2 = new SimpleDateFormat(dateTimePattern);
	/**
	 * SimpleDateFormat for "MinutePattern"
	 */
	public static final SimpleDateFormat FORMAT_DATETIME_TYPE_3 = new SimpleDateFormat(minutePattern);
	/**
	 * SimpleDateFormat for "CompactDatePattern" : FORMAT_DATE_TYPE_1
	 */
	public static final SimpleDateFormat FORMAT_DATE_TYPE_1 = new SimpleDateFormat(compactDatePattern);
	/**
	 * SimpleDateFormat for "WeekdayDatePattern"
	 */
	public static final SimpleDateFormat FORMAT_DATE_TYPE_2 = new SimpleDateFormat(weekdayDatePattern, Locale.ENGLISH);
	/**
	 * SimpleDateFormat for "DatePattern"
	 */
	public static final SimpleDateFormat FORMAT_DATE_TYPE_3 = new SimpleDateFormat(datePattern);

	/* ***********************************************************************************************************
	 * * Getters & Setters
	 * ***********************************************************************************************************
	 */
	/**
	 * String으로부터 Date로 변경
	 * String 포맷 : "yyyyMMdd"
	 *
	 * @param  strDate String
	 * @return Date      변환된 Date
	 */
	public static Date getDateFromString(String strDate) {
		// Returns null for text that does not fit "yyyyMMdd". The parser is lenient, so
		// out-of-range fields such as month 13 roll over instead of failing. Only a leading match
		// is needed, and trailing characters are ignored.
		Date date = null;
		try {
			date = FORMAT_DATE_TYPE_1.parse(strDate);

		} catch(ParseException e) {
			e.printStackTrace();
		}

		return date;
	}
	/**
	 * Date 시간을 "0"으로 초기화 후 Date 반환
	 *
	 * @param date Date
	 * @return 초기화된 Date
	 */
	public static Date getDateTimeClear(Date date) {
		// Uses the default time zone, so the result is local midnight. The given Date is left
		// unchanged.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}
	/**
	 * Date로부터 String으로 변경
	 * String 포맷 : SimpleDateFormat
	 *
	 * @param  format SimpleDateFormat
	 * @param  date   Date
	 * @return String 변환된 String
	 */
	public static String getDateToStringFromFormat(SimpleDateFormat format, Date date) {
		// The format may be one of the shared FORMAT_ constants above or the caller's own.
		return format.format(date);
	}
	/**
	 * Date 차이 반환
	 *
	 * @param bDate Date
	 * @param eDate Date
	 * @return Date 차이
	 */
	public static int getDiffOfDay(Date bDate, Date eDate) {
		// Elapsed milliseconds are divided by 86,400,000 and truncated toward zero: 36 hours gives
		// 1, and -36 hours gives -1. If eDate is before bDate, the count is negative. To count
		// calendar days, clear both times first.
		return (int) ((eDate.getTime() - bDate.getTime()) / (24 * 60 * 60 * 1000));
	}
	/**
	 * String으로부터 Date로 변경
	 * String 포맷 : SimpleDateFormat
	 *
	 * @param  format SimpleDateFormat
	 * @param  strDate String
	 * @return Date    Sting으로부터 변환된 Date. 만약 Exception 발생 시 null
	 */
	public static Date getStringToDateFromFormat(SimpleDateFormat format, String strDate) {
		// Works like getDateFromString but with a pattern chosen by the caller; returns null when
		// parsing fails.
		Date date = null;
		try {
			date = format.parse(strDate);
		} catch(ParseException e) {
			e.printStackTrace();
		}

		return date;
	}
	/**
	 * Calendar 시간을 "0"으로 초기화 후 Calendar 반환
	 *
	 * @param calendar Calendar
	 * @return 초기화된 Calendar
	 */
	public static Calendar getTimeClearCalendar(Calendar calendar) {
		// Works on a clone, so the caller's Calendar keeps its time.
		Calendar clearedCalendar = (Calendar) calendar.clone();
		clearedCalendar.set(Calendar.HOUR_OF_DAY, 0);
		clearedCalendar.set(Calendar.MINUTE, 0);
		clearedCalendar.set(Calendar.SECOND, 0);
		clearedCalendar.set(Calendar.MILLISECOND, 0);

		return clearedCalendar;
	}
}
