/*
 * Formats a graph's axis labels, with y-axis precision fixed once in the constructor from a unit
 * and a speed value and x-axis labels always shown as whole numbers. formatLabel picks one of the
 * two prepared formatters by axis, and both follow the device locale's separators. The viewport
 * the graph hands over is only stored.
 */
package co.priveza.brewmaster.view;

import com.jjoe64.graphview.LabelFormatter;
import com.jjoe64.graphview.Viewport;

import java.text.NumberFormat;
import java.util.Locale;

public class GraphSpeedLabelFormatter implements LabelFormatter {
    protected NumberFormat[] mNumberFormatter = new NumberFormat[2];

    protected Viewport mViewport;

    public GraphSpeedLabelFormatter(int unit, double speed) {
        // vertical
        mNumberFormatter[0] = NumberFormat.getNumberInstance(Locale.getDefault());
        // In grams, faster speeds get fewer decimals: below 10 two, from 10 up to 100 one, from
        // 100 on none, so a label of 12.46 reads "12.46", "12.5" or "12" in those three cases. Any
        // other unit always gets two decimals.
        if (unit == 0) {
            if (speed < 10) {
                mNumberFormatter[0].setMaximumFractionDigits(2);
                mNumberFormatter[0].setMinimumFractionDigits(2);
            } else if (speed < 100) {
                mNumberFormatter[0].setMaximumFractionDigits(1);
                mNumberFormatter[0].setMinimumFractionDigits(1);
            } else {
                mNumberFormatter[0].setMaximumFractionDigits(0);
                mNumberFormatter[0].setMinimumFractionDigits(0);
            }
        } else {
            mNumberFormatter[0].setMaximumFractionDigits(2);
            mNumberFormatter[0].setMinimumFractionDigits(2);
        }

        // horizontal
        mNumberFormatter[1] = NumberFormat.getNumberInstance(Locale.getDefault());
        mNumberFormatter[1].setMaximumFractionDigits(0);
        mNumberFormatter[1].setMinimumFractionDigits(0);
    }

    @Override
    public String formatLabel(double value, boolean isValueX) {
        // Index 1 holds the horizontal formatter and index 0 the vertical one.
        if (isValueX) {
            return mNumberFormatter[1].format(value);
        } else {
            return mNumberFormatter[0].format(value);
        }
    }

    @Override
    public void setViewport(Viewport viewport) {
        mViewport = viewport;
    }
}
