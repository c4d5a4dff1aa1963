/*
 * Checks the project's own helpers, one test each: CalendarLunar's day, month, zodiac and cycle
 * names, CompareUtil's checks, NetWorkInfo without Wi-Fi, BelteViaUtil's order numbers and
 * RangeBar's tick chosen by touch. The lunar test reads CalendarLunar.leapMonth after its calls,
 * so it relies on getLunarDate setting that field.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import beltevia.BelteViaUtil;
import calender.CalendarLunar;
import rangebar.RangeBar;

/** The rules of the project's own classes that jobs rest on: checks, order numbers, lunar dates, the rating bar. */
@RunWith(RobolectricTestRunner.class)
public class OwnRulesTest {

	@Test
	public void lunarDatesAndLeapMonths() {
		CalendarLunar l = new CalendarLunar();
		// With false, a lunar month's first day gives the month name and other days the day name;
		// with true the day name is given.
		assertEquals("正月", l.getLunarDate(2024, 2, 10, false));
		assertEquals("初一", l.getLunarDate(2024, 2, 10, true));
		assertEquals(0, l.leapMonth);
		assertEquals("初二", l.getLunarDate(2024, 2, 11, false));
		assertEquals("三十", l.getLunarDate(2024, 2, 9, false));
		// 22 March 2023 opens a leap second month, and leapMonth then reads 2, where after the
		// 2024 date it read 0.
		assertEquals("闰二月", l.getLunarDate(2023, 3, 22, false));
		assertEquals(2, l.leapMonth);
		// month 13 is January of the next year, month 0 December of the last
		assertEquals("廿九", l.getLunarDate(2024, 13, 28, false));
		assertEquals("腊月", l.getLunarDate(2024, 12, 31, false));
		assertEquals("二十", l.getLunarDate(2025, 0, 20, false));
		assertEquals("十五", l.getLunarDate(2025, 9, 6, false));
		assertEquals(6, l.leapMonth);
		assertEquals("龙", l.animalsYear(2024));
		// 1984 starts the sixty-year cycle; 2024 is 40 years on, and 40 mod 10 = 0 keeps the stem
		// 甲 while 40 mod 12 = 4 moves the branch four places to 辰.
		assertEquals("甲辰", l.cyclical(2024));
		assertEquals("甲子", l.cyclical(1984));
	}

	@Test
	public void compareChecks() {
		assertTrue(CompareUtil.isDate1BeforeDate2(CalendarUtil.getDateFromYearMonthDay(2026, 3, 1), CalendarUtil.getDateFromYearMonthDay(2026, 3, 2)));
		assertFalse(CompareUtil.isDate1BeforeDate2(CalendarUtil.getDateFromYearMonthDay(2026, 3, 2), CalendarUtil.getDateFromYearMonthDay(2026, 3, 1)));
		// A 19-digit and a 16-digit number pass; 4111111111111112 differs only in its last digit
		// yet fails, so more than length and prefix is checked, and 12 digits are refused.
		assertTrue(CompareUtil.isBankCardNumber("6222020200000000006"));
		assertTrue(CompareUtil.isBankCardNumber("4111111111111111"));
		assertFalse(CompareUtil.isBankCardNumber("4111111111111112"));
		assertFalse(CompareUtil.isBankCardNumber("411111111111"));
		assertTrue(CompareUtil.isPositiveNumeric("500"));
		assertFalse(CompareUtil.isPositiveNumeric("0"));
		assertFalse(CompareUtil.isPositiveNumeric("-5"));
		assertFalse(CompareUtil.isPositiveNumeric("1.5"));
		// 9999999999 is larger than Integer.MAX_VALUE (2147483647) and is refused, as are zero,
		// negatives and decimals.
		assertFalse(CompareUtil.isPositiveNumeric("9999999999"));
		assertTrue(CompareUtil.isPhoneNumber("13800138000"));
		// Eleven digits beginning 13 pass; a second digit of 2, or only ten digits, fail.
		assertFalse(CompareUtil.isPhoneNumber("12800138000"));
		assertFalse(CompareUtil.isPhoneNumber("1380013800"));
		assertTrue(CompareUtil.isCarNumberRight("A1234"));
		assertFalse(CompareUtil.isCarNumberRight("a1234"));
		assertFalse(CompareUtil.isCarNumberRight("A123"));
	}

	@Test
	public void noWifiIsNotConnected() {
		Context app = RuntimeEnvironment.getApplication();
		// getNetworkInfo for Wi-Fi then gives null, which isWifiConnected has to report as not
		// connected.
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertFalse(NetWorkInfo.getInstance().isWifiConnected(app));
	}

	@Test
	public void orderNumbersAreNewEachTime() {
		String a = BelteViaUtil.createOrderNumber("12"), b = BelteViaUtil.createOrderNumber("12");
		String m = BelteViaUtil.createOrderNumber_M("12");
		assertNotEquals(a, b);
		// Each number is its own assert message, so a failure shows it: R or M, then 17 digits,
		// then the suffix passed in.
		assertTrue(a, a.matches("R[0-9]{17}12"));
		assertTrue(m, m.matches("M[0-9]{17}12"));
	}

	@Test
	public void touchChoosesTheTick() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		RangeBar bar = new RangeBar(act, null);
		new FrameLayout(act).addView(bar);
		// Before any touch the right index is 4, the last of five ticks, as the step below splits
		// the track into 4.
		assertEquals(4, bar.getRightIndex());
		bar.measure(View.MeasureSpec.makeMeasureSpec(424, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
		// the ticks lie between the thumb's radius from each end, 100 px apart at density 1
		float pad = 12 * act.getResources().getDisplayMetrics().density, step = (424 - 2 * pad) / 4;
		// At density 1, pad is 12 and step is (424 − 24) / 4 = 100, so x = 152 lies 1.4 steps in
		// and tick 1 is nearest.
		touch(bar, MotionEvent.ACTION_DOWN, pad + 1.4f * step);
		touch(bar, MotionEvent.ACTION_UP, pad + 1.4f * step);
		assertEquals(1, bar.getRightIndex());
		touch(bar, MotionEvent.ACTION_DOWN, pad + 1.4f * step);
		// A move to 2.6 steps (x = 272) sets the right index to 3 already, before any release.
		touch(bar, MotionEvent.ACTION_MOVE, pad + 2.6f * step);
		assertEquals(3, bar.getRightIndex());
		// Releasing at x = 0, left of the first tick, gives index 0.
		touch(bar, MotionEvent.ACTION_UP, 0);
		assertEquals(0, bar.getRightIndex());
	}

	private static void touch(View v, int action, float x) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
	}
}
