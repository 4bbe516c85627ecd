/*
 * Checks that a Weight's unit text follows its second constructor argument: 0 gives the gram
 * string and 1 the ounce string from the graph resources.
 */
package co.priveza.brewmaster.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import co.priveza.brewmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeightTest {

    @Test
    public void unitTextMatchesTheGraphUnits() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.graph_unit_gram), new Weight(12.5, 0).getUnitText());
        assertEquals(context.getString(R.string.graph_unit_ounce), new Weight(0.44, 1).getUnitText());
    }
}
