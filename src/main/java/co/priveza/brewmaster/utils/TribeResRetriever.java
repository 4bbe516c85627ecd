/*
 * Translates a tribe index into drawable and string resource ids held in three parallel arrays.
 * The same index means the same tribe in all of them, so an entry added to one array must be added
 * at the same position in the other two. Each getter clamps an index past the end to the last
 * entry, and getTribesNum gives the count used to iterate over the tribes.
 */
package co.priveza.brewmaster.utils;

import co.priveza.brewmaster.R;

public class TribeResRetriever {

    private static final int DISABLED_INDEX = 17;

    /**
     * Icons shown in the default state, one per tribe; 22 entries, indexes 0 to 21.
     */
    private static int[] tribeIconResIdDefault = {
            R.drawable.icon_aeropress_default,
            R.drawable.icon_baratza_default,
            R.drawable.icon_barista_default,
            R.drawable.icon_b_g_a_default,
            R.drawable.icon_chemex_default,
            R.drawable.icon_cold_brew_default,
            R.drawable.icon_cupping_default,
            R.drawable.icon_decaf_default,
            R.drawable.icon_espresso_default,
            R.drawable.icon_french_press_default,
            R.drawable.icon_green_buyer_default,
            R.drawable.icon_home_roasting_default,
            R.drawable.icon_kalita_wave_default,
            R.drawable.icon_latte_art_default,
            R.drawable.icon_q_grader_default,
            R.drawable.icon_roaster_default,
            R.drawable.icon_s_c_a_a_default,
            R.drawable.icon_s_c_a_e_default,
            R.drawable.icon_s_c_a_j_default,
            R.drawable.icon_siphon_default,
            R.drawable.icon_t_n_t_default,
            R.drawable.icon_v_60_default
    };
    /**
     * Icons for the other state of each tribe, in the same order and with the same 22 entries as
     * the default icons.
     */
    private static int[] tribeIconResId = {
            R.drawable.icon_aeropress,
            R.drawable.icon_baratza,
            R.drawable.icon_barista,
            R.drawable.icon_b_g_a,
            R.drawable.icon_chemex,
            R.drawable.icon_cold_brew,
            R.drawable.icon_cupping,
            R.drawable.icon_decaf,
            R.drawable.icon_espresso,
            R.drawable.icon_french_press,
            R.drawable.icon_green_buyer,
            R.drawable.icon_home_roasting,
            R.drawable.icon_kalita_wave,
            R.drawable.icon_latte_art,
            R.drawable.icon_q_grader,
            R.drawable.icon_roaster,
            R.drawable.icon_s_c_a_a,
            R.drawable.icon_s_c_a_e,
            R.drawable.icon_s_c_a_j,
            R.drawable.icon_siphon,
            R.drawable.icon_t_n_t,
            R.drawable.icon_v_60
    };
    /**
     * Display names of the tribes, in the same order as both icon arrays.
     */
    private static int[] tribeStringResId = {
            R.string.tribes_aeropress,
            R.string.tribes_baratza,
            R.string.tribes_barista,
            R.string.tribes_b_g_a,
            R.string.tribes_chemex,
            R.string.tribes_cold_brew,
            R.string.tribes_cupping,
            R.string.tribes_decaf,
            R.string.tribes_espresso,
            R.string.tribes_french_press,
            R.string.tribes_green_buyer,
            R.string.tribes_home_roasting,
            R.string.tribes_kalita_wave,
            R.string.tribes_latte_art,
            R.string.tribes_q_grader,
            R.string.tribes_roaster,
            R.string.tribes_s_c_a_a,
            R.string.tribes_s_c_a_e,
            R.string.tribes_s_c_a_j,
            R.string.tribes_siphon,
            R.string.tribes_t_n_t,
            R.string.tribes_v_60
    };

    public static int getIconResIdDefault(int index) {
        // An index past the end is clamped rather than rejected: 30 becomes 21, so the last
        // tribe's default icon is returned.
        if (index >= tribeIconResIdDefault.length) {
            index = tribeIconResIdDefault.length - 1;
        }
        return tribeIconResIdDefault[index];
    }

    public static int getIconResId(int index) {
        // Same clamping as the default icons; indexes 0 to 21 are used as given.
        if (index >= tribeIconResId.length) {
            index = tribeIconResId.length - 1;
        }
        return tribeIconResId[index];
    }

    public static int getStringResId(int index) {
        // Same clamping, so a caller that loops beyond the count keeps getting the last tribe's
        // name.
        if (index >= tribeStringResId.length) {
            index = tribeStringResId.length - 1;
        }
        return tribeStringResId[index];
    }

    public static int getTribesNum() {
        // Counts only the icon array, which relies on all three arrays keeping the same length.
        return tribeIconResId.length;
    }
}
