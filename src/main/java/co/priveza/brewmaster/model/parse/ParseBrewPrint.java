package co.priveza.brewmaster.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Server class name these objects are stored under, distinct from the Java class name; the COL_
 * constants are field keys inside that class.
 */
@ParseClassName("brewprint2")
public class ParseBrewPrint extends ParseObject {

    /** The app. */
    public static final String COL_APP = "app";
    /** The app version. */
    public static final String COL_APP_VERSION = "appVersion";
    /** The avg flow rate. */
    public static final String COL_AVG_FLOW_RATE = "avgFlowRate";
    /** The bean. */
    public static final String COL_BEAN = "bean";
    /** The bean weight. */
    public static final String COL_BEAN_WEIGHT = "beanWeight";
    /** The brewed at. */
    public static final String COL_BREWED_AT = "brewedAt";
    /** The dripper. */
    public static final String COL_DRIPPER = "dripper";
    /** The final weight. */
    public static final String COL_FINAL_WEIGHT = "finalWeight";
    /** The flavor note. */
    public static final String COL_FLAVOR_NOTE = "flavorNote";
    /** The is masterprint. */
    public static final String COL_IS_MASTERPRINT = "isMasterprint";
    /** The from masterprint. */
    public static final String COL_FROM_MASTERPRINT = "fromMasterprint";
    /** The ghost grade. */
    public static final String COL_GHOST_GRADE = "ghostGrade";
    /** The grind. */
    public static final String COL_GRIND = "grind";
    /** The location. */
    public static final String COL_LOCATION = "location";
    /** The name. */
    public static final String COL_NAME = "name";
    /** The note. */
    public static final String COL_NOTE = "note";
    /** The os. */
    public static final String COL_OS = "os";
    /** The photos. */
    public static final String COL_PHOTOS = "photos";
    /** The pot. */
    public static final String COL_POT = "pot";
    /** The replication score. */
    public static final String COL_REPLICATION_SCORE = "replicationScore";
    /** The score version. */
    public static final String COL_SCORE_VERSION = "scoringVersion";
    /** The tasty. */
    public static final String COL_TASTY = "tasty";
    /** The temp. */
    public static final String COL_TEMP = "temp";
    /** The total time. */
    public static final String COL_TOTAL_TIME = "totalTime";
    /** The user id. */
    public static final String COL_USER_ID = "userId";
    /** The uuid. */
    public static final String COL_UUID = "uuid";
    /** The visualization version. */
    public static final String COL_VISUALIZATION_VERSION = "visualizationVersion";
    /** The weight data. */
    public static final String COL_WEIGHT_DATA = "weightData"; 
    /** The weight file. */
    public static final String COL_WEIGHT_FILE = "weightFile";

    /**
     * Gets the uuid associated with this brewprint.
     *
     * @return the uuid
     */
    public String getUuid() {
        // Reads as null when the field is unset or holds a non-string value.
        return this.getString(COL_UUID);
    }

    /**
     * Sets the uuid associated with this brewprint.
     *
     * @param uuid the new uuid
     */
    public void setUuid(String uuid) {
        this.put(COL_UUID, uuid);
    }

    /**
     * Gets the user ID associated with this brewprint.
     *
     * @return the user ID
     */
    public String getUserId() {
        return this.getString(COL_USER_ID);
    }

    /**
     * Sets the user ID associated with this brewprint.
     *
     * @param userId the new user id
     */
    public void setUserId(String userId) {
        this.put(COL_USER_ID, userId);
    }

    /**
     * Gets the final weight.
     *
     * @return the final weight
     */
    public double getFinalWeight() {
        // An unset or non-numeric field reads as 0, so a missing weight cannot be told apart from
        // a real zero.
        return getDouble(COL_FINAL_WEIGHT);
    }

    /**
     * Sets the final weight.
     *
     * @param finalWeight the new final weight
     */
    public void setFinalWeight(double finalWeight) {
        this.put(COL_FINAL_WEIGHT, finalWeight);
    }

    /**
     * Gets the average flow rate.
     *
     * @return the avg flow rate
     */
    public double getAvgFlowRate() {
        return getDouble(COL_AVG_FLOW_RATE);
    }

    /**
     * Sets the average flow rate.
     *
     * @param avgFlowRate the new avg flow rate
     */
    public void setAvgFlowRate(double avgFlowRate) {
        this.put(COL_AVG_FLOW_RATE, avgFlowRate);
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return getString(COL_NAME);
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name) {
        this.put(COL_NAME, name);
    }

    /**
     * Gets the temperature.
     *
     * @return the temp
     */
    public double getTemp() {
        return getDouble(COL_TEMP);
    }

    /**
     * Sets the temperature.
     *
     * @param temp the new temp
     */
    public void setTemp(double temp) {
        this.put(COL_TEMP, temp);
    }

    /**
     * Gets the grind.
     *
     * @return the grind
     */
    public String getGrind() {
        return this.getString(COL_GRIND);
    }

    /**
     * Sets the grind.
     *
     * @param grind the new grind
     */
    public void setGrind(String grind) {
        this.put(COL_GRIND, grind);
    }

    /**
     * Gets the tasty.
     *
     * @return the tasty
     */
    public int getTasty() {
        // Reads as 0 when unset, like the double getters.
        return getInt(COL_TASTY);
    }

    /**
     * Sets the tasty.
     *
     * @param tasty the new tasty
     */
    public void setTasty(int tasty) {
        this.put(COL_TASTY, tasty);
    }

    /**
     * Gets the note.
     *
     * @return the note
     */
    public String getNote() {
        return getString(COL_NOTE);
    }

    /**
     * Sets the note.
     *
     * @param note the new note
     */
    public void setNote(String note) {
        this.put(COL_NOTE, note);
    }

    /**
     * Gets the brewed at.
     *
     * @return the brewed at
     */
    public Date getBrewedAt() {
        return getDate(COL_BREWED_AT);
    }

    /**
     * Sets the brewed at.
     *
     * @param brewedAt the new brewed at
     */
    public void setBrewedAt(Date brewedAt) {
        this.put(COL_BREWED_AT, brewedAt);
    }

    /**
     * Gets the total time.
     *
     * @return the total time
     */
    public long getTotalTime() {
        // Reads as 0 when unset.
        return getLong(COL_TOTAL_TIME);
    }

    /**
     * Sets the total time.
     *
     * @param totalTime the new total time
     */
    public void setTotalTime(long totalTime) {
        this.put(COL_TOTAL_TIME, totalTime);
    }

    /**
     * Gets the weight file.
     *
     * @return the weight file
     */
    public ParseFile getWeightFile() {
        return this.getParseFile(COL_WEIGHT_FILE);
    }

    /**
     * Sets the weight file.
     *
     * @param weightFile the new weight file
     */
    public void setWeightFile(ParseFile weightFile) {
        this.put(COL_WEIGHT_FILE, weightFile);
    }

    /**
     * Gets the photos associated with this brewprint.
     *
     * @return the photos
     */
    public List<ParseFile> getPhotos() {
        // Null when unset. The element type is not checked, so items that are not ParseFile
        // surface only when a caller uses them.
        return getList(COL_PHOTOS);
    }

    /**
     * Sets the photos associated with this brewprint.
     *
     * @param photos the new photos
     */
    public void setPhotos(List<ParseFile> photos) {
        this.put(COL_PHOTOS, photos);
    }

    /**
     * Checks to see if this brew is a master brew.
     *
     * @return true, if is master print
     */
    public boolean isMasterPrint() {
        // The flag is only read when the build's application id matches the base one
        if ("brewmaster".equals("brewmaster_jp")) {
            // The two literals compared above always differ, so this branch never runs and the
            // method always returns false; a flag written by setIsMasterPrint is never read back
            // here, and toString always prints false.
            return getBoolean(COL_IS_MASTERPRINT);
        } else {
            return false;
        }
    }

    /**
     * Sets this brew as a master brew.
     *
     * @param isMasterprint the new checks if is masterprint
     */
    public void setIsMasterPrint(boolean isMasterprint) {
        // Still stored on the server even though isMasterPrint never reports it.
        this.put(COL_IS_MASTERPRINT, isMasterprint);
    }

    /**
     * Gets the master brew this brew was based on.
     *
     * @return the from masterprint
     */
    public ParseObject getFromMasterPrint() {
        return this.getParseObject(COL_FROM_MASTERPRINT);
    }

    /**
     * Sets the master brew this brew was based on.
     *
     * @param fromMaster the new from masterprint
     */
    public void setFromMasterPrint(ParseObject fromMaster) {
        this.put(COL_FROM_MASTERPRINT, fromMaster);
    }

    /**
     * Gets the ghost grade associated with this brew.
     *
     * @return the ghost grade
     */
    public double getGhostGrade() {
        return this.getDouble(COL_GHOST_GRADE);
    }

    /**
     * Sets the ghost grade associated with this brew.
     *
     * @param ghostGrade the new ghost grade
     */
    public void setGhostGrade(double ghostGrade) {
        this.put(COL_GHOST_GRADE, ghostGrade);
    }

    /**
     * Gets the OS.
     *
     * @return the os
     */
    public String getOs() {
        return getString(COL_OS);
    }

    /**
     * Sets the OS.
     *
     * @param os the new os
     */
    public void setOs(String os) {
        this.put(COL_OS, os);
    }

    /**
     * Gets the app.
     *
     * @return the app
     */
    public String getApp() {
        return getString(COL_APP);
    }

    /**
     * Sets the app.
     *
     * @param app the new app
     */
    public void setApp(String app) {
        this.put(COL_APP, app);
    }

    /**
     * Gets the app version.
     *
     * @return the app version
     */
    public String getAppVersion() {
        return getString(COL_APP_VERSION);
    }

    /**
     * Sets the app version.
     *
     * @param appVersion the new app version
     */
    public void setAppVersion(String appVersion) {
        this.put(COL_APP_VERSION, appVersion);
    }

    /**
     * Gets the location.
     *
     * @return the location
     */
    public ParseGeoPoint getLocation() {
        // Null when no location was saved.
        return this.getParseGeoPoint(COL_LOCATION);
    }

    /**
     * Sets the location.
     *
     * @param location the new location
     */
    public void setLocation(ParseGeoPoint location) {
        this.put(COL_LOCATION, location);
    }

    /**
     * Gets the bean used in this brew.
     *
     * @return the bean
     */
    public String getBean() {
        return this.getString(COL_BEAN);
    }

    /**
     * Sets the bean used in this brew.
     *
     * @param bean the new bean
     */
    public void setBean(String bean) {
        this.put(COL_BEAN, bean);
    }

    /**
     * Gets the bean weight used in this brew.
     *
     * @return the bean weight
     */
    public double getBeanWeight() {
        return this.getDouble(COL_BEAN_WEIGHT);
    }

    /**
     * Sets the bean weight used in this brew.
     *
     * @param beanWeight the new bean weight
     */
    public void setBeanWeight(double beanWeight) {
        this.put(COL_BEAN_WEIGHT, beanWeight);
    }

    /**
     * Gets the dripper type used in this brew.
     *
     * @return the dripper
     */
    public String getDripper() {
        return this.getString(COL_DRIPPER);
    }

    /**
     * Sets the dripper type used in this brew.
     *
     * @param dripper the new dripper
     */
    public void setDripper(String dripper) {
        this.put(COL_DRIPPER, dripper);
    }

    /**
     * Gets the pot type used in this brew.
     *
     * @return the pot
     */
    public String getPot() {
        return this.getString(COL_POT);
    }

    /**
     * Sets the pot type used in this brew.
     *
     * @param pot the new pot
     */
    public void setPot(String pot) {
        this.put(COL_POT, pot);
    }

    /**
     * Gets the replication score.
     *
     * @return the replication score
     */
    public double getReplicationScore() {
        return this.getDouble(COL_REPLICATION_SCORE);
    }

    /**
     * Sets the replication score.
     *
     * @param replicationScore the new replication score
     */
    public void setReplicationScore(double replicationScore) {
        this.put(COL_REPLICATION_SCORE, replicationScore);
    }

    /**
     * Gets the scoring version.
     *
     * @return the scoring version
     */
    public String getScoreVersion() {
        // The stored key is "scoringVersion", not the method's name, so queries must go through
        // COL_SCORE_VERSION.
        return this.getString(COL_SCORE_VERSION);
    }

    /**
     * Sets the scoring version.
     *
     * @param scoreVersion the new scoring version
     */
    public void setScoreVersion(String scoreVersion) {
        this.put(COL_SCORE_VERSION, scoreVersion);
    }

    /**
     * Gets the visualization version.
     *
     * @return the visualization version
     */
    public String getVisualizationVersion() {
        return this.getString(COL_VISUALIZATION_VERSION);
    }

    /**
     * Sets the visualization version.
     *
     * @param visualizationVersion the new visualization version
     */
    public void setVisualizationVersion(String visualizationVersion) {
        this.put(COL_VISUALIZATION_VERSION, visualizationVersion);
    }

    /**
     * Gets the flavor note.
     *
     * @return the flavor note
     */
    public List<String> getFlavorNote() {
        // Null when unset; elements are not checked to be strings.
        return this.getList(COL_FLAVOR_NOTE);
    }

    /**
     * Sets the flavor Note.
     *
     * @param flavorNote the new flavor note
     */
    public void setFlavorNote(List<String> flavorNote) {
        this.put(COL_FLAVOR_NOTE, flavorNote);
    }

    /**
     * Gets the weight data.
     *
     * @return the weight data
     */
    public List<Double> getWeightData() {
        // Whole numbers can come back from the server as Integer and others as Double, so both are
        // accepted and widened; any other element type, null included, is dropped. Example: [1,
        // 2.5, "x"] gives [1.0, 2.5].
        List dataList = getList(COL_WEIGHT_DATA);
        List<Double> weightData = new ArrayList<Double>();
        if (dataList != null && dataList.size() != 0) {
            for (Object weight : dataList) {
                if (weight instanceof Double) {
                    weightData.add((Double) weight);
                } else if (weight instanceof Integer) {
                    weightData.add(Double.valueOf((Integer) weight));
                }
            }
        }
        // Always a new list, empty rather than null when the field is missing or empty; changing
        // it does not change the stored field.
        return weightData;
    }

    /**
     * Sets the weight data.
     *
     * @param weightData the new weight data
     */
    public void setWeightData(List weightData) {
        // Stored as given without element checks; on read, getWeightData keeps only the Double and
        // Integer elements.
        this.put(COL_WEIGHT_DATA, weightData);
    }

    @Override
    public String toString() {
        // Built from the getters, so unset numbers print as 0 and weight data shows only the
        // elements getWeightData keeps. %f prints six decimals, so 12.5 appears as 12.500000.
        return String.format("ParseBrewPrint: " +
                        "objectId=%s, uuid=%s, userId=%s, avgFlowRate=%f, note=%s, grind=%s, temp=%f, brewedAt=%s," +
                        " totalTime=%d, tasty=%d, name=%s, finalWeight=%f, isMasterprint=%s, ghostGrade=%f, " +
                        "os=%s, app=%s, appVersion=%s, flavorNote=%s, weightData=%s",
                this.getObjectId(),
                this.getUuid(),
                this.getUserId(),
                this.getAvgFlowRate(),
                this.getNote(),
                this.getGrind(),
                this.getTemp(),
                this.getBrewedAt(),
                this.getTotalTime(),
                this.getTasty(),
                this.getName(),
                this.getFinalWeight(),
                this.isMasterPrint(),
                this.getGhostGrade(),
                this.getOs(),
                this.getApp(),
                this.getAppVersion(),
                this.getFlavorNote(),
                this.getWeightData());
    }
}
