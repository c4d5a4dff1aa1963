/*
 * Page transformer that turns a page about the Y axis through its vertical centre, by 90° times
 * its offset.
 */
package customview.viewpagertype;

import android.view.View;

/**
 * Cube out transformer
 */
public class TransformerCubeOut extends TransformerABase {
    @Override
    protected void onTransform(View view, float position) {
        // Pages to the left pivot on their right edge, and the rest pivot on their left edge.
        view.setPivotX(position < 0 ? view.getWidth() : 0);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationY((90f * position));
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
