/*
 * Page transformer that tilts each page about its top centre, by −15° for each unit of offset.
 */
package customview.viewpagertype;

import android.view.View;

/**
 * Rotate up transformer
 */
public class TransformerRotateUp extends TransformerABase {
    private static final float ROT_MOD = -15f;

    @Override
    protected void onTransform(View view, float position) {
        final float width = view.getWidth();

        // For example, offset 1 gives −15° and offset −0.5 gives 7.5°.
        final float rotation = ROT_MOD * position;

        view.setPivotX(width * 0.5f);
        view.setPivotY(0f);
        // Clears any X translation, so only the rotation moves the page.
        view.setTranslationX(0f);
        /*自旋转*/
        view.setRotation(rotation);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
