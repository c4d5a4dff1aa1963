/*
 * Cubic ease in and out. Input 0.25 gives 0.0625, 0.5 gives 0.5, and 0.75 gives 0.9375.
 */
package customview.circleprogress;

import android.animation.TimeInterpolator;

/*
** 三次方缓入缓出插值器
** */
public class CubicInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float t) {
        t *= 2;
        if (t < 1) {
            return 0.5f * t * t * t;
        } else {
            t -= 2;
            return 0.5f * (t * t * t + 2);
        }
    }
}
