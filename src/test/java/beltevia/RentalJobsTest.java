/*
 * Drives the rent-time picker and the rental page the way a renter does. rentalPage logs in and
 * opens the page from a car's detail screen, choose hands a picked start or end time back to it,
 * and the tests then press the confirm button against the test server. The confirm button works in
 * two steps: the first click fetches a price and turns its label to 立即付款, and the second places
 * and pays the order, so most tests click it twice. Unrentable days are set with disable either
 * before or after the page loads, which separates the page's own checks from the server's.
 */
package beltevia;

import static frg.findcars.FindingJobsTest.NANSHAN;
import static frg.findcars.FindingJobsTest.car;
import static frg.findcars.FindingJobsTest.dialogText;
import static frg.findcars.FindingJobsTest.disable;
import static frg.findcars.FindingJobsTest.press;
import static frg.findcars.FindingJobsTest.renter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import cardetail.ActCarDetailPage;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import frg.findcars.FindingJobsTest;
import renttime.ActSetRentTime;
import renttime.AdaGridView;
import renttime.SelectedDateEntity;
import server.BackendServer;
import server.Members;
import util.IntentHelper;

/** Rent time and the rental page, from the car detail's rent button, against the server. */
@RunWith(RobolectricTestRunner.class)
public class RentalJobsTest {

	@Test
	@Config(qualifiers = "h640dp") // a phone's height: the six weeks of the month fit on the screen
	public void rentTimeIsPickedOnTheCalendar() throws Exception {
		// The server is started before the car is listed or any day is closed on it.
		Jobs.server();
		String car = car("10101", "1", 120, NANSHAN, 22.54, 113.95);
		Calendar first = Calendar.getInstance();
		first.add(Calendar.MONTH, 1);
		first.set(Calendar.DAY_OF_MONTH, 1);
		// The first day of next month is made unrentable, so a tap on it later must leave the
		// selection as it was; disable takes the day unpadded as yyyy-M-d, unlike the padded
		// yyyy-MM-dd the rental page shows.
		disable(car, day(first, "yyyy-M-d"));
		ActRentalPage page = rentalPage(car, "13788100001", 0);
		page.findViewById(R.id.rental_set_start_time).performClick();
		ActSetRentTime picker = Jobs.next(page, ActSetRentTime.class);
		TextView chosen = picker.findViewById(R.id.set_rent_time_select_date);
		Calendar today = Calendar.getInstance();
		// Offset 0 taps today's cell, and the header then names today in the picker's own 年 月 日
		// format.
		int at = tapDay(picker, 0);
		assertEquals("today", "您选择的时间为 : " + day(today, "yyyy 年 M 月 d 日 "), chosen.getText().toString());
		// Yesterday's cell is in this month only when today is not the month's first cell, so on
		// the 1st this step is skipped. A refused tap leaves the header still ending with today's
		// day.
		if (at > adapter(picker).getStartPositon()) {
			tapDay(picker, -1);
			assertTrue("yesterday refused", chosen.getText().toString().endsWith(" " + today.get(Calendar.DAY_OF_MONTH) + " 日 "));
		}
		// In the next month, the start position is day 1, the day closed above, so the tap is
		// refused and the header keeps today's day.
		picker.findViewById(R.id.nextMonth).performClick();
		tap(picker, adapter(picker).getStartPositon());
		assertTrue("unrentable day refused", chosen.getText().toString().endsWith(" " + today.get(Calendar.DAY_OF_MONTH) + " 日 "));
		// Day 2 of next month is rentable, so it is picked with 21:30 and confirmed. The result
		// then reaches the page with no data intent.
		tap(picker, adapter(picker).getStartPositon() + 1);
		Jobs.choose(picker, R.id.set_rent_time_hour, "21:30");
		picker.findViewById(R.id.set_rent_time_confirm).performClick();
		shadowOf(page).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), null);
		// first moves from day 1 to day 2 to match the picked day, so the 1st of next month
		// becomes the 2nd, shown as yyyy-MM-dd 21:30.
		first.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(day(first, "yyyy-MM-dd") + " 21:30", ((Button) page.findViewById(R.id.rental_set_start_time)).getText());
	}

	/** With no unrentable days handed on, and on a phone turned sideways, where the calendar scrolls, today is picked. */
	@Test
	@Config(qualifiers = "land")
	public void rentTimeIsPickedSidewaysWithoutUnrentableDays() throws Exception {
		IntentHelper.getObjectForKey("intent_car_rentable_time_arrlist");
		// Puts the picker in start-time mode, the same type choose uses when it hands back a start
		// time.
		IntentHelper.addObjectForKey("select_time", "type_set_start_time");
		ActSetRentTime picker = Robolectric.buildActivity(ActSetRentTime.class).setup().get();
		final GridView grid = grid(picker);
		// getCurrentDayPosition gives today's cell. Sideways, that cell may start off screen, so
		// the grid scrolls to it and the test waits until the cell is laid out.
		final int today = adapter(picker).getCurrentDayPosition();
		grid.setSelection(today);
		Jobs.waitFor("today on screen", () -> grid.getChildAt(today - grid.getFirstVisiblePosition()) != null);
		// The grid's children are only its visible cells, so the adapter position is offset by the
		// first visible position.
		View cell = grid.getChildAt(today - grid.getFirstVisiblePosition());
		grid.performItemClick(cell, today, today);
		assertEquals("您选择的时间为 : " + day(Calendar.getInstance(), "yyyy 年 M 月 d 日 "),
				((TextView) picker.findViewById(R.id.set_rent_time_select_date)).getText().toString());
		// A second adapter is given the clicked cell as its convertView for its first-day cell.
		// The background must come back null, so a reused view does not keep its earlier colour.
		AdaGridView march = new AdaGridView(picker, picker.getResources(), 2025, 3, 1);
		assertEquals("a recycled cell loses its colour", null, march.getView(march.getStartPositon(), cell, grid).getBackground());
	}

	@Test
	public void rentalIsPlacedWithACouponAndPaidFromTheBalance() throws Exception {
		Jobs.server();
		String car = car("10101", "1", 120, NANSHAN, 22.54, 113.95);
		// A recharge of 3000 leaves 1000 usable once 2000 is held as the violation deposit, which
		// is the 1000 in the assertion below.
		ActRentalPage page = rentalPage(car, "13788100002", 3000);
		String renter = util.LoginInfo.getInstance().getId();
		choose(page, true, 1, "10:00");
		choose(page, false, 1, "14:00");
		final Button confirm = page.findViewById(R.id.rental_btn_confirm);
		final View coupon = page.findViewById(R.id.rental_btn_usecoupon);
		confirm.performClick();
		// The first click fetches the price, and the coupon button only appears with it, so the
		// test waits for both together.
		Jobs.waitFor("the price", () -> confirm.getText().equals("立即付款") && coupon.getVisibility() == View.VISIBLE);
		String texts = Jobs.texts(page.getWindow().getDecorView());
		// 10:00 to 14:00 the next day is 0天4小时0分. The page shows the two charges, 60.0 and 30.0,
		// and their sum, 90.0.
		assertTrue(texts, texts.contains("0天4小时0分") && texts.contains("60.0元") && texts.contains("30.0元") && texts.contains("90.0元"));
		// Choosing the 50 coupon lowers the amount due to 60 + 30 − 50 = 40.
		Jobs.choose(page, R.id.rental_btn_usecoupon, "新人租车券50元");
		confirm.performClick();
		// The second click asks for confirmation, and the positive button pays from the balance.
		press(AlertDialog.BUTTON_POSITIVE);
		Jobs.waitFor("the payment", () -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server's member record is checked rather than LoginInfo: 1000 − 40 = 960.00.
		assertEquals("1000 - (60 + 30 - 50)", "960.00", Members.get(renter).get("enable_deposid"));
		// Dismissing the success dialog opens the renter's order list.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("order.renter.ActRenterOrderList", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aShortBalanceOffersRechargeAndTheServerChecksItToo() throws Exception {
		Jobs.server();
		// A recharge of 0 leaves no violation deposit, so the page itself stops the order.
		ActRentalPage page = rentalPage(car("10101", "1", 120, NANSHAN, 22.54, 113.95), "13788100003", 0);
		choose(page, true, 1, "10:00");
		choose(page, false, 1, "14:00");
		final Button confirm = page.findViewById(R.id.rental_btn_confirm);
		confirm.performClick();
		Jobs.waitFor("the price", () -> confirm.getText().equals("立即付款"));
		confirm.performClick();
		// The dialog names the missing 2000 deposit. Its positive button opens ActBelteVia for a
		// result, which the rental page then reads.
		assertTrue(dialogText().contains("您的违章押金不足 2000 元"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ActBelteVia.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// LoginInfo out of date: the server still refuses
		util.LoginInfo.getInstance().setEnable_deposid("1000");
		// With 1000 usable and 2000 held set only on the device, the page's check passes and the
		// order goes to the server. The server's member record still holds nothing, so it refuses
		// with a toast.
		util.LoginInfo.getInstance().setUnenable_deposid("2000");
		confirm.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		Jobs.waitFor("the refusal", () -> "押金不足，请先到平台上充值".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anAnswerThatIsNoOrderIsNotPayable() throws Exception {
		Jobs.server();
		ActRentalPage page = rentalPage(car("10101", "1", 120, NANSHAN, 22.54, 113.95), "13788100007", 3000);
		choose(page, true, 1, "10:00");
		choose(page, false, 1, "14:00");
		final Button confirm = page.findViewById(R.id.rental_btn_confirm);
		// The answer to doPlaceOrder becomes the text oops, which is not an order, so the page
		// must show the busy toast and keep the 查询租价 label.
		BackendServer.faults.put("/app.php/Order/doPlaceOrder", "oops");
		confirm.performClick();
		Jobs.waitFor("the refusal", () -> "对不起，服务器正忙，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("查询租价", confirm.getText().toString());
		// The retry reaches the price, which shows the failed answer left the page usable. This
		// relies on the retry not meeting the same fault.
		confirm.performClick();
		Jobs.waitFor("the price", () -> confirm.getText().equals("立即付款"));
	}

	@Test
	public void rentTimesAreCheckedAgainstTheUnrentableDays() throws Exception {
		Jobs.server();
		String car = car("10101", "1", 120, NANSHAN, 22.54, 113.95);
		Calendar d = Calendar.getInstance();
		d.add(Calendar.DAY_OF_MONTH, 3);
		// Day three from today is closed before the page loads, so the page knows about it.
		disable(car, day(d, "yyyy-M-d"));
		ActRentalPage page = rentalPage(car, "13788100004", 3000);
		Button confirm = page.findViewById(R.id.rental_btn_confirm);
		choose(page, true, 1, "14:00");
		choose(page, false, 1, "10:00");
		// An end of 10:00 before a start of 14:00 on the same day is refused on the page at once,
		// with no server round trip, which is why no wait comes before the assertion.
		confirm.performClick();
		assertEquals("还车时间不能早于取车时间", ShadowToast.getTextOfLatestToast());
		choose(page, true, 2, "10:00");
		choose(page, false, 4, "10:00");
		// Day 2 to day 4 spans the closed day 3.
		confirm.performClick();
		assertEquals("取车时间和还车时间之间不能包括不可租时间", ShadowToast.getTextOfLatestToast());
		// the owner closes a day after the page has loaded: the server refuses it
		d.add(Calendar.DAY_OF_MONTH, -2);
		// d moves back two days to day 1, which is closed after the page has loaded. Day 1 to day
		// 2 passes the page's checks, so only the server can refuse it.
		disable(car, day(d, "yyyy-M-d"));
		choose(page, true, 1, "10:00");
		choose(page, false, 2, "10:00");
		confirm.performClick();
		Jobs.waitFor("the refusal", () -> "该时间段已被租掉".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The rental page, opened from the car detail's rent button by a checked renter with the given recharge. */
	static ActRentalPage rentalPage(String car, String phone, int recharge) throws Exception {
		renter(Jobs.login(phone, "pw"), recharge);
		ActCarDetailPage detail = FindingJobsTest.detail(car);
		detail.findViewById(R.id.btn_rent_the_car).performClick();
		return Jobs.next(detail, ActRentalPage.class);
	}

	/** The start or end time, days from today, as ActSetRentTime returns it. */
	static void choose(ActRentalPage page, boolean start, int days, String hour) {
		page.findViewById(start ? R.id.rental_set_start_time : R.id.rental_set_end_time).performClick();
		// The page's pending request is kept so the result can be delivered against it.
		Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
		IntentHelper.getObjectForKey("intent_car_rentable_time_arrlist");
		// The picked time goes through IntentHelper under select_time, not in the result intent,
		// which is why receiveResult gets null data.
		SelectedDateEntity chosen = new SelectedDateEntity();
		chosen.setEntityType(start ? "type_set_start_time" : "type_set_end_time");
		Calendar day = Calendar.getInstance();
		// days counts from today, so 1 is tomorrow. The date is padded yyyy-MM-dd and the hour is
		// text such as 10:00.
		day.add(Calendar.DAY_OF_MONTH, days);
		chosen.setSelectedDate(day(day, "yyyy-MM-dd"));
		chosen.setSelectedHour(hour);
		IntentHelper.addObjectForKey("select_time", chosen);
		shadowOf(page).receiveResult(request, Activity.RESULT_OK, null);
	}

	private static String day(Calendar c, String format) {
		// A new SimpleDateFormat in the default locale is made for each call.
		return new SimpleDateFormat(format).format(c.getTime());
	}

	private static AdaGridView adapter(ActSetRentTime picker) {
		// The grid's adapter holds the month, giving the cell positions of day 1 and of today.
		return (AdaGridView) grid(picker).getAdapter();
	}

	/** The month's grid, the flipper's only child; shown again, as Robolectric's ViewAnimator shadow hides it (it does not wrap the shown index as the platform does). */
	private static GridView grid(ActSetRentTime picker) {
		ViewFlipper flipper = picker.findViewById(R.id.flipper);
		flipper.setDisplayedChild(0);
		return (GridView) flipper.getChildAt(0);
	}

	/** Taps the day that many days from today in the shown month; returns its cell. */
	private static int tapDay(ActSetRentTime picker, int days) {
		// Today's cell plus the offset, so -1 gives yesterday. The result can land in the leading
		// cells of the month before, which is why the caller checks it against the start position.
		int at = adapter(picker).getCurrentDayPosition() + days;
		tap(picker, at);
		return at;
	}

	private static void tap(ActSetRentTime picker, final int cell) {
		final GridView grid = grid(picker);
		// The month grid has six rows of seven, 42 cells. Clicks wait until all of them are laid
		// out, so getChildAt(cell) finds a view.
		Jobs.waitFor("the calendar", () -> grid.getChildCount() == 42);
		// Position and id are both the cell index.
		grid.performItemClick(grid.getChildAt(cell), cell, cell);
	}
}
