/*
 * Tests the owner's screens against the replacement server. Cars are created through the local car
 * helper, which calls Jobs.car. Screens are opened by tapping through ActMain, ActOwnerCarsList
 * and the detail screens, with Jobs.next starting each one. Results are checked both on screen and
 * by reading the member's cars back from the server through cars(). Every test logs in a member of
 * its own, directly or through detailOfNewCar, and cars() and car read the id and password from
 * LoginInfo, so they work only after that login. outage and BackendServer.faults make chosen paths
 * fail, to check the error toasts.
 */
package dranorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;

import amap.ActSetLocation;
import calender.AdapterSetRentableTime;
import cyralin.base2.ActMain;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import dranorio.util.ItemOwnerCar;
import util.CompareUtil;
import util.LoginInfo;
import util.StaticCommonInfo;

import java.io.File;
import java.io.FileOutputStream;

import server.BackendServer;

/** Owner jobs from FrgOwner and the screens the owner's list opens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class OwnerJobsTest {
	/**
	 * The same API base that Jobs.car posts to; used here to read the server's state directly.
	 */
	private static final String API = "https://www.carrental.example/app.php/";

	/** The member's cars with their state; a tap opens ActCarDetail or, once approved, ActCarDetail31. */
	@Test
	public void ownerCarsOpenTheirDetail() throws Exception {
		Jobs.login("13900110001", "pw");
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_owner_carslist).performClick();
		ActOwnerCarsList none = Jobs.next(main, ActOwnerCarsList.class);
		// Before any car exists, the list's empty view must become visible.
		Jobs.waitFor("no cars", () -> none.findViewById(R.id.owner_cars_linearnocar).getVisibility() == View.VISIBLE);
		// The first car is only registered, because without an address Jobs.car returns before the
		// photos and approval; the second is complete and approved. The list shows each car's
		// state text.
		car("11111", "0", false);
		car("22222", "0", true);
		// list builds a new ActOwnerCarsList, so it loads both cars from the server.
		ActOwnerCarsList list = list(2);
		String rows = Jobs.texts(list.findViewById(R.id.owner_cars_listview));
		assertTrue(rows, rows.contains("粤B11111") && rows.contains("资料不完整") && rows.contains("粤B22222")
				&& rows.contains("审核成功") && rows.contains("150/天"));
		// The unapproved car opens ActCarDetail, whose title is the brand of version 10102.
		assertEquals("大众", text(open(list, 0, ActCarDetail.class), R.id.add_newcar_toptitle));
		ActCarDetail31 detail = open(list, 1, ActCarDetail31.class);
		assertEquals("粤B22222 自动档", text(detail, R.id.cardetail31_number) + " " + text(detail, R.id.cardetail31_auto));
	}

	/** A car added through the brand, type and version lookups, then modified from its detail. */
	@Test
	public void addCarThenModifyIt() throws Exception {
		Jobs.login("13900110002", "pw");
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		// The form's seat choices come from StaticCommonInfo, so the test waits for the seat list
		// before opening it.
		Jobs.waitFor("the seat list", () -> StaticCommonInfo.getInstance().getSeatCountValue("3") != null);
		main.findViewById(R.id.frg_owner_addcar).performClick();
		// form returns only once the commit button has a listener, which is the sign that the
		// form's lists have loaded.
		ActAddOrModifyCar add = form(main);
		Jobs.choose(add, R.id.add_newcar_brandlevel1, "大众");
		Jobs.waitFor("the types", () -> add.findViewById(R.id.add_newcar_linear_type).getVisibility() == View.VISIBLE);
		Jobs.choose(add, R.id.add_newcar_brandlevel2, "朗逸");
		Jobs.waitFor("the versions", () -> add.findViewById(R.id.add_newcar_linear_version).getVisibility() == View.VISIBLE);
		// Choosing a different brand after a type has been picked resets the lower levels: the
		// version row hides and the type label goes back to unselected.
		Jobs.choose(add, R.id.add_newcar_brandlevel1, "丰田");
		assertEquals(View.GONE, add.findViewById(R.id.add_newcar_linear_version).getVisibility());
		assertEquals("未选择 >", text(add, R.id.add_newcar_brandlevel2).trim());
		// The plate is typed in lower case; the stored record below holds it in upper case.
		fill(add, "ab12c", "丰田", "卡罗拉", "自动GL");
		add.findViewById(R.id.add_newcar_has_radar).performClick();
		add.findViewById(R.id.add_newcar_commit).performClick();
		Jobs.waitFor("the car added", add::isFinishing);
		assertEquals("车辆基本信息添加成功", ShadowToast.getTextOfLatestToast());
		// The province and letter are never chosen in this test, so the first two values come from
		// the form's initial selection.
		assertEquals("京 A AB12C 丰田 卡罗拉 自动GL 1 2 3 1 2014 160", car(0, "licence_pro", "licence_code",
				"licence_number", "brand", "type", "ver", "gearbox", "capacity", "load", "extra_config", "reg_time", "price_sys"));

		// A new list instance is needed so that the added car is loaded from the server.
		ActCarDetail detail = open(list(1), 0, ActCarDetail.class);
		detail.findViewById(R.id.owner_setdetail_detail).performClick();
		ActAddOrModifyCar modify = form(detail);
		assertEquals("修改爱车基本信息", title(modify));
		// The seat count chosen when adding shows again in the modify form.
		assertEquals("5座", text(modify, R.id.add_newcar_seat_count).trim());
		Jobs.choose(modify, R.id.add_newcar_register_time, "2015");
		modify.findViewById(R.id.add_newcar_commit).performClick();
		Jobs.waitFor("the car changed", modify::isFinishing);
		// Only the registration year was changed; the other fields must keep the values they had
		// when added.
		assertEquals("2015 丰田 自动GL 3 1", car(0, "reg_time", "brand", "ver", "load", "extra_config"));
	}

	/** Plate rules: CompareUtil's number part, a wrong one refused on the form, a plate already registered refused by the server. */
	@Test
	public void plateRules() throws Exception {
		// Per these assertions, the number part accepts 5 or 6 letters and digits, and rejects 4
		// or 7 characters, a space, or a leading province character.
		assertTrue(CompareUtil.isCarNumberRight("AB123") && CompareUtil.isCarNumberRight("D12345"));
		assertFalse(CompareUtil.isCarNumberRight("AB12") || CompareUtil.isCarNumberRight("AB1234X")
				|| CompareUtil.isCarNumberRight("AB 12") || CompareUtil.isCarNumberRight("京AB123"));
		Jobs.login("13900110003", "pw");
		car("77777", "0", false);
		ActOwnerCarsList list = list(1);
		list.findViewById(R.id.check_cars_add_car).performClick();
		ActAddOrModifyCar add = form(list);
		// Four digits break the number rule, so the form refuses with a toast before any request
		// is made.
		fill(add, "7777", "宝马", "5系", "豪华设计套装");
		add.findViewById(R.id.add_newcar_commit).performClick();
		assertEquals("请输入正确的车牌号", ShadowToast.getTextOfLatestToast());
		// Province, letter and number now match the car registered above exactly, so it is the
		// server that refuses.
		Jobs.choose(add, R.id.add_newcar_province, "粤");
		Jobs.choose(add, R.id.add_newcar_letter, "B");
		((EditText) add.findViewById(R.id.add_newcar_number_edit)).setText("77777");
		add.findViewById(R.id.add_newcar_commit).performClick();
		Jobs.waitFor("the refusal", () -> "该车牌已经注册，不能重复注册".equals(ShadowToast.getTextOfLatestToast()));
		// The refused plate must leave the member with only the one car.
		assertEquals(1, cars().length());
	}

	/** The day price within half and one and a half of the system price is stored. */
	@Test
	public void rentPrice() throws Exception {
		ActCarDetail detail = detailOfNewCar("13900110004", "44444", R.id.owner_setdetail_price);
		ActSetRentPrice price = Jobs.next(detail, ActSetRentPrice.class);
		// The system price for this car's version is 150 a day.
		assertEquals("150元/天", text(price, R.id.set_rentprice_sysprice));
		EditText edit = price.findViewById(R.id.set_rentprice_setprice);
		// 226 is above 150 × 1.5 = 225, so it is refused; 200 falls within 75 to 225.
		edit.setText("226");
		price.findViewById(R.id.set_rentprice_submit).performClick();
		assertEquals("请输入合理的价格，否则无法提交", ShadowToast.getTextOfLatestToast());
		edit.setText("200");
		// Derived prices for 200 a day: 200 / 8 = 25 an hour, and 200 × 30 × 0.7 = 4200 a month.
		assertEquals("时租价格：25元/小时 = 日租价格/8", text(price, R.id.set_rentprice_hour));
		assertEquals("月租价格：4200元/月 = 日租价格×30×0.7", text(price, R.id.set_rentprice_month));
		price.findViewById(R.id.set_rentprice_submit).performClick();
		Jobs.waitFor("the price stored", price::isFinishing);
		assertEquals("设置出租价格成功", ShadowToast.getTextOfLatestToast());
		// car reads the first car of the server's list.
		assertEquals("200", car(0, "price_day"));
	}

	/** The first cell after the month doesn't toggle; a row given another month's view shows its own month. */
	@Test
	@Config(qualifiers = "h1600dp")
	public void unrentableDaysStayInTheirMonth() throws Exception {
		Jobs.login("13900250001", "pw");
		car("25001", "0", true);
		ActCarDetail31 detail = open(list(1), 0, ActCarDetail31.class);
		detail.findViewById(R.id.cardetail31_rentabletime).performClick();
		ActSetRentableTime days = Jobs.next(detail, ActSetRentableTime.class);
		GridView now = month(days, 0);
		// getEndPosition is the grid position of the first cell after the month, the cell the
		// test's description says must not toggle.
		int end = ((AdapterSetRentableTime) now.getAdapter()).getEndPosition();
		now.performItemClick(now.getChildAt(end), end, end);
		// A marked day carries a ColorDrawable background, so this cell must not have one after
		// the click.
		assertFalse(now.getChildAt(end).getBackground() instanceof ColorDrawable);
		AdapterSetRentableTime next = (AdapterSetRentableTime) month(days, 1).getAdapter();
		ListView rows = days.findViewById(R.id.listview_outer_rentabletime);
		// Row 1 is asked for with row 0's view passed in for reuse, so its month header must be
		// rebound to row 1's own month.
		View first = rows.getChildAt(0), row = rows.getAdapter().getView(1, first, rows);
		assertEquals(next.getShowYear() + "年" + next.getShowMonth() + "月\t", ((TextView) row.findViewById(R.id.tv_current_month_rentable)).getText().toString());
		// Asking row 0 for the same view must hand back that very object, rebound to row 0's
		// month.
		assertTrue(first == rows.getAdapter().getView(0, first, rows));
	}

	/** A day picked on next month's calendar is stored and comes back highlighted; past days don't toggle. */
	@Test
	@Config(qualifiers = "h1600dp")
	public void unrentableDays() throws Exception {
		Jobs.login("13900110005", "pw");
		String id = car("55555", "0", true);
		ActCarDetail31 detail = open(list(1), 0, ActCarDetail31.class);
		detail.findViewById(R.id.cardetail31_rentabletime).performClick();
		ActSetRentableTime days = Jobs.next(detail, ActSetRentableTime.class);
		GridView now = month(days, 0), next = month(days, 1);
		// Day one of the current month is clicked; the stored result below holds only next month's
		// day, so this click must leave nothing stored.
		int first = ((AdapterSetRentableTime) now.getAdapter()).getStartPositon();
		now.performItemClick(now.getChildAt(first), first, first);
		AdapterSetRentableTime nextMonth = (AdapterSetRentableTime) next.getAdapter();
		// Adding 9 to the month's first position gives the tenth day.
		int tenth = nextMonth.getStartPositon() + 9;
		next.performItemClick(next.getChildAt(tenth), tenth, tenth);
		days.findViewById(R.id.btn_save_rentabletime).performClick();
		Jobs.waitFor("the days stored", days::isFinishing);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		// The date string is built from the adapter's shown year and month, with day 10.
		String day = nextMonth.getShowYear() + "-" + nextMonth.getShowMonth() + "-10";
		// The server is read directly to check exactly what it stored.
		assertEquals("[\"" + day + "\"]", Jobs.post(API + "Car/doGetRentedDays", "car_id", id));

		detail.findViewById(R.id.cardetail31_rentabletime).performClick();
		next = month(Jobs.next(detail, ActSetRentableTime.class), 1);
		// The stored day comes back on the reopened calendar with this highlight colour.
		assertEquals(Color.rgb(255, 0, 51), ((ColorDrawable) next.getChildAt(tenth).getBackground()).getColor());
	}

	/** The place picked in ActSetLocation and the texts are stored and shown again; the map's tap leaves no car behind for "add car". */
	@Test
	public void placeAndDescription() throws Exception {
		Jobs.login("13900110006", "pw");
		car("66666", "0", false);
		ActOwnerCarsList list = list(1);
		ActCarDetail detail = open(list, 0, ActCarDetail.class);
		detail.findViewById(R.id.owner_setdetail_describe).performClick();
		ActSetLocAndDescribe loc = Jobs.next(detail, ActSetLocAndDescribe.class);
		loc.findViewById(R.id.setloc_location).performClick();
		// peek leaves the request in the queue, so Jobs.next can still consume it while the intent
		// is kept here for the reply; reading in the other order would lose it.
		Intent asked = Shadows.shadowOf(loc).peekNextStartedActivityForResult().intent;
		ShadowGeocoder.setIsPresent(false); // a device without a geocoder: the typed place is not looked up
		ActSetLocation map = Jobs.next(loc, ActSetLocation.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.54);
		fix.setLongitude(113.95);
		// A simulated GPS fix; with no geocoder, the map's place field shows the bare coordinates.
		Shadows.shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TextView typed = map.findViewById(R.id.amap_selected_location);
		Jobs.waitFor("the place under the map's centre", () -> typed.getText().toString().equals("22.54,113.95"));
		// The typed name replaces the coordinates, and the stored address below joins the
		// coordinates with this name in parentheses.
		typed.setText("市民中心");
		map.findViewById(R.id.amap_submit).performClick();
		Jobs.waitFor("the place returned", map::isFinishing);
		// The map's result is not passed back on its own here, so the test hands it to the
		// location screen.
		Shadows.shadowOf(loc).receiveResult(asked, Activity.RESULT_OK, Shadows.shadowOf(map).getResultIntent());
		((EditText) loc.findViewById(R.id.setloc_describe)).setText("白色，车况好");
		((EditText) loc.findViewById(R.id.setloc_howto)).setText("地下车库B2");
		loc.findViewById(R.id.setloc_submit).performClick();
		Jobs.waitFor("the place stored", loc::isFinishing);
		assertEquals("设置已成功提交到系统", ShadowToast.getTextOfLatestToast());
		assertEquals("22.54,113.95(市民中心) 22.54 113.95 白色，车况好 地下车库B2",
				car(0, "formattedAddress", "lat", "lng", "description", "get_explain"));
		// After the map has been used, "add car" must still open a form titled for adding, so no
		// car is carried over into it.
		list.findViewById(R.id.check_cars_add_car).performClick();
		assertEquals("添加爱车", title(form(list)));
		ActCarDetail again = open(list(1), 0, ActCarDetail.class);
		again.findViewById(R.id.owner_setdetail_describe).performClick();
		// A new detail screen shows the stored address again.
		assertEquals("交车地点:22.54,113.95(市民中心)", text(Jobs.next(again, ActSetLocAndDescribe.class), R.id.setloc_address));
	}

	/** Each of the five photos uploads and shows again when the screen is reopened. */
	@Test
	public void carPhotos() throws Exception {
		ActCarDetail detail = detailOfNewCar("13900110007", "12121", R.id.owner_setdetail_carimg);
		ActSubCarImages photos = Jobs.next(detail, ActSubCarImages.class);
		int[] buttons = { R.id.submit_carimg_frontleft, R.id.submit_carimg_backright, R.id.submit_carimg_direction,
				R.id.submit_carimg_backinner, R.id.submit_carimg_side };
		for (int button : buttons) {
			photos.findViewById(button).performClick();
			// 1600x1200 pictures; the reopened screen is expected to show them 800 wide, half
			// their width.
			Jobs.album(photos, 1600, 1200);
		}
		// The first item of the list screen's static car list, which the uploads update with their
		// returned URLs.
		ItemOwnerCar item = ActOwnerCarsList.mAllCarsItemList.get(0);
		Jobs.waitFor("five uploads", () -> item.getSide_pic_app().startsWith("http://") && item.getBack_pic_app().startsWith("http://")
				&& item.getFront_pic_app().startsWith("http://") && item.getLba_pic_app().startsWith("http://")
				&& item.getCover_list().startsWith("http://"));
		JSONObject car = cars().getJSONObject(0);
		// The server keeps each photo's app_pic path under /upload/.
		for (String key : new String[] { "cover", "lba_pic", "front_pic", "back_pic", "side_pic" })
			assertTrue(key, car.getJSONObject(key).getString("app_pic").startsWith("/upload/"));

		detail.findViewById(R.id.owner_setdetail_carimg).performClick();
		ActSubCarImages again = Jobs.next(detail, ActSubCarImages.class);
		int[] views = { R.id.submit_carimg_imgfrontleft, R.id.submit_carimg_imgbackright, R.id.submit_carimg_imgdirection,
				R.id.submit_carimg_imgbackinner, R.id.submit_carimg_imgside };
		for (int view : views)
			Jobs.waitFor("a photo shown again", () -> width(again, view) == 800);
	}

	/** The four documents upload and show again, each in its own slot, when the screen is reopened. */
	@Test
	public void carDocuments() throws Exception {
		ActCarDetail detail = detailOfNewCar("13900110009", "14141", R.id.owner_setdetail_auth);
		ActAuthForCar auth = Jobs.next(detail, ActAuthForCar.class);
		int[] buttons = { R.id.auth_forcar_identity_front, R.id.auth_forcar_identity_back, R.id.auth_forcar_insure,
				R.id.auth_forcar_license };
		for (int i = 0; i < 4; i++) {
			auth.findViewById(buttons[i]).performClick();
			// The widths 400, 480, 560 and 640 differ, so each reopened slot can be matched to its
			// own document.
			Jobs.album(auth, 400 + 80 * i, 200);
		}
		Jobs.waitFor("four uploads", () -> {
			JSONObject car = cars().getJSONObject(0);
			return car.has("idcard_pic") && car.has("idcard_bpic") && car.has("insure_pic") && car.has("licence_pic");
		});
		// Waits until the cached item's licence path no longer ends with that suffix, so the
		// reopened screen reads the uploaded path.
		Jobs.waitFor("the paths kept", () -> !ActOwnerCarsList.mAllCarsItemList.get(0).getLicence_pic().endsWith("example"));
		// The first screen is finished so the reopened screen is a new instance.
		auth.finish();
		detail.findViewById(R.id.owner_setdetail_auth).performClick();
		ActAuthForCar again = Jobs.next(detail, ActAuthForCar.class);
		int[] views = { R.id.auth_forcar_identity_imgfront, R.id.auth_forcar_identity_imgback, R.id.auth_forcar_imginsure,
				R.id.auth_forcar_imglicense };
		for (int i = 0; i < 4; i++) {
			// Each document is expected back at a quarter of its width: 100, 120, 140 and 160.
			int view = views[i], w = (400 + 80 * i) / 4;
			Jobs.waitFor("document " + i + " shown again", () -> width(again, view) == w);
		}
	}

	/** The car's position from the server, as a marker and an address. */
	@Test
	public void livePosition() throws Exception {
		Jobs.login("13900110010", "pw");
		// Extra config "1" gives the car GPS, so the server has a position to report.
		car("15151", "1", true);
		ActCarDetail31 detail = open(list(1), 0, ActCarDetail31.class);
		detail.findViewById(R.id.cardetail31_checklocation).performClick();
		ActOwnerCheckLoc map = Jobs.next(detail, ActOwnerCheckLoc.class);
		// The address text is the coordinates followed by a suffix, since no place name is stored
		// for the position.
		Jobs.waitFor("the address", () -> text(map, R.id.owner_check_location).equals("22.54,113.95附近"));
		assertTrue(Jobs.texts(map.findViewById(R.id.owner_check_map)).contains("22.54,113.95"));
	}

	/** Open and close reach the server, which keeps the door state; without GPS nothing is sent or left for "add car". */
	@Test
	public void doors() throws Exception {
		Jobs.login("13900110011", "pw");
		car("16161", "0", true);
		car("16162", "1", true);
		ActOwnerCarsList list = list(2);
		// Row 0 is the car without GPS, row 1 the one with it.
		ActCarDetail31 plain = open(list, 0, ActCarDetail31.class);
		plain.findViewById(R.id.cardetail31_openclose_door).performClick();
		// The car without GPS gets this alert instead of the door choices.
		assertEquals("您的爱车没有安装GPS，无法进行相关操作！",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the refused door action, "add car" must still open a form titled for adding.
		list.findViewById(R.id.check_cars_add_car).performClick();
		assertEquals("添加爱车", title(form(list)));
		ActCarDetail31 gps = open(list, 1, ActCarDetail31.class);
		// Opening must set the server's door field to "1", and closing must set it back to "0".
		door(gps, "开门", "1");
		door(gps, "关门", "0");
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
	}

	/** A photo taken while the screen is recreated behind the camera is still shown and uploaded. */
	@Test
	public void cameraPhotosAfterRecreation() throws Exception {
		ActCarDetail detail = detailOfNewCar("13900210021", "21021", R.id.owner_setdetail_carimg);
		ActSubCarImages photos = photoAfterRecreation(detail, ActSubCarImages.class, R.id.submit_carimg_frontleft, 1600, 1200);
		Jobs.waitFor("the cover uploaded", () -> cars().getJSONObject(0).has("cover")
				&& width(photos, R.id.submit_carimg_imgfrontleft) == 800);
		detail.findViewById(R.id.owner_setdetail_auth).performClick();
		ActAuthForCar auth = photoAfterRecreation(detail, ActAuthForCar.class, R.id.auth_forcar_license, 480, 200);
		// The 480-wide licence shows at 120, and the cached path must differ from the bare host.
		Jobs.waitFor("the licence uploaded", () -> cars().getJSONObject(0).has("licence_pic")
				&& width(auth, R.id.auth_forcar_imglicense) == 120
				&& !ActOwnerCarsList.mAllCarsItemList.get(0).getLicence_pic().equals("http://www.carshare.example"));
	}

	/** A photo or document upload that the server fails is told to the owner. */
	@Test
	public void failedUploadsAreTold() throws Exception {
		ActCarDetail detail = detailOfNewCar("13900210022", "21022", R.id.owner_setdetail_carimg);
		ActSubCarImages photos = Jobs.next(detail, ActSubCarImages.class);
		BackendServer.faults.put("/app.php/File/doCarFileUpload", "oops");
		photos.findViewById(R.id.submit_carimg_side).performClick();
		Jobs.album(photos, 1600, 1200);
		Jobs.waitFor("the photo's failure told", () -> "操作失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		// Toasts counted so far, so the second wait needs a new toast and not the earlier one with
		// the same text.
		int told = ShadowToast.shownToastCount();
		detail.findViewById(R.id.owner_setdetail_auth).performClick();
		ActAuthForCar auth = Jobs.next(detail, ActAuthForCar.class);
		BackendServer.faults.put("/app.php/File/doCarOwnerFileUpload", "oops");
		auth.findViewById(R.id.auth_forcar_insure).performClick();
		Jobs.album(auth, 400, 200);
		Jobs.waitFor("the document's failure told", () -> ShadowToast.shownToastCount() > told
				&& "操作失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A failed load of the owner's list is told; the list's image threads end with the screen, also when it is recreated. */
	@Test
	public void ownerListFailureAndImageThreads() throws Exception {
		Jobs.login("13900219101", "pw");
		// Dispatcher threads already running are counted first, so only those this screen starts
		// are expected to end.
		int before = volleyThreads();
		ActivityController<ActOwnerCarsList> list = Robolectric.buildActivity(ActOwnerCarsList.class);
		// setup runs while the list path is dropped, so the very first load fails.
		outage("/app.php/CarOwner/doGetOwnerCarList", list::setup, "the failure told",
				() -> "网络连接超时，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		// Recreating first starts a second instance; the threads of both must end once it is
		// destroyed.
		list.recreate().pause().stop().destroy();
		Jobs.waitFor("the image threads ended", () -> volleyThreads() == before);
	}

	/** A failed type lookup is told and can be tried again; the form closes, told, when its seats or the network are missing. */
	@Test
	public void formLookupFailures() throws Exception {
		Jobs.login("13900219102", "pw");
		ActAddOrModifyCar add = Robolectric.buildActivity(ActAddOrModifyCar.class).setup().get();
		Jobs.waitFor("the form's lists", () -> add.findViewById(R.id.add_newcar_commit).hasOnClickListeners());
		// Once outage returns the path answers again, so the same choice made next must now load
		// the types.
		outage("/app.php/NV/doGetCarTypeListByBrandId", () -> Jobs.choose(add, R.id.add_newcar_brandlevel1, "大众"), "the failure told",
				() -> "网络连接超时，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		Jobs.choose(add, R.id.add_newcar_brandlevel1, "大众");
		Jobs.waitFor("the types", () -> add.findViewById(R.id.add_newcar_linear_type).getVisibility() == View.VISIBLE);
		assertFalse(add.isFinishing());

		ActivityController<ActAddOrModifyCar> noSeats = Robolectric.buildActivity(ActAddOrModifyCar.class);
		// setup of the second form runs while the seat list is dropped; the form must close on its
		// own.
		outage("/app.php/NV/doGetSeatList", noSeats::setup, "the form closed", () -> noSeats.get().isFinishing());
		assertEquals("网络连接超时，请稍后重试", ShadowToast.getTextOfLatestToast());

		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the form refuses at setup; the network is restored right after,
		// so later requests are not affected.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		ActAddOrModifyCar offline = Robolectric.buildActivity(ActAddOrModifyCar.class).setup().get();
		Shadows.shadowOf(cm).setActiveNetworkInfo(online);
		assertEquals("网络连接已断开，请先连接网络！", ShadowToast.getTextOfLatestToast());
		assertTrue(offline.isFinishing());
	}

	/** Rented days that can't be loaded are told and the calendar closes; a save that fails is told and the calendar stays. */
	@Test
	public void unrentableDaysFailures() throws Exception {
		Jobs.login("13900219103", "pw");
		car("91031", "0", true);
		ActCarDetail31 detail = open(list(1), 0, ActCarDetail31.class);
		BackendServer.faults.put("/app.php/Car/doGetRentedDays", "oops");
		detail.findViewById(R.id.cardetail31_rentabletime).performClick();
		ActSetRentableTime failed = Jobs.next(detail, ActSetRentableTime.class);
		Jobs.waitFor("the calendar closed", failed::isFinishing);
		assertEquals("网络连接超时，请稍后重试", ShadowToast.getTextOfLatestToast());
		// Toasts counted so far, so the save's wait needs a new toast with the same text.
		int told = ShadowToast.shownToastCount();
		detail.findViewById(R.id.cardetail31_rentabletime).performClick();
		ActSetRentableTime days = Jobs.next(detail, ActSetRentableTime.class);
		// month waits until the calendar rows are shown, so the save is tapped on a loaded
		// calendar.
		month(days, 0);
		outage("/app.php/CarRegistration/doUpdateDisableDate", days.findViewById(R.id.btn_save_rentabletime)::performClick,
				"the save's failure told", () -> ShadowToast.shownToastCount() > told
						&& "网络连接超时，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		// After a failed save the calendar must stay open so the owner can try again.
		assertFalse(days.isFinishing());
	}

	/** Does act, then waits for cond, while each call of the path, the client's own retries included, closes with no answer. */
	private static void outage(String path, Runnable act, String what, java.util.concurrent.Callable<Boolean> cond)
			throws Exception {
		// Closing the resource removes the fault even when act or the wait throws.
		try (AutoCloseable off = Jobs.dropCalls(path)) {
			act.run();
			Jobs.waitFor(what, cond);
		}
	}

	/** The Volley network threads alive. */
	private static int volleyThreads() {
		// Counts all live Volley NetworkDispatcher threads in the JVM, whichever screen started
		// them.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof com.android.volley.NetworkDispatcher && t.isAlive())
				n++;
		return n;
	}

	// ---- helpers

	/** Starts the screen from started last, takes a w x h photo for the button, and hands it to the screen recreated meanwhile. */
	private static <T extends Activity> T photoAfterRecreation(Activity from, Class<T> type, int button, int w, int h)
			throws Exception {
		// Consumes the intent the from screen started last and builds the screen from it, so
		// extras such as the car are carried over.
		ActivityController<T> c = Robolectric.buildActivity(type, Shadows.shadowOf(from).getNextStartedActivity()).setup();
		c.get().findViewById(button).performClick();
		Jobs.pick("相机");
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(c.get()).getNextStartedActivityForResult();
		// The picture is written to the camera's output path, because no camera app runs; mkdirs
		// creates a directory that may not exist yet.
		File f = new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Recreating before the result arrives means the new instance must find the photo from
		// state kept across the recreation.
		c.recreate();
		Shadows.shadowOf(c.get()).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, null);
		return c.get();
	}

	private static void door(ActCarDetail31 detail, String op, String state) throws Exception {
		// The door button opens a list dialog; the confirmation alert follows the pick.
		detail.findViewById(R.id.cardetail31_openclose_door).performClick();
		Jobs.pick(op);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Index 1 is the GPS car, because the server lists the member's cars in the order they
		// were added.
		Jobs.waitFor("the door " + op, () -> car(1, "door").equals(state));
	}

	/** The named fields of the member's car at index, joined by spaces. */
	private static String car(int index, String... keys) throws Exception {
		JSONObject car = cars().getJSONObject(index);
		StringBuilder sb = new StringBuilder();
		for (String key : keys)
			sb.append(sb.length() == 0 ? "" : " ").append(car.getString(key));
		return sb.toString();
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static String title(ActAddOrModifyCar form) {
		return text(form, R.id.add_newcar_toptitle);
	}

	private static int width(Activity act, int id) {
		Drawable d = ((ImageView) act.findViewById(id)).getDrawable();
		// -1 stands for no bitmap, which matches no expected width.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/** The month grid in the given row of the rentable-days calendar, once shown. */
	private static GridView month(ActSetRentableTime act, int row) {
		ListView rows = act.findViewById(R.id.listview_outer_rentabletime);
		// The row must already be a child of the ListView, and on a short screen later months may
		// not be laid out, hence the tall configuration on the calendar tests.
		Jobs.waitFor("the calendar", () -> rows.getChildCount() > row);
		View v = rows.getChildAt(row);
		// Descends through each level's last child, so the grid must be the last child on every
		// level of the row.
		while (!(v instanceof GridView))
			v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
		return (GridView) v;
	}

	/** Fills the add/modify form: plate number, brand, type and version through their lookups, and the fixed lists. */
	private static void fill(ActAddOrModifyCar f, String number, String brand, String type, String version) {
		((EditText) f.findViewById(R.id.add_newcar_number_edit)).setText(number);
		Jobs.choose(f, R.id.add_newcar_brandlevel1, brand);
		// The type row appears only after the brand's types load, and the version row only after
		// the type's versions load, so each choice waits for the one before.
		Jobs.waitFor("the types", () -> f.findViewById(R.id.add_newcar_linear_type).getVisibility() == View.VISIBLE);
		Jobs.choose(f, R.id.add_newcar_brandlevel2, type);
		Jobs.waitFor("the versions", () -> f.findViewById(R.id.add_newcar_linear_version).getVisibility() == View.VISIBLE);
		Jobs.choose(f, R.id.add_newcar_brandlevel3, version);
		// The fixed lists are chosen by their shown text, so that text must match the list items
		// exactly.
		Jobs.choose(f, R.id.add_newcar_gearbox, "自动档");
		Jobs.choose(f, R.id.add_newcar_displace, "1.6L-2.0L或1.6T及以下");
		Jobs.choose(f, R.id.add_newcar_register_time, "2014");
		Jobs.choose(f, R.id.add_newcar_seat_count, "5座");
		Jobs.choose(f, R.id.add_newcar_mileage, "不限里程");
	}

	/** The add/modify form started by from, once its lists have loaded and its buttons work. */
	private static ActAddOrModifyCar form(Activity from) {
		ActAddOrModifyCar form = Jobs.next(from, ActAddOrModifyCar.class);
		// The commit button has a listener only once the form's lists have loaded.
		Jobs.waitFor("the form's lists", () -> form.findViewById(R.id.add_newcar_commit).hasOnClickListeners());
		return form;
	}

	/** ActOwnerCarsList as FrgOwner opens it, once its rows are in. */
	static ActOwnerCarsList list(int rows) {
		// A new instance each time, so the list loads from the server again.
		ActOwnerCarsList list = Robolectric.buildActivity(ActOwnerCarsList.class).setup().get();
		// Waits for exactly this many rows, so a row left over from another car would make it time
		// out.
		Jobs.waitFor("the cars", () -> ((ListView) list.findViewById(R.id.owner_cars_listview)).getCount() == rows);
		return list;
	}

	/** Taps a row of the owner's list and starts the screen it opens. */
	static <T extends Activity> T open(ActOwnerCarsList list, int row, Class<T> type) {
		((ListView) list.findViewById(R.id.owner_cars_listview)).performItemClick(null, row, row);
		// The tap is made with a null view and the row as its position; Jobs.next then checks that
		// the screen it starts is of the given type.
		return Jobs.next(list, type);
	}

	/** Logs the member in, gives him one car not yet approved, opens its detail and taps the button. */
	static ActCarDetail detailOfNewCar(String phone, String plate, int button) throws Exception {
		// Every member made this way has the password "pw".
		Jobs.login(phone, "pw");
		// Without approval the row opens ActCarDetail, which is the type this helper returns.
		car(plate, "0", false);
		ActCarDetail detail = open(list(1), 0, ActCarDetail.class);
		detail.findViewById(button).performClick();
		return detail;
	}

	/** The logged-in member's cars as the server keeps them. */
	static JSONArray cars() throws Exception {
		// Needs a prior login, because the id and password are read from LoginInfo.
		return new JSONArray(Jobs.post(API + "CarOwner/doGetOwnerCarList", "id", LoginInfo.getInstance().getId(), "epw",
				LoginInfo.getInstance().getPassword()));
	}

	/** A car of the logged-in member (大众 朗逸 自动舒适版), through Jobs.car; complete and approved if asked. */
	static String car(String plate, String extra, boolean approved) throws Exception {
		// Version 10102 with gearbox "1"; only approved cars get an address, and their coordinates
		// 22.54, 113.95 are the ones the position tests expect.
		return Jobs.car(LoginInfo.getInstance().getId(), plate, "10102", "1", extra, approved ? "广东省深圳市南山区科技园" : null,
				22.54, 113.95);
	}
}
