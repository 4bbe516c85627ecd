// Stand-in for the support-v4 class android.support.v4.view.ViewCompat: only the member the
// GraphView library calls (no registry here serves the old support library).
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    /** Redraws the view on the next animation frame. */
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
