package calender;

import android.content.Context;
import android.widget.GridView;

/**
 * The month grid inside a row of the rentable-days list: it takes the height of all its rows,
 * since the list around it does the scrolling.
 */
public class CalendarGridView extends GridView {

	public CalendarGridView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
