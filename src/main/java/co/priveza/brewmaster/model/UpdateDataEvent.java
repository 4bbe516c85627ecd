package co.priveza.brewmaster.model;

/**
 * Event Bus Event for updating data.
 */
public class UpdateDataEvent {
}
