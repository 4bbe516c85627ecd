/*
 * Maps BrewPrint objects to rows of the BREW_PRINT SQLite table for greenDAO's AbstractDao, keyed
 * by a Long id. createTable and dropTable manage the schema. When saving, AbstractDao calls a
 * bindValues overload to fill statement parameters from the entity; when loading, it calls readKey
 * and readEntity to turn cursor columns back into entities. Everything rests on one column order:
 * Properties ordinal n, schema column n, statement parameter n + 1 and cursor column offset + n
 * all mean the same field, so adding or moving a field means editing all of these together.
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
 * DAO for table "BREW_PRINT".
*/
public class BrewPrintDao extends AbstractDao<BrewPrint, Long> {

    /**
     * The create, drop and index SQL below spell out the table name themselves, so changing this
     * constant alone does not rename the table.
     */
    public static final String TABLENAME = "BREW_PRINT";

    /**
     * Properties of entity BrewPrint.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the only property with the primary-key flag set; its column is _id, which
         * the schema declares INTEGER PRIMARY KEY.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * This column is covered by the unique index that createTable builds, so two rows cannot
         * share a non-null uuid.
         */
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        /**
         * Fields with primitive types, like this double, get NOT NULL columns and are bound and
         * read without null checks. String, Long and Date fields get nullable columns.
         */
        public final static Property FinalWeight = new Property(3, double.class, "finalWeight", false, "FINAL_WEIGHT");
        public final static Property AvgFlowRate = new Property(4, double.class, "avgFlowRate", false, "AVG_FLOW_RATE");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property Temp = new Property(6, double.class, "temp", false, "TEMP");
        public final static Property Grind = new Property(7, String.class, "grind", false, "GRIND");
        /**
         * Stored in an INTEGER column; bindValues widens it to long and the readers narrow it back
         * with getInt.
         */
        public final static Property Tasty = new Property(8, int.class, "tasty", false, "TASTY");
        public final static Property Note = new Property(9, String.class, "note", false, "NOTE");
        /**
         * Date properties are stored as INTEGER epoch milliseconds, not as text.
         */
        public final static Property BrewedAt = new Property(10, java.util.Date.class, "brewedAt", false, "BREWED_AT");
        public final static Property TotalTime = new Property(11, long.class, "totalTime", false, "TOTAL_TIME");
        public final static Property CreatedAt = new Property(12, java.util.Date.class, "createdAt", false, "CREATED_AT");
        public final static Property UpdatedAt = new Property(13, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property PhotoNames = new Property(14, String.class, "photoNames", false, "PHOTO_NAMES");
        public final static Property PhotoUrls = new Property(15, String.class, "photoUrls", false, "PHOTO_URLS");
        public final static Property WeightFileUrl = new Property(16, String.class, "weightFileUrl", false, "WEIGHT_FILE_URL");
        /**
         * Booleans are stored as INTEGER 0 or 1; the readers treat any nonzero value as true.
         */
        public final static Property RemoteExist = new Property(17, boolean.class, "remoteExist", false, "REMOTE_EXIST");
        public final static Property IsMasterprint = new Property(18, boolean.class, "isMasterprint", false, "IS_MASTERPRINT");
        public final static Property FromMasterprint = new Property(19, String.class, "fromMasterprint", false, "FROM_MASTERPRINT");
        public final static Property ParseObjectId = new Property(20, String.class, "parseObjectId", false, "PARSE_OBJECT_ID");
        public final static Property GhostGrade = new Property(21, double.class, "ghostGrade", false, "GHOST_GRADE");
        public final static Property Os = new Property(22, String.class, "os", false, "OS");
        public final static Property App = new Property(23, String.class, "app", false, "APP");
        public final static Property AppVersion = new Property(24, String.class, "appVersion", false, "APP_VERSION");
        public final static Property Latitude = new Property(25, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(26, double.class, "longitude", false, "LONGITUDE");
        public final static Property Dripper = new Property(27, String.class, "dripper", false, "DRIPPER");
        public final static Property Pot = new Property(28, String.class, "pot", false, "POT");
        public final static Property Bean = new Property(29, String.class, "bean", false, "BEAN");
        public final static Property BeanWeight = new Property(30, double.class, "beanWeight", false, "BEAN_WEIGHT");
        public final static Property ReplicationScore = new Property(31, double.class, "replicationScore", false, "REPLICATION_SCORE");
        public final static Property ScoringVersion = new Property(32, String.class, "scoringVersion", false, "SCORING_VERSION");
        public final static Property VisualizationVersion = new Property(33, String.class, "visualizationVersion", false, "VISUALIZATION_VERSION");
        public final static Property FlavorNote = new Property(34, String.class, "flavorNote", false, "FLAVOR_NOTE");
        /**
         * Ordinal 35 is the last. A new property would need ordinal 36, a matching schema column,
         * parameter 37 in both bindValues overloads and column offset + 36 in both readEntity
         * methods.
         */
        public final static Property WeightData = new Property(35, String.class, "weightData", false, "WEIGHT_DATA");
    }


    public BrewPrintDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * DaoSession uses this form and passes itself, so the DAO is tied to that session.
     */
    public BrewPrintDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix goes on both the table and its unique index. With ifNotExists true, the
        // whole method can run against a database that already has both without failing. With
        // false, an existing table makes the first statement fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite treats it as the rowid and assigns one when an
        // insert leaves it NULL. The unique index that follows makes an insert fail on a second
        // equal non-null UUID, while SQLite still lets any number of rows have a NULL UUID.
        db.execSQL("CREATE TABLE " + constraint + "\"BREW_PRINT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"UUID\" TEXT," + // 1: uuid
                "\"USER_ID\" TEXT," + // 2: userId
                "\"FINAL_WEIGHT\" REAL NOT NULL ," + // 3: finalWeight
                "\"AVG_FLOW_RATE\" REAL NOT NULL ," + // 4: avgFlowRate
                "\"NAME\" TEXT," + // 5: name
                "\"TEMP\" REAL NOT NULL ," + // 6: temp
                "\"GRIND\" TEXT," + // 7: grind
                "\"TASTY\" INTEGER NOT NULL ," + // 8: tasty
                "\"NOTE\" TEXT," + // 9: note
                "\"BREWED_AT\" INTEGER," + // 10: brewedAt
                "\"TOTAL_TIME\" INTEGER NOT NULL ," + // 11: totalTime
                "\"CREATED_AT\" INTEGER," + // 12: createdAt
                "\"UPDATED_AT\" INTEGER," + // 13: updatedAt
                "\"PHOTO_NAMES\" TEXT," + // 14: photoNames
                "\"PHOTO_URLS\" TEXT," + // 15: photoUrls
                "\"WEIGHT_FILE_URL\" TEXT," + // 16: weightFileUrl
                "\"REMOTE_EXIST\" INTEGER NOT NULL ," + // 17: remoteExist
                "\"IS_MASTERPRINT\" INTEGER NOT NULL ," + // 18: isMasterprint
                "\"FROM_MASTERPRINT\" TEXT," + // 19: fromMasterprint
                "\"PARSE_OBJECT_ID\" TEXT," + // 20: parseObjectId
                "\"GHOST_GRADE\" REAL NOT NULL ," + // 21: ghostGrade
                "\"OS\" TEXT," + // 22: os
                "\"APP\" TEXT," + // 23: app
                "\"APP_VERSION\" TEXT," + // 24: appVersion
                "\"LATITUDE\" REAL NOT NULL ," + // 25: latitude
                "\"LONGITUDE\" REAL NOT NULL ," + // 26: longitude
                "\"DRIPPER\" TEXT," + // 27: dripper
                "\"POT\" TEXT," + // 28: pot
                "\"BEAN\" TEXT," + // 29: bean
                "\"BEAN_WEIGHT\" REAL NOT NULL ," + // 30: beanWeight
                "\"REPLICATION_SCORE\" REAL NOT NULL ," + // 31: replicationScore
                "\"SCORING_VERSION\" TEXT," + // 32: scoringVersion
                "\"VISUALIZATION_VERSION\" TEXT," + // 33: visualizationVersion
                "\"FLAVOR_NOTE\" TEXT," + // 34: flavorNote
                "\"WEIGHT_DATA\" TEXT);"); // 35: weightData
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_BREW_PRINT_UUID ON \"BREW_PRINT\"" +
                " (\"UUID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, the statement fails when the table is absent; SQLite removes the UUID
        // index together with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BREW_PRINT\"";
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement from the entity. Parameter numbers are one more than the
     * property ordinals because SQL parameters count from 1, so id (ordinal 0) goes to 1 and
     * weightData (ordinal 35) goes to 36.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, BrewPrint entity) {
        // The statement is reused from one entity to the next, and null fields are skipped rather
        // than bound. Without clearing, a null field would be written with the previous entity's
        // value; after clearing, every skipped parameter is NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, which lets SQLite pick the row id on insert;
        // updateKeyAfterInsert then copies it back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
        // Primitive fields are always bound, so an unset weight is stored as 0.0 rather than NULL,
        // matching the NOT NULL column.
        stmt.bindDouble(4, entity.getFinalWeight());
        stmt.bindDouble(5, entity.getAvgFlowRate());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
        stmt.bindDouble(7, entity.getTemp());
 
        String grind = entity.getGrind();
        if (grind != null) {
            stmt.bindString(8, grind);
        }
        stmt.bindLong(9, entity.getTasty());
 
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(10, note);
        }
 
        java.util.Date brewedAt = entity.getBrewedAt();
        // Dates go in as getTime() milliseconds and readEntity rebuilds them with new
        // Date(millis), so the round trip keeps millisecond precision.
        if (brewedAt != null) {
            stmt.bindLong(11, brewedAt.getTime());
        }
        // totalTime is a primitive long and is bound even when it is zero.
        stmt.bindLong(12, entity.getTotalTime());
 
        java.util.Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindLong(13, createdAt.getTime());
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(14, updatedAt.getTime());
        }
 
        String photoNames = entity.getPhotoNames();
        if (photoNames != null) {
            stmt.bindString(15, photoNames);
        }
 
        String photoUrls = entity.getPhotoUrls();
        if (photoUrls != null) {
            stmt.bindString(16, photoUrls);
        }
 
        String weightFileUrl = entity.getWeightFileUrl();
        if (weightFileUrl != null) {
            stmt.bindString(17, weightFileUrl);
        }
        // true becomes 1 and false becomes 0 for the INTEGER NOT NULL column.
        stmt.bindLong(18, entity.getRemoteExist() ? 1L: 0L);
        stmt.bindLong(19, entity.getIsMasterprint() ? 1L: 0L);
 
        String fromMasterprint = entity.getFromMasterprint();
        if (fromMasterprint != null) {
            stmt.bindString(20, fromMasterprint);
        }
 
        String parseObjectId = entity.getParseObjectId();
        if (parseObjectId != null) {
            stmt.bindString(21, parseObjectId);
        }
        stmt.bindDouble(22, entity.getGhostGrade());
 
        String os = entity.getOs();
        if (os != null) {
            stmt.bindString(23, os);
        }
 
        String app = entity.getApp();
        if (app != null) {
            stmt.bindString(24, app);
        }
 
        String appVersion = entity.getAppVersion();
        if (appVersion != null) {
            stmt.bindString(25, appVersion);
        }
        // Latitude and longitude are NOT NULL doubles, so an entity whose coordinates were never
        // set is stored with 0.0 for both, which reads back the same as a real 0.0.
        stmt.bindDouble(26, entity.getLatitude());
        stmt.bindDouble(27, entity.getLongitude());
 
        String dripper = entity.getDripper();
        if (dripper != null) {
            stmt.bindString(28, dripper);
        }
 
        String pot = entity.getPot();
        if (pot != null) {
            stmt.bindString(29, pot);
        }
 
        String bean = entity.getBean();
        if (bean != null) {
            stmt.bindString(30, bean);
        }
        stmt.bindDouble(31, entity.getBeanWeight());
        stmt.bindDouble(32, entity.getReplicationScore());
 
        String scoringVersion = entity.getScoringVersion();
        if (scoringVersion != null) {
            stmt.bindString(33, scoringVersion);
        }
 
        String visualizationVersion = entity.getVisualizationVersion();
        if (visualizationVersion != null) {
            stmt.bindString(34, visualizationVersion);
        }
 
        String flavorNote = entity.getFlavorNote();
        if (flavorNote != null) {
            stmt.bindString(35, flavorNote);
        }
 
        String weightData = entity.getWeightData();
        if (weightData != null) {
            // Parameter 36 is the last one, matching the 36 columns of the schema.
            stmt.bindString(36, weightData);
        }
    }

    /**
     * Makes the same bindings as the DatabaseStatement overload, here for Android's own
     * SQLiteStatement. The two bodies must stay identical field by field, or rows written through
     * one path would differ from rows written through the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, BrewPrint entity) {
        // Cleared for the same reason as in the other overload: skipped null fields must end up
        // NULL rather than keep earlier values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
        stmt.bindDouble(4, entity.getFinalWeight());
        stmt.bindDouble(5, entity.getAvgFlowRate());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
        stmt.bindDouble(7, entity.getTemp());
 
        String grind = entity.getGrind();
        if (grind != null) {
            stmt.bindString(8, grind);
        }
        stmt.bindLong(9, entity.getTasty());
 
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(10, note);
        }
 
        // Same millisecond encoding as the DatabaseStatement overload.
        java.util.Date brewedAt = entity.getBrewedAt();
        if (brewedAt != null) {
            stmt.bindLong(11, brewedAt.getTime());
        }
        stmt.bindLong(12, entity.getTotalTime());
 
        java.util.Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindLong(13, createdAt.getTime());
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(14, updatedAt.getTime());
        }
 
        String photoNames = entity.getPhotoNames();
        if (photoNames != null) {
            stmt.bindString(15, photoNames);
        }
 
        String photoUrls = entity.getPhotoUrls();
        if (photoUrls != null) {
            stmt.bindString(16, photoUrls);
        }
 
        String weightFileUrl = entity.getWeightFileUrl();
        if (weightFileUrl != null) {
            stmt.bindString(17, weightFileUrl);
        }
        // Same 1/0 encoding as the other overload; readEntity decodes it with getShort(...) != 0.
        stmt.bindLong(18, entity.getRemoteExist() ? 1L: 0L);
        stmt.bindLong(19, entity.getIsMasterprint() ? 1L: 0L);
 
        String fromMasterprint = entity.getFromMasterprint();
        if (fromMasterprint != null) {
            stmt.bindString(20, fromMasterprint);
        }
 
        String parseObjectId = entity.getParseObjectId();
        if (parseObjectId != null) {
            stmt.bindString(21, parseObjectId);
        }
        stmt.bindDouble(22, entity.getGhostGrade());
 
        String os = entity.getOs();
        if (os != null) {
            stmt.bindString(23, os);
        }
 
        String app = entity.getApp();
        if (app != null) {
            stmt.bindString(24, app);
        }
 
        String appVersion = entity.getAppVersion();
        if (appVersion != null) {
            stmt.bindString(25, appVersion);
        }
        stmt.bindDouble(26, entity.getLatitude());
        stmt.bindDouble(27, entity.getLongitude());
 
        String dripper = entity.getDripper();
        if (dripper != null) {
            stmt.bindString(28, dripper);
        }
 
        String pot = entity.getPot();
        if (pot != null) {
            stmt.bindString(29, pot);
        }
 
        String bean = entity.getBean();
        if (bean != null) {
            stmt.bindString(30, bean);
        }
        stmt.bindDouble(31, entity.getBeanWeight());
        stmt.bindDouble(32, entity.getReplicationScore());
 
        String scoringVersion = entity.getScoringVersion();
        if (scoringVersion != null) {
            stmt.bindString(33, scoringVersion);
        }
 
        String visualizationVersion = entity.getVisualizationVersion();
        if (visualizationVersion != null) {
            stmt.bindString(34, visualizationVersion);
        }
 
        String flavorNote = entity.getFlavorNote();
        if (flavorNote != null) {
            stmt.bindString(35, flavorNote);
        }
 
        String weightData = entity.getWeightData();
        if (weightData != null) {
            // Parameter 36 again, the same numbering as the other overload.
            stmt.bindString(36, weightData);
        }
    }

    /**
     * Reads only the id column at offset, and a NULL there gives a null key. offset is where this
     * entity's columns begin in the cursor row: 0 for a plain query on this table, and larger when
     * its columns come after others in the row.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new entity through BrewPrint's all-fields constructor, so the argument order must
     * match that constructor's parameter order exactly. Nullable columns are checked with isNull
     * first and give null; primitive columns are read directly because the schema declares them
     * NOT NULL. For example, with offset 36, id is read from column 36 and weightData from column
     * 71.
     */
    @Override
    public BrewPrint readEntity(Cursor cursor, int offset) {
        BrewPrint entity = new BrewPrint( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uuid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userId
            cursor.getDouble(offset + 3), // finalWeight
            cursor.getDouble(offset + 4), // avgFlowRate
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.getDouble(offset + 6), // temp
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // grind
            cursor.getInt(offset + 8), // tasty
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // note
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // brewedAt
            cursor.getLong(offset + 11), // totalTime
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)), // createdAt
            cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)), // updatedAt
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // photoNames
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // photoUrls
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // weightFileUrl
            cursor.getShort(offset + 17) != 0, // remoteExist
            cursor.getShort(offset + 18) != 0, // isMasterprint
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // fromMasterprint
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // parseObjectId
            cursor.getDouble(offset + 21), // ghostGrade
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // os
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // app
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // appVersion
            cursor.getDouble(offset + 25), // latitude
            cursor.getDouble(offset + 26), // longitude
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // dripper
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // pot
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // bean
            cursor.getDouble(offset + 30), // beanWeight
            cursor.getDouble(offset + 31), // replicationScore
            cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32), // scoringVersion
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // visualizationVersion
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // flavorNote
            cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35) // weightData
        );
        return entity;
    }
     
    /**
     * Refills an existing entity in place from the same columns, so an object already held
     * elsewhere takes on the database values. Every mapped field is overwritten, including id.
     */
    @Override
    public void readEntity(Cursor cursor, BrewPrint entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // finalWeight has no isNull check, since its NOT NULL column cannot hold a NULL.
        entity.setFinalWeight(cursor.getDouble(offset + 3));
        entity.setAvgFlowRate(cursor.getDouble(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTemp(cursor.getDouble(offset + 6));
        entity.setGrind(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTasty(cursor.getInt(offset + 8));
        entity.setNote(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setBrewedAt(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        entity.setTotalTime(cursor.getLong(offset + 11));
        entity.setCreatedAt(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setUpdatedAt(cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)));
        entity.setPhotoNames(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setPhotoUrls(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setWeightFileUrl(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        // Any nonzero stored value reads as true.
        entity.setRemoteExist(cursor.getShort(offset + 17) != 0);
        entity.setIsMasterprint(cursor.getShort(offset + 18) != 0);
        entity.setFromMasterprint(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setParseObjectId(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setGhostGrade(cursor.getDouble(offset + 21));
        entity.setOs(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setApp(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setAppVersion(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setLatitude(cursor.getDouble(offset + 25));
        entity.setLongitude(cursor.getDouble(offset + 26));
        entity.setDripper(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setPot(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setBean(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setBeanWeight(cursor.getDouble(offset + 30));
        entity.setReplicationScore(cursor.getDouble(offset + 31));
        entity.setScoringVersion(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
        entity.setVisualizationVersion(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setFlavorNote(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        // Column offset + 35 is the last one this entity uses, so anything after it in the row
        // starts at offset + 36.
        entity.setWeightData(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
     }
    
    /**
     * rowId is the value SQLite returned for the insert. Because _id is INTEGER PRIMARY KEY, it
     * equals the stored _id, and writing it into the entity lets later updates and deletes, which
     * locate the row by id, find it.
     */
    @Override
    protected final Long updateKeyAfterInsert(BrewPrint entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns null both for a null entity and for one not yet inserted, so a caller cannot tell
     * these two cases apart from the result.
     */
    @Override
    public Long getKey(BrewPrint entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this method needs a non-null entity. A false result means the entity has no
     * id yet, for example before its first insert.
     */
    @Override    
    public boolean hasKey(BrewPrint entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true tells AbstractDao that BrewPrint objects are mutable, which the setters used
     * by readEntity and updateKeyAfterInsert rely on.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
