package customview;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyralin.base2.R;

/*
 * FileName: CreateDialogContent
 * Description: 生成带旋转动画的弹出框，可以自定义文字等
 */
public class CreateDialogContent {

    /**
     * Builds the content for a loading dialog. The text is set and the spinner animation started
     * right away, so it is already turning when the caller shows the dialog.
     */
    public LinearLayout createContent(Activity activity, String alertString) {

        View view = LayoutInflater.from(activity).inflate(R.layout.progress_dialogview, null);
        LinearLayout dialogContent = (LinearLayout) view.findViewById(R.id.dialog_view);
        ImageView imageView = (ImageView) view.findViewById(R.id.progress_image);
        TextView textView = (TextView) view.findViewById(R.id.progress_text);
        textView.setText(alertString);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.progress_anim);
        imageView.startAnimation(animation);
        return dialogContent;

    }

    /**
     * For a retained fragment's onDestroyView: the dialog's window belongs to the activity that goes
     * now. A dialog still showing is dismissed and returned, for onCreateView to show again; one
     * already closed is dropped, and null comes back.
     */
    public static Dialog keepForRecreation(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return dialog;
        }
        return null;
    }

}
