package customview.viewpagertype;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base of the page transformers. position is the page's offset from the centre page: -1 is one
 * page to the left, 1 one page to the right.
 */
public abstract class TransformerABase implements ViewPager.PageTransformer {

    protected abstract void onTransform(View view, float position);

    @Override
    public void transformPage(View view, float position) {
        // Without paging each page is held in place against the pager's scrolling
        view.setTranslationX(isPagingEnabled() ? 0f : -view.getWidth() * position);
        onTransform(view, position);
    }

    /**
     * Whether the pages slide with the pager's scrolling.
     */
    protected boolean isPagingEnabled() {
        return false;
    }
}
