/*
 * Covers ActSubmitIdentity. Each test logs a fresh member in with Jobs.login, which fills
 * LoginInfo, then feeds pictures in through the album or the camera flow and waits until the
 * server's member record and LoginInfo hold the same stored paths. The shown helper tells a loaded
 * picture from the placeholder by its 2:1 shape, which is why every picture here is 320x160. The
 * last test also makes the server fail an upload and checks the incomplete-submission dialog.
 */
package dranorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import cyralin.base2.ActMain;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import server.BackendServer;
import server.Members;
import util.LoginInfo;

@RunWith(RobolectricTestRunner.class)
public class IdentityJobTest {

	/** From the Mine tab, ID card front, back and licence picked from the album are stored by the server and show again on reopening. */
	@Test
	public void identityDocuments() throws Exception {
		// Each test uses a phone of its own, so the members registered on the server do not
		// collide.
		String id = Jobs.login("13800000801", "secret801");
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_mine_btnauth).performClick();
		ActSubmitIdentity act = Jobs.next(main, ActSubmitIdentity.class);
		// Each button opens the source-choice dialog, and Jobs.album then answers it with a 2:1
		// picture.
		for (int button : new int[] { R.id.submit_identity_front, R.id.submit_identity_back, R.id.submit_identity_license }) {
			act.findViewById(button).performClick();
			Jobs.album(act, 320, 160);
		}
		final Map<String, String> m = Members.get(id);
		// The paths must be non-empty on the server and equal in LoginInfo, which checks both that
		// the server stored each upload and that the app took over the server's answer.
		Jobs.waitFor("the three stored paths, as the server answered them", () -> !m.get("idcard_pic").isEmpty()
				&& !m.get("idcard_bpic").isEmpty() && !m.get("licence_pic").isEmpty()
				&& m.get("idcard_pic").equals(LoginInfo.getInstance().getIdcard_pic())
				&& m.get("idcard_bpic").equals(LoginInfo.getInstance().getIdcard_bpic())
				&& m.get("licence_pic").equals(LoginInfo.getInstance().getLicence_pic()));

		// The same ActMain is tapped again, so a new screen starts and has to load the stored
		// pictures from the server's paths.
		main.findViewById(R.id.frg_mine_btnauth).performClick();
		final ActSubmitIdentity again = Jobs.next(main, ActSubmitIdentity.class);
		Jobs.waitFor("the stored pictures", () -> shown(again, R.id.submit_identity_imgfront)
				&& shown(again, R.id.submit_identity_imgback) && shown(again, R.id.submit_identity_imglicense));
	}

	/** A photo taken while the screen is recreated behind the camera is still shown and stored. */
	@Test
	public void cameraPhotoAfterRecreation() throws Exception {
		String id = Jobs.login("13800000802", "secret802");
		// Built directly rather than from ActMain; it relies on LoginInfo already being filled by
		// the login above.
		ActivityController<ActSubmitIdentity> c = Robolectric.buildActivity(ActSubmitIdentity.class).setup();
		c.get().findViewById(R.id.submit_identity_front).performClick();
		Jobs.pick("相机");
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(c.get()).getNextStartedActivityForResult();
		// The camera request names its output file through EXTRA_OUTPUT, and the test writes the
		// picture there itself because no camera app runs; the directory may not exist yet, hence
		// mkdirs.
		File f = new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The screen is recreated before the result arrives, and the result carries null data, so
		// the new instance can find the photo only through state kept across the recreation.
		c.recreate();
		// c.get() now returns the recreated instance, so that instance is the one that receives
		// the result.
		Shadows.shadowOf(c.get()).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, null);
		Jobs.waitFor("the photo stored", () -> !Members.get(id).get("idcard_pic").isEmpty());
		assertTrue(shown(c.get(), R.id.submit_identity_imgfront));
	}

	/** A failed upload is told, and neither it nor a document sent twice counts towards a complete submission. */
	@Test
	public void failedAndRepeatedUploads() throws Exception {
		String id = Jobs.login("13800000803", "secret803");
		ActSubmitIdentity act = Robolectric.buildActivity(ActSubmitIdentity.class).setup().get();
		// Only the back upload is made while this fault is set; the front is then sent twice, and
		// the completion dialog must still report the submission as incomplete.
		BackendServer.faults.put("/app.php/File/doMemberFileUpload", "oops");
		act.findViewById(R.id.submit_identity_back).performClick();
		Jobs.album(act, 320, 160);
		Jobs.waitFor("the failure told", () -> "操作失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		for (int i = 0; i < 2; i++) {
			act.findViewById(R.id.submit_identity_front).performClick();
			Jobs.album(act, 320, 160);
		}
		// Waits for both the server's record and LoginInfo, so the repeated front upload has fully
		// landed before completion is tapped.
		Jobs.waitFor("the front stored", () -> !Members.get(id).get("idcard_pic").isEmpty()
				&& Members.get(id).get("idcard_pic").equals(LoginInfo.getInstance().getIdcard_pic()));
		act.findViewById(R.id.submit_identity_complete).performClick();
		assertEquals("您的认证信息不完整，请先提交完整的认证信息，否则无法通过审核哦！",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static boolean shown(Activity act, int id) {
		Object d = ((ImageView) act.findViewById(id)).getDrawable();
		// Any drawable that is not a BitmapDrawable, or no drawable at all, counts as not shown.
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		return b != null && b.getWidth() == 2 * b.getHeight(); // the 2:1 picture, not the square placeholder
	}
}
