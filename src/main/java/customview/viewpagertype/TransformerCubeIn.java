/*
 * Page transformer that rotates a page about the Y axis from its top edge, by −90° times its
 * offset.
 */
package customview.viewpagertype;

import android.view.View;

/**
 * Cube in transformer
 */
public class TransformerCubeIn extends TransformerABase {
    @Override
    protected void onTransform(View view, float position) {
        // The pivot sits at the left edge for pages to the right and at the right edge otherwise.
        view.setPivotX((position > 0) ? 0 : view.getWidth());
        view.setPivotY(0);
        view.setRotationY(90f * -position);
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }

}
