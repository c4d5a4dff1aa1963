/*
 * Inflates a bar of four radio buttons into this layout, gives each a pressed and a normal icon by
 * index, and reports taps to the hosting activity. The hosting context must be an Activity that
 * implements OnTabSelectListener, or construction throws. On a tap, onClick finds the button's
 * index, restyles every button so only that index shows the pressed colour and icon, and then
 * passes the index to the listener. The order of views, selectImages and unSelectImages must
 * match, because all three are read by the same index.
 */
package customview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import cyralin.base2.R;

import java.util.ArrayList;
import java.util.List;

/*
 * FileName: BottomTabView
 * Description: 主页面4个底部tab键的view，可跟随每个fragment使用
 * 使用方法：1，在xml中声明该view；2，在activity中实现OnTabSelectListener的onTabSelect方法；
 */
public class BottomTabView extends LinearLayout implements View.OnClickListener {

    /**
     * Insertion order in init fixes the positions 0 to 3 that setPosition, getSelectPosition and
     * the listener use.
     */
    private List<RadioButton> views;
    /**
     * These field initializers run before the constructor body, so init can add to both icon
     * lists.
     */
    private List<Integer> selectImages = new ArrayList<Integer>();
    private List<Integer> unSelectImages = new ArrayList<Integer>();

    public BottomTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Set only in init, which throws when the activity does not implement the interface, so it is
     * never null after construction.
     */
    private OnTabSelectListener listener;

    public void init() {
        // With this view as root, the layout's children attach to this LinearLayout, and the
        // returned view is this view itself.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bottom_tab_view, this);
        views = new ArrayList<RadioButton>();

        views.add((RadioButton) view.findViewById(R.id.frg_main_findcars));
        views.add((RadioButton) view.findViewById(R.id.frg_main_explore));
        views.add((RadioButton) view.findViewById(R.id.frg_main_owner));
        views.add((RadioButton) view.findViewById(R.id.frg_main_mine));

        selectImages.add(R.mipmap.frg_main_findcars_press);
        selectImages.add(R.mipmap.frg_main_renter_press);
        selectImages.add(R.mipmap.frg_main_owner_press);
        selectImages.add(R.mipmap.frg_main_mine_press);

        unSelectImages.add(R.mipmap.frg_main_findcars_nor);
        unSelectImages.add(R.mipmap.frg_main_renter_nor);
        unSelectImages.add(R.mipmap.frg_main_owner_nor);
        unSelectImages.add(R.mipmap.frg_main_mine_nor);

        // One shared listener serves all four buttons, and onClick tells them apart by identity.
        for (RadioButton radioButton : views) {
            radioButton.setOnClickListener(this);
        }

        // A context that is not an Activity fails here with ClassCastException, before the
        // interface check.
        Activity activity = (Activity) getContext();
        if (activity instanceof OnTabSelectListener) {
            listener = (OnTabSelectListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement TabSelectView OnTableSelectListener.");
        }
    }

    @Override
    public void onClick(View v) {
        int currentPosition = getSelectPosition(v);
        // The bar is restyled before the activity is notified.
        setPosition(currentPosition);
        listener.onTabSelect(currentPosition);
    }

    /**
     * Does not call the listener, so the activity can select a tab itself. For example, 2 gives
     * button 2 the rbtn_press colour and selectImages[2], and the others get the normal ones. A
     * value outside 0 to 3 leaves every button normal.
     */
    public void setPosition(int position) {
        for (int i = 0; i < views.size(); i++) {
            if (position == i) {
                views.get(i).setTextColor(getContext().getResources().getColor(R.color.rbtn_press));
                views.get(i).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(selectImages.get(i)), null, null);
            } else {
                views.get(i).setTextColor(getContext().getResources().getColor(R.color.rbtn_nor));
                views.get(i).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(unSelectImages.get(i)), null, null);

            }
        }
    }

    /**
     * Matches by reference, and a view not in the list falls back to 0.
     */
    private int getSelectPosition(View v) {
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) == v) {
                return i;
            }
        }
        return 0;
    }

    //Action Activity的4个Fragment
    public interface OnTabSelectListener {

        /**
         * Receives 0 to 3, in the order the buttons were added in init.
         */
        public void onTabSelect(int position);

    }

}
