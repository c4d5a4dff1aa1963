/*
 * Checks CalendarUtil's leap years, month lengths, first weekday, half-hour rent times, duration
 * text and inclusive day lists, and the texts OrderStatusMap gives for status codes.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import order.OrderStatusMap;

/** The date and status rules that the rent-time, calendar and order screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

	@Test
	public void monthsAndLeapYears() {
		CalendarUtil cu = new CalendarUtil();
		// A year divisible by 400 is leap (2000), one divisible by 100 otherwise is not (1900),
		// and one divisible by 4 otherwise is (2028).
		assertTrue(cu.isLeapYear(2000));
		assertFalse(cu.isLeapYear(1900));
		assertTrue(cu.isLeapYear(2028));
		assertEquals(29, cu.getDaysOfMonth(true, 2));
		assertEquals(28, cu.getDaysOfMonth(false, 2));
		assertEquals(30, cu.getDaysOfMonth(false, 11));
		// 1 March 2026 is a Sunday
		assertEquals(0, cu.getWeekdayOfMonth(2026, 3));
	}

	@Test
	public void rentTimesAndDurations() {
		ArrayList<String> hours = CalendarUtil.getTimeStringArray();
		// Half-hour steps from 08:00 to 21:30 give (21.5 − 8) × 2 + 1 = 28 entries.
		assertEquals(28, hours.size());
		assertEquals("08:00", hours.get(0));
		assertEquals("21:30", hours.get(27));
		// Read as seconds, 90061 = 86400 + 3600 + 60 + 1, so the final second is left out of the
		// text.
		assertEquals("1天1小时1分", CalendarUtil.getDiffTimeString(0, 90061));
		ArrayList<String> days = CalendarUtil.getDayLevelStringArrayFromDate("2026-12-30", "2027-01-02");
		assertEquals("2026-12-31", days.get(1));
		assertEquals("2027-01-01", days.get(2));
		// Both ends are included across the year change: 30 and 31 December, then 1 and 2 January.
		assertEquals(4, days.size());
	}

	@Test
	public void orderStatusTexts() {
		OrderStatusMap map = new OrderStatusMap();
		assertEquals("车主已接受订单，等待取车", map.getStatusString(OrderStatusMap.STATUS_4));
		// Codes with no text, such as 11 and -1, give the empty string rather than null.
		assertEquals("", map.getStatusString(11));
		assertEquals("", map.getStatusString(-1));
	}
}
