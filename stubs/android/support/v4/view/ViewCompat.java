package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the support library's ViewCompat (support-v4 is not served), which GraphView calls:
 * hands on to View.
 */
public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
