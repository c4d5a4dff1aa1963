/*
 * Public fields describe one custom logo entry: a label, bitmaps for the enabled and disabled
 * states, and a click listener.
 */
package cyralin.base2.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/** 自定义的Logo */
public class CustomerLogo {
	public String label;
	public Bitmap enableLogo;
	public Bitmap disableLogo;
	public View.OnClickListener listener;
}
