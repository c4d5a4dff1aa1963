package dranorio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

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
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_mine_btnauth).performClick();
		ActSubmitIdentity act = Jobs.next(main, ActSubmitIdentity.class);
		for (int button : new int[] { R.id.submit_identity_front, R.id.submit_identity_back, R.id.submit_identity_license }) {
			act.findViewById(button).performClick();
			Jobs.album(act, 320, 160);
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
