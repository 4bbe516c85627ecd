/*
 * Holds one coffee flavor's key, display name, colour and index, plus a status flag that is the
 * only field that can change after construction. KEYS and COLORS are parallel tables: entry i of
 * each, numbered 0 to 15 in the trailing comments, belong together.
 */
package co.priveza.brewmaster.model;

/**
 * Coffee flavor information.
 */
public class CoffeeFlavor {

    public static final String[] KEYS = new String[]{
            "fruity", "berry", "dried fruit", "citrus fruit",    //0-3
            "winey", "fermented",    //4-5

            "herb-like", "smokey", "roasted", "spices",    //6-9
            "nutty", "chocolaty",    //10-11
            "caramelized", "honey",    //12-13
            "sweet", "floral"};    //14-15

    /**
     * Hex colours in #RRGGBB form, one per key at the same position. For example, index 3 pairs
     * "citrus fruit" with "#EDA53B".
     */
    public static final String[] COLORS = new String[]{
            "#CB3328", "#CF5553", "#BC5246", "#EDA53B",    //0-3
            "#852452", "#E4B731",    //4-5
            "#89C14E", "#9B7640", "#BC5134", "#A12D3F",    //6-9
            "#BF8B6C", "#622E1B",    //10-11
            "#CE8C32", "#CD6429",    //12-13
            "#D86138", "#CA2967"};    //14-15

    private String key, name, colour;
    private int index;

    private boolean status;

    public CoffeeFlavor(String key, String name, String color, int index, boolean status) {
        this.key = key;
        this.name = name;
        this.colour = color;
        this.index = index;
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getColour() {
        return colour;
    }

    public int getIndex() {
        return index;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
