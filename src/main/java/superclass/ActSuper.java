package superclass;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens: a support FragmentActivity, so that each screen can host its fragments.
 */
public class ActSuper extends FragmentActivity {
}
