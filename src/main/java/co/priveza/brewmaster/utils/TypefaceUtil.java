/*
 * Swaps a named static Typeface field for a font loaded from assets, so code reading that field
 * gets the custom font, and applies a fixed monospace font to time and weight text views.
 */
package co.priveza.brewmaster.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import java.lang.reflect.Field;

public class TypefaceUtil {
  public static void overrideFont(Context context, String defaultFontNameToOverride,
                                  String customFontFileNameInAssets) {
    try {

      final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(),
          customFontFileNameInAssets);

      // The field is looked up by the given name on Typeface and written with a null target
      // because it is static.
      final Field defaultFontTypefaceField =
          Typeface.class.getDeclaredField(defaultFontNameToOverride);
      defaultFontTypefaceField.setAccessible(true);
      defaultFontTypefaceField.set(null, customFontTypeface);
    } catch (Exception e) {
      // Any failure, such as a missing asset or no field of that name, is only logged and the
      // original typeface stays in place.
      Log.e("TypefaceUtil", "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
    }
  }

  public static final void setTimeAndWeightTextFont(Context context, TextView textView) {

    // Each call loads the font from assets again.
    Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoMono-Light.ttf");
    textView.setTypeface(font);

  }

}
