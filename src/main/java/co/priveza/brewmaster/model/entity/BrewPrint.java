/*
 * Holds one brew record as a mutable bean that can be packed into an Android Parcel, refreshed
 * from a ParseBrewPrint and turned into display strings such as a grade or a brew ratio. List data
 * is kept as single strings: photo names, photo URLs and flavor notes are comma-joined, and weight
 * samples are JSON array text, with list getters and setters converting each way. writeToParcel
 * and the Parcel constructor must stay in the same field order, since a Parcel carries no field
 * names. Other members are plain accessors with no shared state beyond the fields.
 */
package co.priveza.brewmaster.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import co.priveza.brewmaster.model.parse.ParseBrewPrint;
import co.priveza.brewmaster.utils.Flavor;

import com.parse.ParseFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every field is mutable and unsynchronized, so an instance shared across threads needs outside
 * locking.
 */
public class BrewPrint implements Parcelable {

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel; without it,
     * unmarshalling a BrewPrint fails at runtime.
     */
    public static final Creator<BrewPrint> CREATOR = new Creator<BrewPrint>() {
        @Override
        public BrewPrint createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which reads fields in the exact order
            // writeToParcel wrote them.
            return new BrewPrint(source);
        }

        @Override
        public BrewPrint[] newArray(int size) {
            return new BrewPrint[size];
        }
    };

    /**
     * Boxed so it can be null; writeToParcel maps null to -1 for the Parcel.
     */
    private Long id;
    private String uuid;
    private String userId;
    private double finalWeight;
    private double avgFlowRate;
    private String name;
    private double temp;
    private String grind;
    private int tasty;
    private String note;
    private Date brewedAt;
    private long totalTime;
    private Date createdAt;
    private Date updatedAt;
    /**
     * Comma-joined list kept index-aligned with photoUrls by modifyBrewPrint; null when there are
     * no photos.
     */
    private String photoNames;
    /**
     * Comma-joined list whose entries match photoNames by position.
     */
    private String photoUrls;
    private String weightFileUrl;
    private boolean remoteExist;
    private boolean isMasterprint;
    private String fromMasterprint;
    private String parseObjectId;
    private double ghostGrade;
    private String os;
    private String app;
    private String appVersion;
    private double latitude;
    private double longitude;
    private String dripper;
    private String pot;
    private String bean;
    private double beanWeight;
    private double replicationScore;
    private String scoringVersion;
    private String visualizationVersion;
    /**
     * Comma-joined flavor names, compared case-insensitively against Flavor.KEYS in
     * isFlavorSelected.
     */
    private String flavorNote;
    /**
     * JSON array text of doubles, set to "[]" rather than null when setWeightDataList gets no
     * values.
     */
    private String weightData;

    /**
     * Stores every argument as given, with no checks or copying; Date arguments stay shared with
     * the caller.
     */
    public BrewPrint(Long id, String uuid, String userId, double finalWeight, double avgFlowRate, String name,
                     double temp, String grind, int tasty, String note, Date brewedAt, long totalTime, Date createdAt,
                     Date updatedAt, String photoNames, String photoUrls, String weightFileUrl, boolean remoteExist,
                     boolean isMasterprint, String fromMasterprint, String parseObjectId, double ghostGrade,
                     String os, String app, String appVersion, double latitude, double longitude,
                     String dripper, String pot, String bean, double beanWeight,
                     double replicationScore, String scoringVersion, String visualizationVersion,
                     String flavorNote, String weightData) {
        this.id = id;
        this.uuid = uuid;
        this.userId = userId;
        this.finalWeight = finalWeight;
        this.avgFlowRate = avgFlowRate;
        this.name = name;
        this.temp = temp;
        this.grind = grind;
        this.tasty = tasty;
        this.note = note;
        this.brewedAt = brewedAt;
        this.totalTime = totalTime;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.photoNames = photoNames;
        this.photoUrls = photoUrls;
        this.weightFileUrl = weightFileUrl;
        this.remoteExist = remoteExist;
        this.isMasterprint = isMasterprint;
        this.fromMasterprint = fromMasterprint;
        this.parseObjectId = parseObjectId;
        this.ghostGrade = ghostGrade;
        this.os = os;
        this.app = app;
        this.appVersion = appVersion;
        this.latitude = latitude;
        this.longitude = longitude;
        this.dripper = dripper;
        this.pot = pot;
        this.bean = bean;
        this.beanWeight = beanWeight;
        this.replicationScore = replicationScore;
        this.scoringVersion = scoringVersion;
        this.visualizationVersion = visualizationVersion;
        this.flavorNote = flavorNote;
        this.weightData = weightData;
    }

    /**
     * Leaves every field at its Java default: null references, zero numbers and false flags.
     */
    public BrewPrint() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side only shifts every later read and corrupts the object.
     */
    public BrewPrint(Parcel in) {
        // -1 stands for a null id, 0 for a null date
        long rawValue = in.readLong();
        this.id = rawValue == -1 ? null : rawValue;
        this.uuid = in.readString();
        this.userId = in.readString();
        this.finalWeight = in.readDouble();
        this.avgFlowRate = in.readDouble();
        this.name = in.readString();
        this.temp = in.readDouble();
        this.grind = in.readString();
        this.tasty = in.readInt();
        this.note = in.readString();

        // A brewedAt written as 0 comes back as null here, so a Date at the epoch itself also
        // reads back as null.
        rawValue = in.readLong();
        this.brewedAt = rawValue == 0L ? null : new Date(rawValue);
        this.totalTime = in.readLong();

        rawValue = in.readLong();
        this.createdAt = rawValue == 0L ? null : new Date(rawValue);

        rawValue = in.readLong();
        this.updatedAt = rawValue == 0L ? null : new Date(rawValue);

        this.photoNames = in.readString();
        this.photoUrls = in.readString();
        this.weightFileUrl = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel.
        this.remoteExist = in.readInt() == 1;
        this.isMasterprint = in.readInt() == 1;
        this.fromMasterprint = in.readString();
        this.parseObjectId = in.readString();
        this.ghostGrade = in.readDouble();
        this.os = in.readString();
        this.app = in.readString();
        this.appVersion = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.dripper = in.readString();
        this.pot = in.readString();
        this.bean = in.readString();
        this.beanWeight = in.readDouble();
        this.replicationScore = in.readDouble();
        this.scoringVersion = in.readString();
        this.visualizationVersion = in.readString();
        this.flavorNote = in.readString();
        this.weightData = in.readString();
    }

    /**
     * Returns 0 because no file descriptors are written to the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null id becomes -1 so it fits a primitive long; the Parcel constructor turns -1 back
        // into null.
        dest.writeLong(this.id == null ? -1 : this.id);
        dest.writeString(this.uuid);
        dest.writeString(this.userId);
        dest.writeDouble(this.finalWeight);
        dest.writeDouble(this.avgFlowRate);
        dest.writeString(this.name);
        dest.writeDouble(this.temp);
        dest.writeString(this.grind);
        dest.writeInt(this.tasty);
        dest.writeString(this.note);
        // Null dates are written as 0 because a primitive long cannot hold null.
        dest.writeLong(this.brewedAt == null ? 0 : this.brewedAt.getTime());
        dest.writeLong(this.totalTime);
        dest.writeLong(this.createdAt == null ? 0 : this.createdAt.getTime());
        dest.writeLong(this.updatedAt == null ? 0 : this.updatedAt.getTime());
        dest.writeString(this.photoNames);
        dest.writeString(this.photoUrls);
        dest.writeString(this.weightFileUrl);
        dest.writeInt(this.remoteExist ? 1 : 0);
        dest.writeInt(this.isMasterprint ? 1 : 0);
        dest.writeString(this.fromMasterprint);
        dest.writeString(this.parseObjectId);
        dest.writeDouble(this.ghostGrade);
        dest.writeString(this.os);
        dest.writeString(this.app);
        dest.writeString(this.appVersion);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.dripper);
        dest.writeString(this.pot);
        dest.writeString(this.bean);
        dest.writeDouble(this.beanWeight);
        dest.writeDouble(this.replicationScore);
        dest.writeString(this.scoringVersion);
        dest.writeString(this.visualizationVersion);
        dest.writeString(this.flavorNote);
        dest.writeString(this.weightData);
    }

    @Override
    public String toString() {
        // Builds a debug string from most fields; %f prints six decimals, so a temp of 92.5 shows
        // as 92.500000, and a null id prints as null.
        return String.format("BrewPrint: id=%d, uuid=%s, avgFlowRate=%f, note=%s, grind=%s, temp=%f, " +
                        "brewedAt=%s, totalTime=%d, tasty=%d, name=%s, createdAt=%s, updatedAt=%s" +
                        ", finalWeight=%f, fromMasterprint=%s, isMasterprint=%s, ghostGrade=%f, os=%s" +
                        ", app=%s, appVersion=%s, bean=%s, photoNames=%s, photoUrls=%s, weightData=%s",
                getId(), getUuid(), getAvgFlowRate(), getNote(), getGrind(), getTemp(), getBrewedAt(),
                getTotalTime(), getTasty(), getName(), getCreatedAt(), getUpdatedAt(), getFinalWeight(),
                fromMasterprint, getIsMasterprint(), getGhostGrade(), getOs(), getApp(),
                getAppVersion(), getBean(), getPhotoNames(), getPhotoUrls(), getWeightData());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public double getFinalWeight() {
        return finalWeight;
    }

    public void setFinalWeight(double finalWeight) {
        this.finalWeight = finalWeight;
    }

    public double getAvgFlowRate() {
        return avgFlowRate;
    }

    public void setAvgFlowRate(double avgFlowRate) {
        this.avgFlowRate = avgFlowRate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getTemp() {
        return temp;
    }

    public void setTemp(double temp) {
        this.temp = temp;
    }

    public int getTasty() {
        return tasty;
    }

    public void setTasty(int tasty) {
        this.tasty = tasty;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getBrewedAt() {
        return brewedAt;
    }

    public void setBrewedAt(Date brewedAt) {
        this.brewedAt = brewedAt;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getPhotoNames() {
        return photoNames;
    }

    public void setPhotoNames(String photoNames) {
        this.photoNames = photoNames;
    }

    public String getPhotoUrls() {
        return photoUrls;
    }

    public void setPhotoUrls(String photoUrls) {
        this.photoUrls = photoUrls;
    }

    public String getWeightFileUrl() {
        return weightFileUrl;
    }

    public void setWeightFileUrl(String weightFileUrl) {
        this.weightFileUrl = weightFileUrl;
    }

    public boolean getRemoteExist() {
        return remoteExist;
    }

    public void setRemoteExist(boolean remoteExist) {
        this.remoteExist = remoteExist;
    }

    /**
     * Splits the stored string on commas and returns an empty ArrayList when it is null; a name
     * that itself contains a comma comes back as two entries.
     */
    public List<String> getPhotoNameList() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove on the result
        // without an UnsupportedOperationException.
        return photoNames == null ? new ArrayList<String>(): Arrays.asList(photoNames.split(","));
    }

    /**
     * Joins names with commas, for example ["a.jpg", "b.jpg"] becomes "a.jpg,b.jpg"; a null or
     * empty list stores null, which getPhotoNameList turns back into an empty list.
     */
    public void setPhotoNameList(List<String> photoNameList) {
        if (photoNameList == null || photoNameList.size() == 0) {
            photoNames = null;
        } else {
            photoNames = TextUtils.join(",", photoNameList);
        }
    }

    /**
     * Same split rules as getPhotoNameList, returning a fixed-size list or an empty ArrayList for
     * null.
     */
    public List<String> getPhotoUrlList() {
        return photoUrls == null ? new ArrayList<String>(): Arrays.asList(photoUrls.split(","));
    }

    /**
     * Null or empty input stores null; otherwise URLs are comma-joined in list order so they stay
     * aligned with photo names.
     */
    public void setPhotoUrlList(List<String> photoUrlList) {
        if (photoUrlList == null || photoUrlList.size() == 0) {
            photoUrls = null;
        } else {
            photoUrls = TextUtils.join(",", photoUrlList);
        }
    }

    public boolean getIsMasterprint() {
        // build flavor check: only the "brewmaster_jp" flavor reports masterprints
        if ("brewmaster".equals("brewmaster_jp")) {
            return isMasterprint;
        } else {
            return false;
        }
    }

    public void setIsMasterprint(boolean isMasterprint) {
        this.isMasterprint = isMasterprint;
    }

    public String getFromMasterprint() {
        return fromMasterprint;
    }

    public void setFromMasterprint(String fromMasterprint) {
        this.fromMasterprint = fromMasterprint;
    }

    public String getParseObjectId() {
        return parseObjectId;
    }

    public void setParseObjectId(String parseObjectId) {
        this.parseObjectId = parseObjectId;
    }

    public String getGrind() {
        return grind;
    }

    public void setGrind(String grind) {
        this.grind = grind;
    }

    public double getGhostGrade() {
        return ghostGrade;
    }

    public void setGhostGrade(double ghostGrade) {
        this.ghostGrade = ghostGrade;
    }

    /**
     * Returns the score with one decimal, a percent sign and a letter; it ignores this object's
     * fields and works only on its argument.
     */
    public String getGrade(double score) {
        // String.format uses the default locale, so the decimal separator may be a comma on some
        // devices.
        String scoreString = String.format("%.1f", score);
        String grade;

        // Bands: 80 to 100 is A, 70 up to 80 is B, 30 up to 70 is C; anything else, including
        // scores above 100, negatives and NaN, is D.
        if (score  >= 80 && score <= 100) {
            grade = "A";
        } else if (score  >= 70 && score < 80) {
            grade = "B";
        } else if (score  >= 30 && score < 70) {
            grade = "C";
        } else {
            grade = "D";
        }

        // Traces: 85.23 gives "85.2%(A)", 105 gives "105.0%(D)", 25 gives "---%(D)"; the doubled
        // percent sign in the format prints one literal percent.
        if (score >= 30) {
            return String.format("%s%%(%s)", scoreString, grade);
        } else {
            // Below 30 or NaN the number is hidden and only the D grade is shown.
            return String.format("---%%(%s)", grade);
        }
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Overwrites the fields that can be edited remotely from pbp; id, uuid, userId, weights, flow
     * rate, brew times and location are left as they were.
     */
    public void modifyBrewPrint(ParseBrewPrint pbp) {
        // Plain assignments copy pbp's values, so null values from pbp replace local ones.
        name = pbp.getName();
        grind = pbp.getGrind();
        note = pbp.getNote();
        temp = pbp.getTemp();
        tasty = pbp.getTasty();
        updatedAt = pbp.getUpdatedAt();

        // Names and URLs are collected in one loop so both lists share indexes, which the
        // comma-joined strings keep.
        List<String> photoNameList = new ArrayList<>();
        List<String> photoUrlList = new ArrayList<>();

        List<ParseFile> photos = pbp.getPhotos();
        if (photos != null && photos.size() > 0) {
            for (ParseFile p : photos) {
                photoNameList.add(p.getName());
                photoUrlList.add(p.getUrl());
            }
        }

        // Going through the setters means an empty photo list stores null in both strings instead
        // of an empty string.
        setPhotoNameList(photoNameList);
        setPhotoUrlList(photoUrlList);

        // Setters here store the values as given, with no conversion.
        setDripper(pbp.getDripper());
        setPot(pbp.getPot());
        setBean(pbp.getBean());
        setBeanWeight(pbp.getBeanWeight());
        setReplicationScore(pbp.getReplicationScore());
        setScoringVersion(pbp.getScoreVersion());
        setVisualizationVersion(pbp.getVisualizationVersion());

        // Copied into a new list before joining; no flavor notes from pbp leave flavorNote null.
        List<String> fnList = pbp.getFlavorNote();
        List<String> fn = new ArrayList<>();
        if (fnList != null && fnList.size() > 0) {
            for (String t : fnList) {
                fn.add(t);
            }
        }
        setFlavorNoteList(fn);

        // Weight samples are copied into a fresh list, which setWeightDataList turns into JSON
        // text, or "[]" when empty.
        List<Double> wd = pbp.getWeightData();
        List<Double> weightDataList = new ArrayList<>();
        if (wd != null && wd.size() > 0) {
            for (Double d : wd) {
                weightDataList.add(d);
            }
        }
        // A JSONException is printed and swallowed, so weightData keeps its previous value while
        // every other field has already been updated.
        try {
            setWeightDataList(weightDataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDripper() {
        return dripper;
    }

    public void setDripper(String dripper) {
        this.dripper = dripper;
    }

    public String getPot() {
        return pot;
    }

    public void setPot(String pot) {
        this.pot = pot;
    }

    public String getBean() {
        return bean;
    }

    public void setBean(String bean) {
        this.bean = bean;
    }

    public double getBeanWeight () {
        return beanWeight;
    }

    public void setBeanWeight(double beanWeight) {
        this.beanWeight = beanWeight;
    }

    public double getReplicationScore() {
        return replicationScore;
    }

    public void setReplicationScore(double replicationScore) {
        this.replicationScore = replicationScore;
    }

    public String getScoringVersion() {
        return scoringVersion;
    }

    public void setScoringVersion(String scoringVersion) {
        this.scoringVersion = scoringVersion;
    }

    public String getVisualizationVersion() {
        return visualizationVersion;
    }

    public void setVisualizationVersion(String visualizationVersion) {
        this.visualizationVersion = visualizationVersion;
    }

    public String getFlavorNote() {
        return flavorNote;
    }

    public void setFlavorNote(String fn) {
        flavorNote = fn;
    }

    /**
     * Returns a fixed-size list from splitting on commas, or a new empty ArrayList when flavorNote
     * is null.
     */
    public List<String> getFlavorNoteList() {
        return flavorNote == null ? new ArrayList<String>(): Arrays.asList(flavorNote.split(","));
    }

    /**
     * Null or empty input stores null; otherwise entries are comma-joined, such as ["fruity",
     * "sweet"] becoming "fruity,sweet".
     */
    public void setFlavorNoteList(List<String> fn) {
        if (fn == null || fn.size() == 0) {
            flavorNote = null;
        } else {
            flavorNote = TextUtils.join(",", fn);
        }
    }

    /**
     * Negative indexes return false at once; an index at or past Flavor.KEYS.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isFlavorSelected(int index) {
        if (index < 0) {
            return false;
        }

        String f = Flavor.KEYS[index];
        // Scans every stored flavor and matches ignoring case, so "Fruity" and "fruity" count as
        // the same.
        for (String t : getFlavorNoteList()) {
            if (t.equalsIgnoreCase(f)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "----" when beanWeight is zero, which also avoids dividing by zero.
     */
    public String getRatio() {
        if (beanWeight == 0) {
            return "----";
        }

        // Water-to-bean ratio with one decimal: finalWeight 240 and beanWeight 15 give "1:16.0".
        return "1:" + String.format("%.1f", finalWeight / beanWeight);
    }

    public String getWeightData() {
        return weightData;
    }

    public void setWeightData(String weightData) {
        this.weightData = weightData;
    }

    /**
     * Null or empty weightData returns a new empty list; otherwise the text must be a JSON array
     * of numbers, and a bad array or a non-numeric entry throws JSONException.
     */
    public List<Double> getWeightDataList() throws JSONException {
        if (TextUtils.isEmpty(weightData)) {
            return new ArrayList<>();
        }

        JSONArray data = new JSONArray(weightData);

        List<Double> list = new ArrayList<>();
        for (int i = 0 ; i < data.length(); i++) {
            // getDouble also accepts numeric strings inside the array and converts them to
            // doubles.
            list.add(data.getDouble(i));
        }

        return list;
    }

    /**
     * Unlike the other list setters, null or empty input stores "[]" rather than null, so
     * getWeightDataList later parses an empty array.
     */
    public void setWeightDataList(List<Double> wd) throws JSONException {
        if (wd == null || wd.size() == 0) {
            weightData = "[]";
        } else {
            // Each value is appended in order, so the list's order is the JSON array's order.
            JSONArray data = new JSONArray("[]");

            for (Double d : wd) {
                data.put(d);
            }

            // The array's compact JSON text replaces any earlier weightData.
            weightData = data.toString();
        }
    }
}
