/*
 * Holds one baby's id, names, due date and birth date, and turns the due date into display
 * strings. getDueDateString splits the days left until the due date into 28-day months, 7-day
 * weeks and remaining days. getWeekFromDueDate counts the days already passed in a 280-day term
 * and formats day, month and week counts. getWeekFromDueDate dereferences dueDate directly, so
 * setDueDate must be called before it is used.
 */
package com.calromex.moabebe.model;

import com.calromex.moabebe.util.DateUtil;
import com.calromex.moabebe.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Baby {
    public int week = 0;
    /**
     * These constants select which parts getDueDateString prints.
     */
    public static final int FIELD_MONTH = 0;
    public static final int FIELD_WEEK = 1;
    public static final int FIELD_DAY = 2;
    public static final int FIELD_ALL = 3;

    // 태아테이블
    private int id; // 태아 구분 번호
    private String name; // 아명/태명
    private String nicName; // 별명
    private Date dueDate; // 예정일
    private Date birthDate; // 출생일

    /**
     * 두 날짜를 비교하여 차이를 구함.
     * @param firstDate 비교날짜1
     * @param secondDate 비교날짜2
     * @return secondDate - firstDate의 차이(일)
     */
    public static long diffOfDate(String firstDate, String secondDate) throws ParseException {
        // Both strings must be in yyyyMMdd form, otherwise parse throws. The millisecond gap is
        // divided by one day, so a 10-day gap returns 10 and a later first date gives a negative
        // count.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date first = format.parse(firstDate);
        Date second = format.parse(secondDate);
        return (second.getTime() - first.getTime())/(24*60*60*1000);
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public String getDueDateString(int pattern) {
        // The clock time is cleared so that the day difference counts whole days only.
        Calendar today = DateUtil.getTimeClearCalendar(Calendar.getInstance());

        StringBuilder remain = new StringBuilder();
        int dayCount = DateUtil.getDiffOfDay(today.getTime(), dueDate);
        LogUtil.d("BabyModel", "Baby : dayCount : " + dayCount);

        // Example: 65 days left gives month 2, leaving 9 days, then week 1 and day 2; FIELD_ALL
        // then prints "2개월", a newline, and "1주 2일".
        int month = dayCount/28;
        LogUtil.d("BabyModel", "month : " + month);
        dayCount = dayCount%28;
        LogUtil.d("BabyModel", "month after dayCount : " + dayCount);

        int week = dayCount/7;
        LogUtil.d("BabyModel", "week : " + week);
        dayCount = dayCount%7;
        LogUtil.d("BabyModel", "week after dayCount : " + dayCount);

        // Any other pattern value leaves the builder empty and returns "".
        switch (pattern) {
            case FIELD_MONTH:
                remain.append(month).append("개월");
                break;
            case FIELD_WEEK:
                remain.append(week).append("주");
                break;
            case FIELD_DAY:
                remain.append(dayCount).append("일");
                break;
            case FIELD_ALL:
                remain.append(month).append("개월");
                remain.append("\n");
                remain.append(week).append("주");
                remain.append(" ");
                remain.append(dayCount).append("일");
                break;
        }

        return remain.toString();
    }
    public int getId() {
        return id;
    }

    public String getLeftDayString() {
        // Unlike getDueDateString, the current time is passed without clearing the clock fields.
        Date today = new Date(System.currentTimeMillis());
        return getWeekFromDueDate(today);
    }

    public String getName() {
        return name;
    }

    public String getNicName() {
        return nicName;
    }
    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }
    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setNicName(String nicName) {
        this.nicName = nicName;
    }
    public String getWeekFromDueDate(Date date) {
    	// Example: a due date 70 days after the given date gives 210 pregnancy days, then month 7,
    	// week 30 and day 0, formatted as "210일째 | 7개월(30주 0일)".
    	int dueDateDiff = (int) ((dueDate.getTime() - date.getTime())/(24 * 60 * 60 * 1000));
    	int pregnancyDays = 280-dueDateDiff;
    	
    	int month = pregnancyDays / 28;
		if (month % 1 != 0) {
			month++;
		}
    	int week = pregnancyDays/7;
    	// The day count is the remainder left after whole weeks.
    	int day = pregnancyDays - (week*7);
    	return String.format("%d일째 | %d개월(%d주 %d일)", pregnancyDays, month, week, day);
    }
}
