/*
 * Runs the image slider, the page transformers, the cubic interpolator, RangeBar's measure modes
 * and the tree beans on their own, each on plain views or objects the test builds. The slider
 * tests build it from three adverts with empty picture fields and watch the pager and its row of
 * dots. The second slider test reads the private counter and timer task by reflection so it can
 * tick the timer by hand. The other checks compare what each piece returns for fixed inputs.
 */
package customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import cyralin.base2.Jobs;
import cyralin.base2.R;
import customview.circleprogress.CubicInterpolator;
import customview.imgslider.view.SliderPageListener;
import customview.imgslider.volley.RequestManager;
import customview.viewpagertype.TransformerCubeIn;
import customview.viewpagertype.TransformerCubeOut;
import customview.viewpagertype.TransformerRotateDown;
import customview.viewpagertype.TransformerRotateUp;
import mine.tree.bean.Counter;
import mine.tree.bean.FileBean;
import mine.tree.bean.TreeNodeId;
import mine.tree.bean.TreeNodeLabel;
import mine.tree.bean.TreeNodePid;
import rangebar.MeasureSpecMode;

/** The library pieces that nothing in the app calls yet, each doing its work when called. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

	/** The slider turns its pages by the timer, the dots follow, and a swipe moves the dot too. */
	@Test
	public void sliderPagesAndDotsFollow() throws Exception {
		Jobs.server();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// RequestManager is set up with the activity before the slider builds its views.
		RequestManager.init(act);
		JSONArray adverts = new JSONArray();
		for (int i = 0; i < 3; i++) adverts.put(new JSONObject().put("pic", ""));
		// A period of 100 lets the timer turn the page by itself within the wait.
		SliderPageListener slider = new SliderPageListener(true, act.getLayoutInflater(), 100);
		View board = slider.initView(adverts);
		act.setContentView(board);
		final ViewPager pager = (ViewPager) board.findViewById(R.id.slider_viewpager);
		LinearLayout dots = (LinearLayout) board.findViewById(R.id.slider_linear);
		// There is one dot for each advert.
		assertEquals(3, dots.getChildCount());
		Jobs.waitFor("the timer's next page", new Callable<Boolean>() {
			public Boolean call() {
				return pager.getCurrentItem() == 1;
			}
		});
		// The dot of the page on show is the disabled one, so with page 1 shown, dot 1 is disabled
		// and dot 0 enabled.
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		// After releaseAllRes, setCurrentItem(2) plays the swipe: dot 2 becomes disabled and dot 1
		// enabled again.
		slider.releaseAllRes();
		pager.setCurrentItem(2);
		assertTrue(dots.getChildAt(1).isEnabled());
		assertFalse(dots.getChildAt(2).isEnabled());
	}

	/** Each tick of the timer moves the slider one page on, the page it showed being shown for one period only. */
	@Test
	public void sliderTicksMoveOnePageEach() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		RequestManager.init(act);
		JSONArray adverts = new JSONArray();
		for (int i = 0; i < 3; i++) adverts.put(new JSONObject().put("pic", ""));
		final SliderPageListener slider = new SliderPageListener(true, act.getLayoutInflater(), 3600000); // the test ticks
		View board = slider.initView(adverts);
		act.setContentView(board);
		ViewPager pager = (ViewPager) board.findViewById(R.id.slider_viewpager);
		// mCounter and mTimerTask are private, so they are read by reflection to wait for the
		// first tick and then run the task directly.
		final Field counter = SliderPageListener.class.getDeclaredField("mCounter");
		Field task = SliderPageListener.class.getDeclaredField("mTimerTask");
		counter.setAccessible(true);
		task.setAccessible(true);
		// A counter of 1 marks the first tick; from then on the test runs the task itself.
		Jobs.waitFor("the first tick", () -> counter.getInt(slider) == 1);
		// Three runs from page 0 give 1, 2 and then 0 again, so the pager wraps after its third
		// page.
		for (int page : new int[] { 1, 2, 0 }) {
			((TimerTask) task.get(slider)).run();
			// The page change is only seen once the main looper has run, so it is idled before the
			// current item is read.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			assertEquals(page, pager.getCurrentItem());
		}
		slider.releaseAllRes();
	}

	/** Each transformer turns a page half-way out around its own pivot. */
	@Test
	public void transformersTurnThePages() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		View page = new View(act);
		// A 100 by 200 page keeps the pivots apart: width 100, half height 100, full height 200.
		page.layout(0, 0, 100, 200);
		// Half-way out at 0.5, CubeIn turns -45 degrees about the left edge.
		new TransformerCubeIn().transformPage(page, 0.5f);
		assertEquals(-45f, page.getRotationY(), 0.01f);
		assertEquals(0f, page.getPivotX(), 0.01f);
		// CubeOut at -0.5 turns -45 degrees about the right edge and the vertical middle.
		new TransformerCubeOut().transformPage(page, -0.5f);
		assertEquals(-45f, page.getRotationY(), 0.01f);
		assertEquals(100f, page.getPivotX(), 0.01f);
		assertEquals(100f, page.getPivotY(), 0.01f);
		// A full page out: RotateDown turns 18.75 degrees about the bottom and RotateUp turns -15
		// about the top, and neither moves the page sideways.
		new TransformerRotateDown().transformPage(page, 1f);
		assertEquals(18.75f, page.getRotation(), 0.01f);
		assertEquals(200f, page.getPivotY(), 0.01f);
		new TransformerRotateUp().transformPage(page, 1f);
		assertEquals(-15f, page.getRotation(), 0.01f);
		assertEquals(0f, page.getPivotY(), 0.01f);
		assertEquals(0f, page.getTranslationX(), 0.01f);
	}

	/** Ease in and out, the measure modes of RangeBar, and the tree annotations read at run time. */
	@Test
	public void interpolatorMeasureModesAndTreeBeans() throws Exception {
		CubicInterpolator ease = new CubicInterpolator();
		// The asserted values fit 4t³ below the middle and 1 − 4(1 − t)³ above it: 4 · 0.25³ =
		// 0.0625 and 1 − 0.0625 = 0.9375.
		assertEquals(0f, ease.getInterpolation(0f), 1e-6f);
		assertEquals(0.0625f, ease.getInterpolation(0.25f), 1e-6f);
		assertEquals(0.9375f, ease.getInterpolation(0.75f), 1e-6f);
		assertEquals(1f, ease.getInterpolation(1f), 1e-6f);

		// getMode maps the platform mode inside a measure spec to the matching enum constant.
		assertEquals(MeasureSpecMode.AT_MOST, MeasureSpecMode.getMode(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST)));
		assertEquals(MeasureSpecMode.EXACTLY, MeasureSpecMode.getMode(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY)));
		assertEquals(MeasureSpecMode.UNSPECIFIED, MeasureSpecMode.getMode(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)));

		// The bean gets id 7, parent id 3 and the label, with null as the fourth argument.
		FileBean bean = new FileBean(7, 3, "二级好友", null);
		Object id = null, pid = null, label = null;
		// Fields are found by their annotation rather than their name, and setAccessible lets
		// non-public ones be read.
		for (Field f : FileBean.class.getDeclaredFields()) {
			f.setAccessible(true);
			if (f.isAnnotationPresent(TreeNodeId.class)) id = f.get(bean);
			if (f.isAnnotationPresent(TreeNodePid.class)) pid = f.get(bean);
			if (f.isAnnotationPresent(TreeNodeLabel.class)) label = f.get(bean);
		}
		assertEquals(7, id);
		assertEquals(3, pid);
		assertEquals("二级好友", label);
		// A counter made with 1 reads 2 after one increase.
		Counter counter = new Counter(1);
		counter.increase();
		assertEquals(2, counter.getValue());
	}
}
