/*
 * Wraps a reading's value and unit code in a Weight built at construction.
 */
package co.priveza.brewmaster.model;

public class WeightEvent {
    public WeightEvent(double value, int unit) {
        weight = new Weight(value, unit);
    }

    public final Weight weight;
}
