/*
 * Holds app-wide constant values: a debug flag, a default country code, a plain-text content type
 * and one fixed latitude and longitude pair.
 */
package co.priveza.brewmaster.utils;

public class Constants {
    public static boolean if_debug = true;
    public static final String default_country = "US";
    public static final String HTTP_CONTENT_TYPE_TEXT = "text/plain";

    public static final double LATITUDE_BEIJING = 39.939071;
    public static final double LONGITUDE_BEIJING = 116.1165837;
}
