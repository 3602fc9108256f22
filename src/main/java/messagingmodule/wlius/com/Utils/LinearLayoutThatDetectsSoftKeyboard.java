/*
 * RelativeLayout that tells a registered Listener whether the soft keyboard is showing, using two
 * signals. On each measure pass it compares the display height with the bottom of the window's
 * visible frame. On each insets dispatch it checks the IME insets on Android 11 and later. Both
 * paths report on every pass, so the listener can receive the same value many times.
 */
package messagingmodule.wlius.com.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

public class LinearLayoutThatDetectsSoftKeyboard extends RelativeLayout {

    public interface Listener {
        public void onSoftKeyboardShown(boolean showing);
    }

    private Listener listener;

    public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure-time check needs an Activity to reach the window and display, so it is
        // skipped for any other context.
        if (getContext() instanceof Activity) {
            boolean isKeyboardShown = true;
            final Activity activity = (Activity) getContext();
            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int heightDiff = activity.getWindowManager().getDefaultDisplay().getHeight() - rect.bottom;
            // A gap above 128 pixels counts as the keyboard showing; for example, display height
            // 1920 with visible bottom 1200 gives 720, so true is reported.
            if (heightDiff <=128) {
                isKeyboardShown = false;
            }
            if (this.listener != null) {
                this.listener.onSoftKeyboardShown(isKeyboardShown);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (this.listener != null) {
            boolean isKeyboardShown = false;

            // Below Android 11 this path leaves the flag false and reports false.
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.R) {
                isKeyboardShown = insets.isVisible(WindowInsets.Type.ime());
            }
            this.listener.onSoftKeyboardShown(isKeyboardShown);
        }
        return super.onApplyWindowInsets(insets);
    }
}
