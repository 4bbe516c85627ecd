/*
 * Declares an empty class with no fields or methods.
 */
package co.priveza.brewmaster.utils;

public class WeightFileHelper {
}
