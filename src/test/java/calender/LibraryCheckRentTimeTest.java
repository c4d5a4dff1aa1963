/*
 * Builds AdapterCheckRentTime calendars directly and checks the colours getView gives a listed
 * day, today and reused cells, as well as which day each cell position maps to. Listed days are
 * year-month-day text with no padding. Calendar months count from zero, so each month is passed
 * plus one.
 */
package calender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The renter-side calendar marks a listed day of the month it shows, even when it is the only one. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCheckRentTimeTest {

	@Test
	public void nextMonthMarksItsListedDays() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar now = Calendar.getInstance();
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		// For the month after now this is its year, a dash, its month counted from one, and a
		// dash; the day 10 is appended next.
		String month = next.get(Calendar.YEAR) + "-" + (next.get(Calendar.MONTH) + 1) + "-";
		ArrayList<String> days = new ArrayList<String>(Arrays.asList(month + "10"));
		// Built with today's date and these arguments, the adapter shows next month, as
		// getShowMonth confirms.
		AdapterCheckRentTime adapter = new AdapterCheckRentTime(act, act.getResources(), days, 1, 0,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		assertEquals(String.valueOf(next.get(Calendar.MONTH) + 1), adapter.getShowMonth());
		// Cells start at getStartPositon for day 1, so day 10 is nine cells on.
		int tenth = adapter.getStartPositon() + 9;
		// The text from getDateByClickItem starts with the day, before the first dot.
		assertEquals("10", adapter.getDateByClickItem(tenth).split("\\.")[0]);

		FrameLayout parent = new FrameLayout(act);
		View cell = adapter.getView(tenth, null, parent);
		// A listed day is red, rgb(255, 0, 51).
		assertEquals(Color.rgb(255, 0, 51), ((ColorDrawable) cell.getBackground()).getColor());
		assertFalse(adapter.getView(tenth + 2, null, parent).getBackground() instanceof ColorDrawable);
		// Passing the red cell back as convertView for an unlisted day must clear its colour.
		assertFalse("a recycled red cell", adapter.getView(tenth + 2, cell, parent).getBackground() instanceof ColorDrawable);

		ArrayList<AdapterCheckRentTime> months = new ArrayList<AdapterCheckRentTime>(Arrays.asList(adapter));
		// DecodeCalData wraps each adapter in an item that hands back the same instance.
		assertSame(adapter, DecodeCalData.getCalendarItemListCheckRentable(months).get(0).getAdapter());
	}

	@Test
	public void todayIsMarkedOnlyInItsMonth() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar now = Calendar.getInstance();
		AdapterCheckRentTime adapter = new AdapterCheckRentTime(act, act.getResources(), new ArrayList<String>(), 0, 0,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		// Today's cell is day 1's cell plus the day of the month minus one.
		int today = adapter.getStartPositon() + now.get(Calendar.DAY_OF_MONTH) - 1;
		FrameLayout parent = new FrameLayout(act);
		assertEquals(Color.rgb(51, 204, 153), ((ColorDrawable) adapter.getView(today, null, parent).getBackground()).getColor());
		now.set(Calendar.DAY_OF_MONTH, 1);
		now.add(Calendar.MONTH, 1);
		// The adapter is switched to next month in place. The same cell then holds another day and
		// is not green.
		adapter.getAllDaysOfOneMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
		assertFalse(adapter.getView(today, null, parent).getBackground() instanceof ColorDrawable);
	}
}
