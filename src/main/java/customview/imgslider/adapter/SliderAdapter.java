/*
 * getCount follows the caller's view list, and the advert array is read at the same index. So the
 * array needs an entry for every view; otherwise optJSONObject returns null and the URL lookup
 * fails.
 */
package customview.imgslider.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;

import customview.imgslider.volley.RequestManager;

import java.util.List;

import org.json.JSONArray;

/**
 * One page per advert: page i (a NetworkImageView) shows the picture "pic" of advert i through
 * RequestManager's image loader, so RequestManager.init must have run.
 */
public class SliderAdapter extends PagerAdapter {
    private List<View> mViewList;
    private JSONArray mAdvertiseArray;

    public SliderAdapter(List<View> viewList, JSONArray advertiseArray) {
        mViewList = viewList;
        mAdvertiseArray = advertiseArray;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The views are prepared by the caller and never inflated here. A page that comes back is
        // the same view, given its URL again.
        NetworkImageView t_image = (NetworkImageView) mViewList.get(position);
        t_image.setImageUrl(mAdvertiseArray.optJSONObject(position).optString("pic"), RequestManager.getImageLoader());
        container.addView(t_image);
        return t_image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
