/*
 * Gathers stateless helpers shared across the app: weight formatting with a unit chosen by an int
 * preference, where 0 is grams and any other value is ounces, date and timer formatting through
 * shared formatters, gram, ounce and temperature conversions, dialog display, email and MD5 string
 * helpers, a URL-to-file download, pixel and screen-size lookups, and tuning constants for graphs
 * and sampling. The formatting helpers and getWeightThreadshold read the same unit preference
 * values.
 */
package co.priveza.brewmaster.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Patterns;

import co.priveza.brewmaster.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

  private static final SimpleDateFormat sSdfTime = new SimpleDateFormat("mm:ss");
  private static final SimpleDateFormat sSdfDateBrewPrint = new SimpleDateFormat("yyyy/MM/dd HH:mm");
  private static final SimpleDateFormat sSdfDateBrewPrintShort = new SimpleDateFormat("MMM dd.yyyy");

  public static final String formatWeightWithUnit(
      double weight,
      int unitPreference,
      Context context,
      boolean withSpace) {

    String weightString = null;
    // Only 0 and 1 are handled; any other value leaves weightString null.
    switch (unitPreference) {

      case 0:
        weightString = formatWeightInGram(weight);

        break;
      case 1:
        weightString = formatWeightInOunce(weight);
        break;
    }

    // Without a context no unit string can be looked up, so only the number is returned.
    if (context == null) {
      return weightString;
    }

    String format = "";
    if (withSpace) {
      format = "%s %s";
    } else {
      format = "%s%s";
    }
    // For example, 12.34 with unit 0 and withSpace true gives "12.3", a space, then the gram unit
    // string.
    switch (unitPreference) {

      case 0:
        weightString = String.format(
            format,
            weightString,
            context.getString(R.string.graph_unit_gram));
        break;
      case 1:
        weightString = String.format(
            format,
            weightString,
            context.getString(R.string.graph_unit_ounce));
        break;
    }


    return weightString;
  }

  public static String formatWeightInGram(double weight) {
    // Uses the default locale, so separators vary; in a US locale 1234.56 becomes "1,234.6", with
    // exactly one fraction digit.
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(1);
    nf.setMinimumFractionDigits(1);
    return nf.format(weight);
  }

  public static String formatWeightInOunce(double weight) {
    NumberFormat nf = NumberFormat.getInstance();
    // Always three fraction digits, so 1.5 becomes "1.500".
    nf.setMaximumFractionDigits(3);
    nf.setMinimumFractionDigits(3);
    return nf.format(weight);
  }

  public static String formatTimer(Date date) {
    return sSdfTime.format(date);
  }

  public static String formatBrewPrintDate(Date date) {
    return sSdfDateBrewPrint.format(date);
  }

  public static String formatBrewPrintDateShort(Date date) {
    return sSdfDateBrewPrintShort.format(date);
  }

  public static double gramToOunce(double grams) {
    // Multiplies by ounces per gram: 100 g gives 3.52739619 oz.
    return grams * 0.0352739619;
  }

  public static double ounceToGram(double ounces) {
    // Multiplies by grams per ounce: 2 oz gives 56.6990462 g.
    return ounces * 28.3495231;
  }

  public static ProgressDialog showProgressDialog(Context context) {
    ProgressDialog progressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
    progressDialog.setCancelable(false);
    progressDialog.show();
    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    // This comes after show() because the dialog builds its default content when first shown; the
    // custom layout then replaces it.
    progressDialog.setContentView(R.layout.layout_squre_progress_dialog);
    return progressDialog;
  }

  public static void showSimpleMessageDialog(Context context, String msg) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

    dialogBuilder.setMessage(msg);
    // A null listener means the button only dismisses the dialog.
    dialogBuilder.setPositiveButton(context.getResources().getString(R.string.ok), null);
    AlertDialog dialog = dialogBuilder.create();
    dialog.show();
  }

  public static final boolean isValidEmail(CharSequence target) {
    // A null or empty value is rejected before the pattern is run.
    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
  }


  public static String md5(String s) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, so the digest of non-ASCII text depends on it.
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++) {
        int byteValue = messageDigest[i] & 0xff;
        // Pads bytes below 16 so each byte gives two hex digits: 0x0a becomes "0a", and the result
        // is 32 characters.
        if (byteValue < 16) {
          hexString.append("0");
        }
        hexString.append(Integer.toHexString(byteValue));
      }
      return hexString.toString();

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // Reached only when the MD5 algorithm is unavailable.
    return "";
  }

  /**
   * Overwrites the file with the URL's body. Returns true only after the whole stream is copied.
   * Returns false on any IOException, in which case the file may hold partial data. Both streams
   * are closed either way.
   */
  public static boolean downloadFromUrlToFile(String url, File file) {
    try (DataInputStream dataInputStream = new DataInputStream(new URL(url).openStream());
         FileOutputStream fileOutputStream = new FileOutputStream(file)) {
      byte[] buffer = new byte[1024];
      int length;

      // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024 bytes is
      // written as read.
      while ((length = dataInputStream.read(buffer)) > 0) {
        fileOutputStream.write(buffer, 0, length);
      }

      fileOutputStream.flush();
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  public static int dp2px(Resources resources, float dp) {
    final float scale = resources.getDisplayMetrics().density;
    // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10 dp at density
    // 2.75 gives 27.5 + 0.5, so 28.
    return (int) (dp * scale + 0.5f);
  }

  public static int getScreenWidth() {
    // Reads the system Resources, so no Context is needed; the value is in pixels.
    return Resources.getSystem().getDisplayMetrics().widthPixels;
  }

  public static int getScreenHeight() {
    return Resources.getSystem().getDisplayMetrics().heightPixels;
  }

  public static final double SPEED_SECOND = 1.0;
  public static final double DEFAULT_MAX_SPEED = 2.0;
  public static final double DEFAULT_X_TIME_LENGTH = 30.0;

  public static final double PRIVEZA_DEFAULT_Y2_MAX_WEIGHT = 28.0;
  public static final double PRIVEZA_DEFAULT_Y2_LIVE_MAX_WEIGHT = 100.0;
  public static final double PRIVEZA_MAX_WEIGHT = 2000.0;
  public static final double PRIVEZA_INIT_Y1_MAX_SPEED = 1.6;

  public static final String capitalize(String str) {
    if (TextUtils.isEmpty(str)) {
      return str;
    }
    // Each word is followed by one space, including the last: "brew time" gives "Brew Time ".
    // Trailing empty parts are dropped by split, so "a  " gives "A ", while "  a" gives "  A ".
    String[] split = str.split(" ");
    StringBuilder builder = new StringBuilder();
    for (String s : split) {
      // consecutive or leading spaces yield empty words
      if (s.isEmpty()) {
        builder.append(s + " ");
        continue;
      }
      String word = s.substring(0, 1).toUpperCase() + s.substring(1);
      builder.append(word + " ");
    }

    return builder.toString();
  }


  /**
   * Only minutes and seconds within the hour appear in the result. 3725 gives m=2, s=5, so
   * the text is "02:05".
   */
  public static final String timeTextWith(long second) {
    long m = (second % 3600) / 60;
    long s = (second % 3600) % 60;
    String minute = (m < 10 ? "0" : "") + m;
    String sec = (s < 10 ? "0" : "") + s;
    return minute + ":" + sec;
  }


  public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1000 * 5;
  public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000 * 10;
  public static final long BREWING_SAMPLE_INTERVAL = 200;

  public static final double getWeightThreadshold(int weightUnitPreference){
    // The tolerance is 0.2 g for unit 0; any other unit converts it, giving about 0.00705 oz.
    double toleranceWeight = 0.2;
    switch (weightUnitPreference){
      case 0:
        break;
      default:
        toleranceWeight = gramToOunce(toleranceWeight);
        break;
    }
    return toleranceWeight;
  }

  public static final double celsius2Fahrenheit(double celsius){
    // 100 °C gives 212 °F, and fahrenheit2Celsius turns 212 back into 100.
    return celsius * 9d/5d + 32;
  }

  public static final double fahrenheit2Celsius(double fahrenheit){
    return (fahrenheit - 32) * 5d/9d;
  }

}
