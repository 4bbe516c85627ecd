package co.priveza.communications.events;

/**
 * Data from the scale that is not a weight; data type 3 is a key press with its
 * ScaleProtocol.ESCALE_KEY_EVENT ordinal.
 */
public class ScaleDataEvent {
    public static final int DATA_TYPE_KEY = 3;

    private final int dataType;
    private final int keyVal;

    public ScaleDataEvent(int dataType, int keyVal) {
        this.dataType = dataType;
        this.keyVal = keyVal;
    }

    public int get_data_type() {
        return dataType;
    }

    public int getKeyVal() {
        return keyVal;
    }
}
