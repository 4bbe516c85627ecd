/*
 * Entity for one entry of the upload queue. Its action is stored as an integer column through
 * ActionConverter, and the other fields map directly. The no-argument constructor leaves every
 * field null, and the full constructor takes each field as given.
 */
package co.priveza.brewmaster.model.entity;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.util.Date;

/**
 * One entry of the upload queue (table "SYNC_DATA"): what happened (action) to which record
 * (category, uuid) and when (time). The queue is worked through oldest time first.
 */
public class SyncData {

    /**
     * The converter stores ordinals, so the order of these constants is part of the stored data.
     * Reordering them, or inserting one before DELETE, makes existing rows read back as a
     * different action.
     */
    public enum Action {
        CREATE, MODIFY, DELETE
    }

    /**
     * Stores an Action as its ordinal: CREATE 0, MODIFY 1, DELETE 2.
     */
    public static class ActionConverter implements PropertyConverter<Action, Integer> {
        @Override
        public Action convertToEntityProperty(Integer databaseValue) {
            // A NULL column gives a null action instead of an exception, matching
            // convertToDatabaseValue, which writes NULL for a null action.
            if (databaseValue == null) {
                return null;
            }
            // Example: a stored 1 gives values()[1], MODIFY. A value outside 0..2 throws
            // ArrayIndexOutOfBoundsException.
            return Action.values()[databaseValue];
        }

        @Override
        public Integer convertToDatabaseValue(Action entityProperty) {
            return entityProperty == null ? null : entityProperty.ordinal();
        }
    }

    /**
     * Boxed so it can be null, as it is after the no-argument constructor.
     */
    private Long id;
    private Action action;
    private Date time;
    private String category;
    private String uuid;

    public SyncData() {
    }

    public SyncData(Long id, Action action, Date time, String category, String uuid) {
        this.id = id;
        this.action = action;
        this.time = time;
        this.category = category;
        this.uuid = uuid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
