/*
 * Maps SyncData entities to rows of the SQLite table SYNC_DATA through greenDAO's AbstractDao,
 * with a Long key held in the _id column. Writes go through the two bindValues overloads, which
 * bind the five fields in column order. Reads go through readKey and readEntity, which decode a
 * cursor row starting at a given offset. The Properties ordinals, the column order in createTable,
 * the 1-based bind indices and the offset+n cursor reads must all agree: category, for example, is
 * ordinal 3, bind index 4 and cursor offset+3. One actionConverter instance serves both
 * directions.
 */
package co.priveza.brewmaster.model.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SYNC_DATA".
*/
public class SyncDataDao extends AbstractDao<SyncData, Long> {

    public static final String TABLENAME = "SYNC_DATA";

    /**
     * Properties of entity SyncData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set, on column _id, which matches the INTEGER
         * PRIMARY KEY in createTable and the offset+0 read in readKey.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Action = new Property(1, Integer.class, "action", false, "ACTION");
        /**
         * The Date is kept in an INTEGER column as epoch milliseconds, written with getTime and
         * read back with new Date(long).
         */
        public final static Property Time = new Property(2, java.util.Date.class, "time", false, "TIME");
        public final static Property Category = new Property(3, String.class, "category", false, "CATEGORY");
        public final static Property Uuid = new Property(4, String.class, "uuid", false, "UUID");
    }

    /**
     * Turns an Action into the integer bound to ACTION and turns a stored integer back into an
     * Action, so both directions must use the same mapping.
     */
    private final SyncData.ActionConverter actionConverter = new SyncData.ActionConverter();

    public SyncDataDao(DaoConfig config) {
        super(config);
    }
    
    public SyncDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS "SYNC_DATA"
        // (...), so calling it on an existing table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SYNC_DATA\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ACTION\" INTEGER," + // 1: action
                "\"TIME\" INTEGER," + // 2: time
                "\"CATEGORY\" TEXT," + // 3: category
                "\"UUID\" TEXT);"); // 4: uuid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SYNC_DATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SyncData entity) {
        // A statement can be reused, and a null field is simply left unbound, so clearing first
        // makes it read as NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indices are 1-based, one above the Properties ordinal.
            stmt.bindLong(1, id);
        }
 
        SyncData.Action action = entity.getAction();
        if (action != null) {
            stmt.bindLong(2, actionConverter.convertToDatabaseValue(action));
        }
 
        java.util.Date time = entity.getTime();
        if (time != null) {
            // A Date of 1000 ms after the epoch binds as 1000.
            stmt.bindLong(3, time.getTime());
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(4, category);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(5, uuid);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SyncData entity) {
        // Binds exactly as the DatabaseStatement overload does, for Android's SQLiteStatement, so
        // the two must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        SyncData.Action action = entity.getAction();
        if (action != null) {
            stmt.bindLong(2, actionConverter.convertToDatabaseValue(action));
        }
 
        java.util.Date time = entity.getTime();
        if (time != null) {
            stmt.bindLong(3, time.getTime());
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(4, category);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(5, uuid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id gives null, not a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SyncData readEntity(Cursor cursor, int offset) {
        // offset lets this row's columns start past others in the cursor, and the fields are read
        // at offset+0 through offset+4 in ordinal order.
        SyncData entity = new SyncData(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : actionConverter.convertToEntityProperty(cursor.getInt(offset + 1)), // action
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // time
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // category
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // uuid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SyncData entity, int offset) {
        // Overwrites every field of the given entity, setting a field back to null when its column
        // is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAction(cursor.isNull(offset + 1) ? null : actionConverter.convertToEntityProperty(cursor.getInt(offset + 1)));
        entity.setTime(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setCategory(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUuid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(SyncData entity, long rowId) {
        // The rowId SQLite assigned on insert becomes the entity's id, so an entity inserted
        // without an id gets its key here.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SyncData entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    @Override
    public boolean hasKey(SyncData entity) {
        // An entity whose id is null counts as having no key yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows of these entities.
        return true;
    }
    
}
