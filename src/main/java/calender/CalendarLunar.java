/*
 * getLunarDate moves a Gregorian date onto the platform ChineseCalendar and spells the lunar day
 * in Chinese numerals. On each call it refreshes leapMonth through updateLeapMonth, which scans a
 * lunar year only when the year changes. Both calendars are instance fields reused by every call,
 * so calls on one instance from several threads would interfere. animalsYear and cyclical are
 * plain arithmetic on the Gregorian year.
 */
package calender;

import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;

/**
 * 农历：公历日期对应的农历日（由平台的 ChineseCalendar 换算），以及公历年份的生肖和干支。
 */
public class CalendarLunar {
	private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
	private static final String[] DAY_TENS = {"初", "十", "廿"};
	private static final String[] NUMBERS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
	private static final String ANIMALS = "鼠牛虎兔龙蛇马羊猴鸡狗猪";
	private static final String GAN = "甲乙丙丁戊己庚辛壬癸";
	private static final String ZHI = "子丑寅卯辰巳午未申酉戌亥";

	/** 最近一次 getLunarDate 的日期所在农历年的闰月（1-12），该年没有闰月时为 0 */
	public int leapMonth = 0;
	/**
	 * The lunar extended year whose leap month leapMonth holds. MIN_VALUE matches no real year, so
	 * the first call always scans.
	 */
	private int mLeapMonthYear = Integer.MIN_VALUE;
	private final GregorianCalendar mSolar = new GregorianCalendar();
	private final ChineseCalendar mLunar = new ChineseCalendar();

	/**
	 * month 为 1-12，0 和 13 分别是上一年的 12 月和下一年的 1 月。返回农历日，如"初八"、"廿三"；
	 * 农历初一返回月份，如"正月"、"闰四月"，dayOnly 为 true 时仍返回"初一"。
	 */
	public String getLunarDate(int year, int month, int day, boolean dayOnly) {
		// clear() drops the time of day and any field left from the previous call. With lenient
		// arithmetic, month 0 becomes index -1 and month 13 becomes index 12, which roll into the
		// neighbouring years.
		mSolar.clear();
		mSolar.set(year, month - 1, day);
		mLunar.setTimeInMillis(mSolar.getTimeInMillis());
		updateLeapMonth();

		int t_day = mLunar.get(ChineseCalendar.DAY_OF_MONTH);
		if (t_day == 1 && !dayOnly) {
			String t_leap = mLunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "";
			return t_leap + MONTH_NAMES[mLunar.get(ChineseCalendar.MONTH)] + "月";
		}
		// Whole tens read "二十" and "三十". Day 10 falls through to 初 + 十, and day 23 gives
		// DAY_TENS[2] + NUMBERS[2], which is "廿三".
		if (t_day == 20 || t_day == 30) {
			return NUMBERS[t_day / 10 - 1] + "十";
		}
		return DAY_TENS[(t_day - 1) / 10] + NUMBERS[(t_day - 1) % 10];
	}

	/** 公历年份的生肖，如 2024 年为"龙" */
	public String animalsYear(int year) {
		// (year - 4) % 12 puts year 4 on the rat, so 2024 gives 2020 % 12 = 4, the fifth animal.
		// Java's % keeps the sign, so the year must be 4 or more.
		return String.valueOf(ANIMALS.charAt((year - 4) % 12));
	}

	/** 公历年份的干支，如 1984 年为"甲子" */
	public String cyclical(int year) {
		return "" + GAN.charAt((year - 4) % 10) + ZHI.charAt((year - 4) % 12);
	}

	// 从该农历年正月起逐月查找闰月，同一农历年只找一次
	private void updateLeapMonth() {
		int t_year = mLunar.get(ChineseCalendar.EXTENDED_YEAR);
		if (t_year == mLeapMonthYear) {
			return;
		}
		mLeapMonthYear = t_year;
		leapMonth = 0;
		ChineseCalendar t_month = (ChineseCalendar) mLunar.clone();
		t_month.set(ChineseCalendar.DAY_OF_MONTH, 1);
		t_month.set(ChineseCalendar.IS_LEAP_MONTH, 0);
		t_month.set(ChineseCalendar.MONTH, 0);
		// A leap month shares its MONTH value with the month before it, so MONTH + 1 is the
		// 1-based number of the month it repeats. The loop stops once adding months crosses into
		// the next lunar year.
		while (t_month.get(ChineseCalendar.EXTENDED_YEAR) == t_year) {
			if (t_month.get(ChineseCalendar.IS_LEAP_MONTH) == 1) {
				leapMonth = t_month.get(ChineseCalendar.MONTH) + 1;
				return;
			}
			t_month.add(ChineseCalendar.MONTH, 1);
		}
	}
}
