package co.priveza.brewmaster.model;

/**
 * Posted when the profile location has been updated.
 */
public class ProfileCountryUpdateEvent {
}
