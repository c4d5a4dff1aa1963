/*
 * Wraps the three Android View.MeasureSpec mode values as enum constants; getMode pulls the mode
 * bits out of a packed spec and returns the constant holding the same value.
 */
package rangebar;

import android.view.View;

public enum MeasureSpecMode {
    AT_MOST(View.MeasureSpec.AT_MOST),
    EXACTLY(View.MeasureSpec.EXACTLY),
    UNSPECIFIED(View.MeasureSpec.UNSPECIFIED);
 
    private final int mModeValue;
 
    MeasureSpecMode(int modeValue) {
        this.mModeValue = modeValue;
    }
 
    public int getModeValue() {
        return mModeValue;
    }
 
    public static MeasureSpecMode getMode(int measureSpec) {
        final int modeValue = View.MeasureSpec.getMode(measureSpec);
        for (MeasureSpecMode mode : MeasureSpecMode.values()) {
            if (mode.getModeValue() == modeValue) {
                return mode;
            }
        }
        // Null only when the bits match none of the three constants.
        return null;
    }
}
