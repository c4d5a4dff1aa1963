package dranorio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import cyralin.base2.ActMain;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import server.Members;
import util.LoginInfo;

@RunWith(RobolectricTestRunner.class)
public class IdentityJobTest {

	/** J08: from the Mine tab, ID card front, back and licence picked from the album are stored by the server and show again on reopening. */
	@Test
	public void identityDocuments() throws Exception {
		String id = Jobs.login("13800000801", "secret801");
		File png = File.createTempFile("idcard", ".png");
		ImageIO.write(new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB), "png", png);
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_mine_btnauth).performClick();
		ActSubmitIdentity act = Jobs.next(main, ActSubmitIdentity.class);
		for (int button : new int[] { R.id.submit_identity_front, R.id.submit_identity_back, R.id.submit_identity_license }) {
			act.findViewById(button).performClick();
			Jobs.pick("相册");
			Intent pick = shadowOf(act).getNextStartedActivity();
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		}
		final Map<String, String> m = Members.get(id);
		Jobs.waitFor("the three stored paths, as the server answered them", () -> !m.get("idcard_pic").isEmpty()
				&& !m.get("idcard_bpic").isEmpty() && !m.get("licence_pic").isEmpty()
				&& m.get("idcard_pic").equals(LoginInfo.getInstance().getIdcard_pic())
				&& m.get("idcard_bpic").equals(LoginInfo.getInstance().getIdcard_bpic())
				&& m.get("licence_pic").equals(LoginInfo.getInstance().getLicence_pic()));

		main.findViewById(R.id.frg_mine_btnauth).performClick();
		final ActSubmitIdentity again = Jobs.next(main, ActSubmitIdentity.class);
		Jobs.waitFor("the stored pictures", () -> shown(again, R.id.submit_identity_imgfront)
				&& shown(again, R.id.submit_identity_imgback) && shown(again, R.id.submit_identity_imglicense));
	}

	private static boolean shown(Activity act, int id) {
		Object d = ((ImageView) act.findViewById(id)).getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		return b != null && b.getWidth() == 2 * b.getHeight(); // the 2:1 picture, not the square placeholder
	}
}
