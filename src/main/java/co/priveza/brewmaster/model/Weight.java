package co.priveza.brewmaster.model;

/**
 * A weight as the scale reports it: the value in the scale's current unit and that unit.
 */
public class Weight {
    private static final int UNIT_OUNCE = 1;

    private final double value;
    private final int unit;

    public Weight(double value, int unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue() {
        return value;
    }

    /** 0 for grams, 1 for ounces. */
    public int getUnit() {
        return unit;
    }

    /**
     * The unit symbol, the same text as R.string.graph_unit_gram / graph_unit_ounce (a Weight has
     * no Context to read them with).
     */
    public String getUnitText() {
        return unit == UNIT_OUNCE ? "oz" : "g";
    }
}
