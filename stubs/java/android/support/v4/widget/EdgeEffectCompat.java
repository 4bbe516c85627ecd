// Stand-in for the support-v4 class android.support.v4.widget.EdgeEffectCompat: the members the
// GraphView library calls, passed on to the platform's android.widget.EdgeEffect.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

public class EdgeEffectCompat {

    private final EdgeEffect mEdgeEffect;

    public EdgeEffectCompat(Context context) {
        mEdgeEffect = new EdgeEffect(context);
    }

    public void setSize(int width, int height) {
        mEdgeEffect.setSize(width, height);
    }

    public boolean isFinished() {
        return mEdgeEffect.isFinished();
    }

    /** Returns true when the effect wants a redraw. */
    public boolean onPull(float deltaDistance) {
        mEdgeEffect.onPull(deltaDistance);
        return true;
    }

    /** Returns true when the effect wants a redraw. */
    public boolean onRelease() {
        mEdgeEffect.onRelease();
        return !mEdgeEffect.isFinished();
    }

    /** Returns true when the effect is still running and the view should draw again. */
    public boolean draw(Canvas canvas) {
        return mEdgeEffect.draw(canvas);
    }
}
