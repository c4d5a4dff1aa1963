/*
 * Opens ActMain at a fixed 360x640dp xhdpi configuration, with native graphics so the view tree
 * can be drawn into a real bitmap. It first waits until the seat and mileage lists have reached
 * StaticCommonInfo. Then it prints the visible texts through Jobs.texts and saves the drawn decor
 * view as a PNG.
 */
package cyralin.base2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import util.StaticCommonInfo;

/**
 * The start: ActMain under Robolectric with the replacement server running. Prints the texts the
 * screen shows and writes a PNG of it to target/start.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Jobs.server();
		final ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
		// Key "1" showing up in both lists is the sign that the start's lookups have answered, so
		// the screen is read only once they have been applied.
		Jobs.waitFor("the seat and mileage lists", new Callable<Boolean>() {
			public Boolean call() {
				return StaticCommonInfo.getInstance().getSeatCountValue("1") != null
						&& StaticCommonInfo.getInstance().getMileageValue("1") != null;
			}
		});
		View root = act.getWindow().getDecorView();
		System.out.println("---- screen texts ----\n" + Jobs.texts(root) + "----------------------");
		// The bitmap takes the decor view's laid-out size, which the fixed qualifiers pin down.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen written to " + png.getAbsolutePath());
	}
}
