/*
 * Supplies the four pages of the main ViewPager, mapping the ActMain tab indices to one fragment
 * each. Each page is created on first request and cached in a field, so later calls for the same
 * position return the same instance.
 */
package cyralin.base2;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FrgAdapter extends FragmentPagerAdapter {
    private static final String LOG_TAG = FrgAdapter.class.getName();
    /**
     * Must match the number of cases in getItem; ActMain also uses it to size the pager's
     * offscreen limit.
     */
    public static final int TAB_COUNT = 4;

    private FrgFindCars mFrgFindCars;
    private FrgRenter mFrgRenter;
    private FrgOwner mFrgOwner;
    private FrgMine mFrgMine;

    public FrgAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;

        switch (i) {
            case ActMain.TAB_CARS:
                // Page instances are cached per adapter object, so a new adapter creates new
                // fragments.
                if (mFrgFindCars == null)
                    mFrgFindCars = new FrgFindCars();
                fragment = mFrgFindCars;
                break;
            case ActMain.TAB_EXPLORE:
                if (mFrgRenter == null)
                    mFrgRenter = new FrgRenter();
                fragment = mFrgRenter;
                break;
            case ActMain.TAB_OWNER:
                if (mFrgOwner == null)
                    mFrgOwner = new FrgOwner();
                fragment = mFrgOwner;
                break;
            case ActMain.TAB_MINE:
                if (mFrgMine == null)
                    mFrgMine = new FrgMine();
                fragment = mFrgMine;
                break;
            default:
                // Positions outside 0 to 3 give null; getCount keeps the pager within that range.
                fragment = null;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }
}
