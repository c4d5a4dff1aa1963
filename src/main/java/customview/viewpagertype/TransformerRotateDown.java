/*
 * Page transformer that tilts each page about its bottom centre in proportion to its offset.
 */
package customview.viewpagertype;

import android.view.View;

/**
 * Rotate down transformer
 */
public class TransformerRotateDown extends TransformerABase {
    private static final float ROT_MOD = -15f;

    @Override
    protected void onTransform(View view, float position) {
        final float width = view.getWidth();
        final float height = view.getHeight();
        // −15 × position × −1.25 equals 18.75 × position, so offset 1 gives 18.75° and offset −1
        // gives −18.75°.
        final float rotation = ROT_MOD * position * -1.25f;

        view.setPivotX(width * 0.5f);
        view.setPivotY(height);
        view.setRotation(rotation);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
