/*
 * Maps a flavor name to a numeric id, which is its position in KEYS.
 */
package co.priveza.brewmaster.utils;

import android.text.TextUtils;

public class Flavor {

    private static final int FLAVOR_ID_UNKNOWN = -1;
    public static final String[] KEYS = {
            "floral",
            "fruity",
            "sour",
            "green",
            "roasted",
            "spices",
            "chocolaty",
            "sweet",
            "fermented",
            "nutty"
    };

    public int getFlavorIdBy(String flavorKey) {
        if (TextUtils.isEmpty(flavorKey)) {
            return FLAVOR_ID_UNKNOWN;
        }

        // Matching ignores case, so "Sour" and "SOUR" both give 2; a null, empty or unlisted name
        // gives -1.
        for (int i = 0; i < KEYS.length; ++i) {
            if (flavorKey.equalsIgnoreCase(KEYS[i])) {
                return i;
            }
        }

        return FLAVOR_ID_UNKNOWN;
    }
}
