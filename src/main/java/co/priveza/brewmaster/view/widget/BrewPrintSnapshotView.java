/*
 * Keeps a growing list of line segments and repaints all of them on every draw. addLine stores the
 * coordinates exactly as given and schedules a redraw; nothing ever removes a segment.
 */
package co.priveza.brewmaster.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import co.priveza.brewmaster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a brew print's weight curve as the line segments added with addLine, in view pixels.
 */
public class BrewPrintSnapshotView extends View {
    /**
     * Each entry holds x1, y1, x2, y2, in the order expected by drawLine.
     */
    private final List<float[]> mLines = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BrewPrintSnapshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ContextCompat.getColor(context, R.color.graph_scale_blue));
        // The stroke width is 2 dp converted to pixels; for example, at density 3 it is 6 px.
        mPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 2);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void addLine(float x1, float y1, float x2, float y2) {
        mLines.add(new float[]{x1, y1, x2, y2});
        // invalidate only schedules a redraw and must be called on the UI thread.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (float[] line : mLines) {
            canvas.drawLine(line[0], line[1], line[2], line[3], mPaint);
        }
    }
}
