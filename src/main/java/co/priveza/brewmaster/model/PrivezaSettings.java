package co.priveza.brewmaster.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One shared instance. Values are read from the private "priveza" preferences file.
 */
public class PrivezaSettings {

    public static final String SETTING_SCALE_UNIT = "scale_unit";
    //unit setting

    private static PrivezaSettings instance = new PrivezaSettings();

    public static PrivezaSettings getInstance() {
        return instance;
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("priveza", Context.MODE_PRIVATE);
    }

    //Bean/water ratio
    public double getDefaultBeanWaterRatio(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // The value is stored as a float and widened to double. It is 16.4 until something has
        // been saved.
        return prefs.getFloat("bean_water_ratio", 16.4f);
    }

}
