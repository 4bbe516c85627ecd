/*
 * Keeps a local greenDAO store of brew prints and a queue of pending sync actions (SyncData), and
 * reconciles both with Parse. Local writes go through saveBrewPrint and deleteBrewPrint.
 * uploadBrewPrints works through the queue one entry at a time, oldest first, with
 * mCurrentUploadUuid as a lock; uploadDone then removes the entry and moves to the next, or
 * retries later. fetchBrewPrints pulls the user's remote prints, inserts or updates local rows by
 * uuid and updatedAt, and removes local rows flagged as remote that the server no longer returns.
 * init must run before any other call, because it sets the context, the account and the DAO
 * session.
 */
package co.priveza.brewmaster.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.model.entity.BrewPrintDao;
import co.priveza.brewmaster.model.entity.DaoMaster;
import co.priveza.brewmaster.model.entity.DaoSession;
import co.priveza.brewmaster.model.entity.SyncData;
import co.priveza.brewmaster.model.entity.SyncDataDao;
import co.priveza.brewmaster.model.parse.ParseBrewPrint;
import co.priveza.brewmaster.utils.ApplicationUtils;
import co.priveza.brewmaster.utils.BusProvider;
import co.priveza.brewmaster.utils.Logger;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.communications.events.ModeEvent;
import co.priveza.communications.scaleevent.ScaleConnectionEvent;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.greendao.database.Database;
import org.json.JSONException;

/**
 * One shared instance comes from getInstance, so every caller shares the same DAO session, upload
 * lock and retry counter held in the fields below.
 */
public class DataProvider {
  private static final String TAG = "DataProvider";

  /**
   * Set in init; used to locate photo files on disk and to read the app version.
   */
  private Context mContext;
  private DaoSession mDaoSession;

  private static DataProvider mInstance;
  /**
   * Uuid of the SyncData entry now being sent. While it is non-null, uploadBrewPrints returns at
   * once. uploadDone is the only place that clears it.
   */
  private String mCurrentUploadUuid;

  private AccountPreference mAccount;

  /**
   * Bound on objectId fetch attempts. Starting from syncCount 0, an upload sets it to 1 before the
   * first fetch. Failures then raise it to 2 and then 3, each followed by a retry. At 3 the next
   * failure resets it to 0, so a run of failures makes three fetch attempts in all.
   */
  private final int SYNC_LIMIT = 3;
  private int syncCount = 0;

  /**
   * Only logs the mode change. The bus delivers it because init registers this instance.
   */
  @Subscribe
  public void onEvent(ModeEvent e) {
    Log.d(TAG, "onEvent: " + e);
  }

  /**
   * Creates the instance on the first call. It has no context or database until init is called on
   * it.
   */
  public static DataProvider getInstance() {
    if (mInstance == null) {
      mInstance = new DataProvider();
    }
    return mInstance;
  }

  public void init(Context context) {
    BusProvider.getInstance().register(this);

    this.mContext = context;
    this.mAccount = new AccountPreference(context);

    // greenDAO's DevOpenHelper drops and recreates every table when the schema version changes, so
    // stored prints and queued sync entries do not survive a schema upgrade.
    DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "brewmaster-db");
    Database db = helper.getWritableDb();

    this.mDaoSession = new DaoMaster(db).newSession();
  }

  /**
   * Wraps the key in % wildcards for a substring LIKE match on name or bean. Results are limited
   * to the given user, exclude masterprints and are ordered newest brewed first. For example, key
   * "eth" becomes "%eth%" and matches a bean "Ethiopia", because SQLite LIKE ignores ASCII case. A
   * null key becomes "%null%".
   */
  public List<BrewPrint> searchBrewPrints(String key, String userId) {
    String keyword = "%" + key + "%";
    BrewPrintDao brewPrintDao = mDaoSession.getBrewPrintDao();
    return brewPrintDao.queryBuilder()
      .where(BrewPrintDao.Properties.UserId.eq(userId),
        BrewPrintDao.Properties.IsMasterprint.notEq(true),
        brewPrintDao.queryBuilder().or(
          BrewPrintDao.Properties.Name.like(keyword),
          BrewPrintDao.Properties.Bean.like(keyword)
        )
      )
      .orderDesc(BrewPrintDao.Properties.BrewedAt)
      .list();
  }

  /**
   * Returns either only masterprints or only ordinary prints. fetchBrewPrints uses it, with the
   * account's master flag, to pick the local rows it may prune.
   */
  public List<BrewPrint> getBrewPrints(boolean isMasterprint) {
    return mDaoSession.getBrewPrintDao()
      .queryBuilder()
      .where(BrewPrintDao.Properties.IsMasterprint.eq(isMasterprint))
      .orderDesc(BrewPrintDao.Properties.BrewedAt)
      .list();
  }

  public List<BrewPrint> getBrewPrints(String userId) {
    return mDaoSession.getBrewPrintDao()
      .queryBuilder()
      .where(BrewPrintDao.Properties.UserId.eq(userId))
      .orderDesc(BrewPrintDao.Properties.BrewedAt)
      .list();
  }

  public List<BrewPrint> getBrewPrints() {
    return mDaoSession.getBrewPrintDao()
      .queryBuilder()
      .orderDesc(BrewPrintDao.Properties.BrewedAt)
      .list();
  }

  /**
   * Same query as getBrewPrints(true). It gives the replication pass its set of local
   * masterprints.
   */
  public List<BrewPrint> getReplicationBrewPrints() {
    return mDaoSession.getBrewPrintDao()
      .queryBuilder()
      .where(BrewPrintDao.Properties.IsMasterprint.eq(true))
      .orderDesc(BrewPrintDao.Properties.BrewedAt)
      .list();
  }

  /**
   * Uuids are treated as unique. If several rows share one, only the first row returned is used,
   * and an empty result gives null.
   */
  public BrewPrint getBrewPrintByUuid(String uuid) {
    List<BrewPrint> list =
      mDaoSession.getBrewPrintDao()
        .queryBuilder()
        .where(BrewPrintDao.Properties.Uuid.eq(uuid))
        .list();

    if (list == null || list.size() == 0) {
      return null;
    } else {
      return list.get(0);
    }
  }

  public boolean isBrewPrintExist(BrewPrint brewPrint) {
    return getBrewPrintByUuid(brewPrint.getUuid()) != null;
  }

  /**
   * Insert or update keyed by uuid. An object built outside the database, such as one from
   * createBrewPrintFromParse, has no row id, so it takes the stored row's id; the update then
   * targets the existing row and no duplicate is inserted. The uuid is looked up twice on this
   * path.
   */
  public void saveBrewPrint(BrewPrint brewPrint) {
    if (isBrewPrintExist(brewPrint)) {
      if (brewPrint.getId() == null) {
        brewPrint.setId(getBrewPrintByUuid(brewPrint.getUuid()).getId());
      }
      mDaoSession.getBrewPrintDao().update(brewPrint);
    } else {
      mDaoSession.getBrewPrintDao().insert(brewPrint);
    }
  }

  /**
   * Removes rows only; photo files on disk are left in place.
   */
  public void deleteAllBrewPrints() {
    mDaoSession.getBrewPrintDao().deleteAll();
  }

  /**
   * Deletes each photo file named by the print from app storage, skipping names with no file, then
   * deletes the row. Neither the server nor the sync queue is touched here. getPhotoNameList must
   * not return null.
   */
  public void deleteBrewPrint(BrewPrint brewPrint) {
    for (String photoName : brewPrint.getPhotoNameList()) {
      File photoFile = PictureHelper.getBrewPhotoFile(mContext, photoName);
      if (photoFile != null && photoFile.exists()) {
        photoFile.delete();
      }
    }

    mDaoSession.getBrewPrintDao().delete(brewPrint);
  }

  /**
   * greenDAO save inserts when the entity has no key and updates otherwise, so it serves both for
   * adding and for changing a queue entry.
   */
  public void saveSyncData(SyncData syncData) {
    mDaoSession.getSyncDataDao().save(syncData);
  }

  public void deleteAllSyncData() {
    mDaoSession.getSyncDataDao().deleteAll();
  }

  public void deleteSyncData(SyncData syncData) {
    mDaoSession.getSyncDataDao().delete(syncData);
  }

  /**
   * Finds a queued DELETE for the uuid. fetchBrewPrints uses it so that a print deleted locally,
   * but not yet deleted remotely, is not downloaded again.
   */
  public SyncData getDeleteSyncDataByUuid(String uuid) {
    List<SyncData> list =
      mDaoSession.getSyncDataDao()
        .queryBuilder()
        // ACTION holds the converter's int, so the enum is converted before it is compared.
        .where(SyncDataDao.Properties.Action.eq(
            new SyncData.ActionConverter().convertToDatabaseValue(SyncData.Action.DELETE)),
          SyncDataDao.Properties.Uuid.eq(uuid)
        )
        .list();

    if (list == null || list.size() == 0) {
      return null;
    } else {
      return list.get(0);
    }
  }

  /**
   * Head of the queue: the entry with the smallest Time. Entries with equal times come back in an
   * order the query does not fix.
   */
  public SyncData getOldestSyncData() {
    List<SyncData> list =
      mDaoSession.getSyncDataDao()
        .queryBuilder()
        .orderAsc(SyncDataDao.Properties.Time)
        .limit(1)
        .list();

    if (list == null || list.size() == 0) {
      return null;
    } else {
      return list.get(0);
    }
  }

  /**
   * Adds a "v" prefix, so "2.3.1" becomes "v2.3.1". An empty or null version leaves the print's
   * current appVersion unchanged.
   */
  private void appendAppVersion(BrewPrint brewPrint) {
    String version = ApplicationUtils.getVersionNumber(mContext);
    if (!TextUtils.isEmpty(version)) {
      brewPrint.setAppVersion("v" + version);
    }
  }

  /**
   * Fetches the saved remote object to store its objectId locally. Success posts a second
   * UploadResultEvent(RESULT_SUCCEED) for the same print and resets syncCount. Failure retries
   * until syncCount reaches SYNC_LIMIT. syncCount is one field for the whole instance, not one per
   * print.
   */
  private void syncObjectId(final ParseBrewPrint parseBrewPrint, final BrewPrint brewPrint) {
    parseBrewPrint.fetchInBackground(new GetCallback<ParseObject>() {
      @Override
      public void done(ParseObject object, ParseException e) {
        if (e == null && object != null) {
          brewPrint.setParseObjectId(object.getObjectId());
          saveBrewPrint(brewPrint);
          // DELETE actions post no result event.
          BusProvider.getInstance().post(new UploadResultEvent(UploadResultEvent.RESULT_SUCCEED));
          syncCount = 0;
          Logger.d(DataProvider.this, "Sync BrewPrint objectId when Creating " + brewPrint.getUuid() + " success");
        } else {
          Logger.d(DataProvider.this, "Sync BrewPrint objectId when Creating " + brewPrint.getUuid() + " fail");
          if (syncCount < SYNC_LIMIT) {
            syncCount += 1;
            syncObjectId(parseBrewPrint, brewPrint);
          } else {
            syncCount = 0;
          }
        }
      }
    });
  }

  /**
   * Handles one queued action per call. Success chains the next call through uploadDone until the
   * queue is empty; failure schedules a retry of the same head entry.
   */
  public void uploadBrewPrints() throws JSONException {
    String userId = mAccount.getUserId();

    // Returns when an entry is already in flight or no user is signed in. The queue is left intact
    // for a later call.
    if (mCurrentUploadUuid != null || TextUtils.isEmpty(userId)) {
      return;
    }

    final SyncData syncData = getOldestSyncData();

    if (syncData != null) {
      // Set before any asynchronous work starts, so a second call made before the callbacks run
      // stops at the guard above.
      mCurrentUploadUuid = syncData.getUuid();

      if (syncData.getCategory()
        .equals("BrewPrint")) {
        switch (syncData.getAction()) {
          case CREATE:
            final BrewPrint brewPrint = getBrewPrintByUuid(syncData.getUuid());

            if (brewPrint != null) {
              appendAppVersion(brewPrint);
              uploadBrewPrint(brewPrint, new ExecutionCallback() {
                @Override
                public void onSuccess(Object object) {
                  // Marks the print as present on the server. From now on fetchBrewPrints may
                  // delete it locally if a later fetch does not return it.
                  brewPrint.setRemoteExist(true);
                  saveBrewPrint(brewPrint);
                  Logger.d(DataProvider.this, "Upload BrewPrint " + brewPrint.getUuid() + " success");

                  try {
                    // Called before the event is posted. It releases the lock and may already
                    // start the next queued entry.
                    uploadDone(true, syncData);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }

                  BusProvider.getInstance().post(new UploadResultEvent(UploadResultEvent.RESULT_SUCCEED));

                  // uploadBrewPrint hands over the ParseBrewPrint it saved. The counter is raised
                  // before the first fetch, so that fetch counts as the first of the SYNC_LIMIT
                  // attempts.
                  ParseBrewPrint parseBrewPrint = (ParseBrewPrint) object;
                  syncCount += 1;
                  syncObjectId(parseBrewPrint, brewPrint);
                }

                @Override
                public void onFail() {
                  Logger.d(DataProvider.this, "Upload BrewPrint " + brewPrint.getUuid() + " fail");

                  try {
                    uploadDone(false, syncData);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }

                  BusProvider.getInstance().post(new UploadResultEvent(UploadResultEvent.RESULT_FAILED));
                }
              });
            } else {
              // Runs synchronously: the entry is deleted and the next one starts in this same
              // call.
              uploadDone(true, syncData);
            }
            break;
          case MODIFY:
            final BrewPrint modifiedBrewPrint = getBrewPrintByUuid(syncData.getUuid());

            if (modifiedBrewPrint != null) {
              appendAppVersion(modifiedBrewPrint);
              modifyBrewPrint(modifiedBrewPrint, new ExecutionCallback() {
                @Override
                public void onSuccess(Object object) {
                  Logger.d(DataProvider.this, "Modify BrewPrint " + modifiedBrewPrint.getUuid() + " success");

                  try {
                    uploadDone(true, syncData);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }

                  BusProvider.getInstance().post(new UploadResultEvent(UploadResultEvent.RESULT_SUCCEED));
                }

                @Override
                public void onFail() {
                  Logger.d(DataProvider.this, "Modify BrewPrint " + modifiedBrewPrint.getUuid() + " fail");

                  try {
                    uploadDone(false, syncData);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }

                  BusProvider.getInstance().post(new UploadResultEvent(UploadResultEvent.RESULT_FAILED));
                }
              });
            } else {
              uploadDone(true, syncData);
            }
            break;
          case DELETE:
            // DELETE needs no local row, since the print was already removed locally. The server
            // object is found by uuid alone, and neither outcome posts an UploadResultEvent.
            deleteBrewPrint(syncData.getUuid(), new ExecutionCallback() {
              @Override
              public void onSuccess(Object object) {
                Logger.d(DataProvider.this, "Delete BrewPrint " + syncData.getUuid() + " success");

                try {
                  uploadDone(true, syncData);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }

              @Override
              public void onFail() {
                Logger.d(DataProvider.this, "Delete BrewPrint " + syncData.getUuid() + " fail");

                try {
                  uploadDone(false, syncData);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            });
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Both the query and its callback run in the background; this method returns before any local
   * row changes. Nothing happens without a signed-in user.
   */
  public void fetchBrewPrints() throws JSONException {
    String userId = mAccount.getUserId();

    if (TextUtils.isEmpty(userId)) {
      return;
    }

    ParseQuery<ParseBrewPrint> brewPrintQuery = ParseQuery.getQuery(ParseBrewPrint.class);
    brewPrintQuery.whereEqualTo("userId", userId);
    brewPrintQuery.orderByDescending("brewedAt");
    // At most the 1000 most recently brewed prints of the user are requested.
    brewPrintQuery.setLimit(1000);

    // A master account only downloads masterprints, matching the local set that
    // getBrewPrints(isMaster) prunes later.
    if (mAccount.isMaster()) {
      brewPrintQuery.whereEqualTo("isMasterprint", true);
    }

    brewPrintQuery.findInBackground(new FindCallback<ParseBrewPrint>() {
      public void done(List<ParseBrewPrint> parseBrewPrints, ParseException e) {
        if (e == null) {
          for (ParseBrewPrint parseBrewPrint : parseBrewPrints) {
            BrewPrint localBrewPrint = getBrewPrintByUuid(parseBrewPrint.getUuid());

            // isExist?
            if (localBrewPrint == null) {
              // isInSyncDataList?
              if (getDeleteSyncDataByUuid(parseBrewPrint.getUuid()) != null) {
                // Pending local delete, skip
                continue;
              }

              try {
                // A new remote print becomes a local row flagged remoteExist and carrying the
                // Parse objectId. saveBrewPrint inserts it because no row has that uuid.
                localBrewPrint = createBrewPrintFromParse(parseBrewPrint);
                saveBrewPrint(localBrewPrint);
              } catch (JSONException e1) {
                e1.printStackTrace();
              }
            } else {
              Date updatedAT = parseBrewPrint.getUpdatedAt();
              if (updatedAT != null) {
                Date localUpdatedAT = localBrewPrint.getUpdatedAt();

                // The remote copy wins when it is newer or when the local copy has no timestamp.
                // For example, remote 10:05 against local 10:00 overwrites the local row; equal
                // times keep the local row. A remote print without updatedAt is never applied.
                if (localUpdatedAT == null || updatedAT.after(localUpdatedAT)) {
                  localBrewPrint.modifyBrewPrint(parseBrewPrint);
                  saveBrewPrint(localBrewPrint);
                }
              }
            }
          }

          // Pruning pass: local prints of the same masterprint kind that are flagged remoteExist
          // but absent from this result are deleted, photos included. For example, local uuid A
          // flagged remote and missing from the list is deleted. Prints never uploaded keep
          // remoteExist false and are kept.
          List<BrewPrint> localRemoteExistBrewPrintList = getBrewPrints(mAccount.isMaster());

          if (localRemoteExistBrewPrintList != null) {
            for (BrewPrint localBrewPrint : localRemoteExistBrewPrintList) {
              if (localBrewPrint.getRemoteExist()) {
                String uuid = localBrewPrint.getUuid();
                boolean exist = false;

                for (ParseBrewPrint parseBrewPrint : parseBrewPrints) {
                  if (uuid.equals(parseBrewPrint.getUuid())) {
                    exist = true;
                    break;
                  }
                }

                if (!exist) {
                  deleteBrewPrint(localBrewPrint);
                }
              }
            }
          }

          // Posted once both passes are done, and only when the query succeeded. A failed query
          // changes nothing locally.
          BusProvider.getInstance().post(new UpdateDataEvent());
        } else {
          e.printStackTrace();
        }
      }
    });

    // BrewMaster Jp Replication
    if ("brewmaster".equals("brewmaster_jp") && !mAccount.isMaster()) {
      ParseQuery<ParseBrewPrint> replicationBrewPrintQuery = ParseQuery.getQuery(ParseBrewPrint.class);
      replicationBrewPrintQuery.whereEqualTo("isMasterprint", true);
      replicationBrewPrintQuery.orderByDescending("brewedAt");
      replicationBrewPrintQuery.setLimit(1000);

      replicationBrewPrintQuery.findInBackground(new FindCallback<ParseBrewPrint>() {
        public void done(List<ParseBrewPrint> parseBrewPrints, ParseException e) {
          if (e == null) {
            for (ParseBrewPrint parseBrewPrint : parseBrewPrints) {
              BrewPrint localBrewPrint = getBrewPrintByUuid(parseBrewPrint.getUuid());

              // isExist?
              if (localBrewPrint == null) {
                // isInSyncDataList?
                if (getDeleteSyncDataByUuid(parseBrewPrint.getUuid()) != null) {
                  // Pending local delete, skip
                  continue;
                }

                try {
                  localBrewPrint = createBrewPrintFromParse(parseBrewPrint);
                  saveBrewPrint(localBrewPrint);
                } catch (JSONException e1) {
                  e1.printStackTrace();
                }
              } else {
                Date updatedAT = parseBrewPrint.getUpdatedAt();
                if (updatedAT != null) {
                  Date localUpdatedAT = localBrewPrint.getUpdatedAt();

                  if (localUpdatedAT == null || updatedAT.after(localUpdatedAT)) {
                    localBrewPrint.modifyBrewPrint(parseBrewPrint);
                    saveBrewPrint(localBrewPrint);
                  }
                }
              }
            }

            List<BrewPrint> localRemoteExistBrewPrintList = getReplicationBrewPrints();

            if (localRemoteExistBrewPrintList != null) {
              for (BrewPrint localBrewPrint : localRemoteExistBrewPrintList) {
                if (localBrewPrint.getRemoteExist()) {
                  String uuid = localBrewPrint.getUuid();
                  boolean exist = false;

                  for (ParseBrewPrint parseBrewPrint : parseBrewPrints) {
                    if (uuid.equals(parseBrewPrint.getUuid())) {
                      exist = true;
                      break;
                    }
                  }

                  if (!exist) {
                    deleteBrewPrint(localBrewPrint);
                  }
                }
              }
            }

            BusProvider.getInstance().post(new UpdateDataEvent());
          } else {
            e.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * Makes the remote photo list match the local names in two passes: first add the missing files,
   * then drop the remote files with no local name. A remote file counts as a local photo when its
   * name contains the local name. For example, local [a.jpg, b.jpg] against remote [p_a.jpg,
   * p_c.jpg] gives [p_a.jpg, b.jpg].
   */
  private void setPhotosToParseBrewPrint(ParseBrewPrint parseBrewPrint, BrewPrint brewPrint) {
    List<String> photoNameList = brewPrint.getPhotoNameList();
    List<ParseFile> photoFileList = parseBrewPrint.getPhotos();

    // A new ParseBrewPrint has no photos yet, so the list starts empty and every local name is
    // added.
    if (photoFileList == null) {
      photoFileList = new ArrayList<>();
    }

    // Create photo file
    for (String photoName : photoNameList) {
      boolean isNameExist = false;
      ParseFile existFile = null;

      for (ParseFile parseFile : photoFileList) {
        if (parseFile.getName()
          .contains(photoName)) {
          isNameExist = true;
          existFile = parseFile;
          break;
        }
      }

      if (!isNameExist && existFile == null) {
        // Built from the local file under app storage, found by photo name.
        ParseFile parseFile = new ParseFile(PictureHelper.getBrewPhotoFile(mContext, photoName));
        photoFileList.add(parseFile);
      }
    }

    // Remove photo file
    List<ParseFile> removeList = new ArrayList<>();
    for (ParseFile photoFile : photoFileList) {
      boolean isNameExist = false;

      for (String photoName : photoNameList) {
        if (photoFile.getName()
          .contains(photoName)) {
          isNameExist = true;
          break;
        }
      }

      if (!isNameExist) {
        removeList.add(photoFile);
      }
    }

    // Removal is collected first and applied here, because removing from photoFileList inside the
    // for-each loop would throw ConcurrentModificationException.
    photoFileList.removeAll(removeList);

    // Set result to ParsePrint
    parseBrewPrint.setPhotos(photoFileList);
  }

  /**
   * Builds an unsaved local print from a remote one, with no row id, so saveBrewPrint inserts it.
   * Photos are stored as the remote file names and their download URLs, and the weight file only
   * as its URL. An unparsable flavor note or weight data field propagates JSONException to the
   * caller.
   */
  private BrewPrint createBrewPrintFromParse(ParseBrewPrint parseBrewPrint) throws JSONException {
    BrewPrint brewPrint = new BrewPrint();
    brewPrint.setUuid(parseBrewPrint.getUuid());

    brewPrint.setUserId(parseBrewPrint.getUserId());
    brewPrint.setFinalWeight(parseBrewPrint.getFinalWeight());
    brewPrint.setAvgFlowRate(parseBrewPrint.getAvgFlowRate());
    brewPrint.setName(parseBrewPrint.getName());
    brewPrint.setTemp(parseBrewPrint.getTemp());
    brewPrint.setGrind(parseBrewPrint.getGrind());
    brewPrint.setTasty(parseBrewPrint.getTasty());
    brewPrint.setNote(parseBrewPrint.getNote());
    brewPrint.setFlavorNoteList(parseBrewPrint.getFlavorNote());
    brewPrint.setBrewedAt(parseBrewPrint.getBrewedAt());
    brewPrint.setTotalTime(parseBrewPrint.getTotalTime());
    brewPrint.setCreatedAt(parseBrewPrint.getCreatedAt());
    brewPrint.setUpdatedAt(parseBrewPrint.getUpdatedAt());
    brewPrint.setRemoteExist(true);
    brewPrint.setIsMasterprint(parseBrewPrint.isMasterPrint());

    ParseObject fromMasterprint = parseBrewPrint.getFromMasterPrint();
    // The masterprint pointer is kept only as its objectId, or null when the print was not made
    // from a masterprint.
    brewPrint.setFromMasterprint(fromMasterprint == null ? null : fromMasterprint.getObjectId());

    brewPrint.setParseObjectId(parseBrewPrint.getObjectId());

    brewPrint.setGhostGrade(parseBrewPrint.getGhostGrade());

    brewPrint.setOs(parseBrewPrint.getOs());
    brewPrint.setApp(parseBrewPrint.getApp());
    brewPrint.setAppVersion(parseBrewPrint.getAppVersion());

    ParseGeoPoint location = parseBrewPrint.getLocation();
    // Coordinates are copied only when a location exists; otherwise the print keeps its default
    // latitude and longitude.
    if (location != null) {
      brewPrint.setLatitude(location.getLatitude());
      brewPrint.setLongitude(location.getLongitude());
    }

    List<String> photoNameList = new ArrayList<>();
    List<String> photoUrlList = new ArrayList<>();
    List<ParseFile> photoFileList = parseBrewPrint.getPhotos();

    if (photoFileList != null && photoFileList.size() > 0) {
      for (ParseFile parseFile : photoFileList) {
        photoNameList.add(parseFile.getName());
        photoUrlList.add(parseFile.getUrl());
      }
    }

    brewPrint.setPhotoNameList(photoNameList);
    brewPrint.setPhotoUrlList(photoUrlList);

    ParseFile weightDataFile = parseBrewPrint.getWeightFile();
    if (weightDataFile != null) {
      brewPrint.setWeightFileUrl(weightDataFile.getUrl());
    }

    brewPrint.setBean(parseBrewPrint.getBean());
    brewPrint.setBeanWeight(parseBrewPrint.getBeanWeight());
    brewPrint.setDripper(parseBrewPrint.getDripper());
    brewPrint.setPot(parseBrewPrint.getPot());
    brewPrint.setReplicationScore(parseBrewPrint.getReplicationScore());
    brewPrint.setScoringVersion(parseBrewPrint.getScoreVersion());
    brewPrint.setVisualizationVersion(parseBrewPrint.getVisualizationVersion());

    brewPrint.setWeightDataList(parseBrewPrint.getWeightData());

    return brewPrint;
  }

  /**
   * Builds a new remote object from a local print. The userId comes from the signed-in account,
   * not from the print. Optional fields that are null or 0 are removed rather than set, so they
   * stay unset on the server.
   */
  private ParseBrewPrint createParseFromBrewPrint(BrewPrint brewPrint) throws JSONException {
    ParseBrewPrint parseBrewPrint = new ParseBrewPrint();

    setPhotosToParseBrewPrint(parseBrewPrint, brewPrint);

    parseBrewPrint.setUserId(mAccount.getUserId());

    parseBrewPrint.setUuid(brewPrint.getUuid());
    parseBrewPrint.setFinalWeight(brewPrint.getFinalWeight());
    parseBrewPrint.setAvgFlowRate(brewPrint.getAvgFlowRate());

    if (brewPrint.getName() == null) {
      parseBrewPrint.remove("name");
    } else {
      parseBrewPrint.setName(brewPrint.getName());
    }

    // Zero means "not set" here, so a temperature of exactly 0 is never sent. beanWeight and
    // replicationScore below follow the same rule.
    if (brewPrint.getTemp() == 0) {
      parseBrewPrint.remove("temp");
    } else {
      parseBrewPrint.setTemp(brewPrint.getTemp());
    }

    if (brewPrint.getGrind() == null) {
      parseBrewPrint.remove("grind");
    } else {
      parseBrewPrint.setGrind(brewPrint.getGrind());
    }

    parseBrewPrint.setTasty(brewPrint.getTasty());

    if (brewPrint.getNote() == null) {
      parseBrewPrint.remove("note");
    } else {
      parseBrewPrint.setNote(brewPrint.getNote());
    }

    parseBrewPrint.setBrewedAt(brewPrint.getBrewedAt());
    parseBrewPrint.setTotalTime(brewPrint.getTotalTime());

    parseBrewPrint.setIsMasterPrint(brewPrint.getIsMasterprint());

    // The masterprint link is sent as a pointer made from the stored objectId alone, with no
    // fetch. An empty or null id sends no link.
    if (!TextUtils.isEmpty(brewPrint.getFromMasterprint())) {
      ParseObject parseObject = ParseObject.createWithoutData(ParseBrewPrint.class, brewPrint.getFromMasterprint());
      parseBrewPrint.setFromMasterPrint(parseObject);
    }

    parseBrewPrint.setGhostGrade(brewPrint.getGhostGrade());
    parseBrewPrint.setOs(brewPrint.getOs());
    parseBrewPrint.setApp(brewPrint.getApp());

    if (brewPrint.getAppVersion() == null) {
      parseBrewPrint.remove("appVersion");
    } else {
      parseBrewPrint.setAppVersion(brewPrint.getAppVersion());
    }

    // A location is sent unless both coordinates are exactly 0. For example, (0, 12.5) is sent and
    // (0, 0) is not.
    if (brewPrint.getLatitude() != 0 || brewPrint.getLongitude() != 0) {
      ParseGeoPoint location = new ParseGeoPoint();
      location.setLatitude(brewPrint.getLatitude());
      location.setLongitude(brewPrint.getLongitude());
      parseBrewPrint.setLocation(location);
    }

    if (brewPrint.getBean() == null) {
      parseBrewPrint.remove("bean");
    } else {
      parseBrewPrint.setBean(brewPrint.getBean());
    }

    if (brewPrint.getBeanWeight() == 0) {
      parseBrewPrint.remove("beanWeight");
    } else {
      parseBrewPrint.setBeanWeight(brewPrint.getBeanWeight());
    }

    if (brewPrint.getDripper() == null) {
      parseBrewPrint.remove("dripper");
    } else {
      parseBrewPrint.setDripper(brewPrint.getDripper());
    }

    if (brewPrint.getPot() == null) {
      parseBrewPrint.remove("pot");
    } else {
      parseBrewPrint.setPot(brewPrint.getPot());
    }

    if (brewPrint.getReplicationScore() == 0) {
      parseBrewPrint.remove("replicationScore");
    } else {
      parseBrewPrint.setReplicationScore(brewPrint.getReplicationScore());
    }

    if (brewPrint.getScoringVersion() == null) {
      parseBrewPrint.remove("scoringVersion");
    } else {
      parseBrewPrint.setScoreVersion(brewPrint.getScoringVersion());
    }

    if (brewPrint.getVisualizationVersion() == null) {
      parseBrewPrint.remove("visualizationVersion");
    } else {
      parseBrewPrint.setVisualizationVersion(brewPrint.getVisualizationVersion());
    }

    // getFlavorNoteList must not return null; an empty list removes the field.
    if (brewPrint.getFlavorNoteList().size() == 0) {
      parseBrewPrint.remove("flavorNote");
    } else {
      parseBrewPrint.setFlavorNote(brewPrint.getFlavorNoteList());
    }

    // The check is on the weightData string, but the value sent is the parsed list from
    // getWeightDataList. Weight data that does not parse is left out, as an edit does.
    if (TextUtils.isEmpty(brewPrint.getWeightData())) {
      parseBrewPrint.remove("weightData");
    } else {
      try {
        parseBrewPrint.setWeightData(brewPrint.getWeightDataList());
      } catch (JSONException e1) {
        e1.printStackTrace();
      }
    }

    return parseBrewPrint;
  }

  /**
   * Saves a new remote object and copies the server's createdAt and updatedAt, and the account's
   * userId, into the local print. The caller then persists the print.
   */
  private void uploadBrewPrint(final BrewPrint brewPrint, final ExecutionCallback callback) throws JSONException {
    // Building the object may add new ParseFiles for local photos through
    // setPhotosToParseBrewPrint.
    final ParseBrewPrint parseBrewPrint = createParseFromBrewPrint(brewPrint);

    parseBrewPrint.saveInBackground(new SaveCallback() {
      @Override
      public void done(ParseException e) {
        if (e == null) {
          brewPrint.setCreatedAt(parseBrewPrint.getCreatedAt());
          brewPrint.setUpdatedAt(parseBrewPrint.getUpdatedAt());
          // The server assigns createdAt and updatedAt on this save. The userId copied back is the
          // account's, as set in createParseFromBrewPrint.
          brewPrint.setUserId(parseBrewPrint.getUserId());

          if (callback != null) {
            callback.onSuccess(parseBrewPrint);
          }
        } else {
          e.printStackTrace();
          if (callback != null) {
            callback.onFail();
          }
        }
      }
    });
  }

  /**
   * Finds the remote object by uuid and rewrites only the editable subset of fields. finalWeight,
   * brewedAt, location, isMasterprint and the masterprint link are left as they are on the server.
   * The same null-or-zero removal rule as in createParseFromBrewPrint applies.
   */
  private void modifyBrewPrint(final BrewPrint brewPrint, final ExecutionCallback callback) throws JSONException {
    ParseQuery<ParseBrewPrint> brewPrintQuery = ParseQuery.getQuery(ParseBrewPrint.class);
    brewPrintQuery.whereEqualTo("uuid", brewPrint.getUuid());

    brewPrintQuery.findInBackground(new FindCallback<ParseBrewPrint>() {
      public void done(List<ParseBrewPrint> parseBrewPrints, ParseException e) {
        if (e == null) {
          if (parseBrewPrints != null && parseBrewPrints.size() > 0) {
            // Only the first remote object with the uuid is changed.
            final ParseBrewPrint parseBrewPrint = parseBrewPrints.get(0);

            setPhotosToParseBrewPrint(parseBrewPrint, brewPrint);

            if (brewPrint.getName() == null) {
              parseBrewPrint.remove("name");
            } else {
              parseBrewPrint.setName(brewPrint.getName());
            }

            if (brewPrint.getTemp() == 0) {
              parseBrewPrint.remove("temp");
            } else {
              parseBrewPrint.setTemp(brewPrint.getTemp());
            }

            if (brewPrint.getGrind() == null) {
              parseBrewPrint.remove("grind");
            } else {
              parseBrewPrint.setGrind(brewPrint.getGrind());
            }

            parseBrewPrint.setTasty(brewPrint.getTasty());

            if (brewPrint.getNote() == null) {
              parseBrewPrint.remove("note");
            } else {
              parseBrewPrint.setNote(brewPrint.getNote());
            }

            if (brewPrint.getAppVersion() == null) {
              parseBrewPrint.remove("appVersion");
            } else {
              parseBrewPrint.setAppVersion(brewPrint.getAppVersion());
            }

            if (brewPrint.getBean() == null) {
              parseBrewPrint.remove("bean");
            } else {
              parseBrewPrint.setBean(brewPrint.getBean());
            }

            if (brewPrint.getBeanWeight() == 0) {
              parseBrewPrint.remove("beanWeight");
            } else {
              parseBrewPrint.setBeanWeight(brewPrint.getBeanWeight());
            }

            if (brewPrint.getDripper() == null) {
              parseBrewPrint.remove("dripper");
            } else {
              parseBrewPrint.setDripper(brewPrint.getDripper());
            }

            if (brewPrint.getPot() == null) {
              parseBrewPrint.remove("pot");
            } else {
              parseBrewPrint.setPot(brewPrint.getPot());
            }

            if (brewPrint.getReplicationScore() == 0) {
              parseBrewPrint.remove("replicationScore");
            } else {
              parseBrewPrint.setReplicationScore(brewPrint.getReplicationScore());
            }

            if (brewPrint.getScoringVersion() == null) {
              parseBrewPrint.remove("scoringVersion");
            } else {
              parseBrewPrint.setScoreVersion(brewPrint.getScoringVersion());
            }

            if (brewPrint.getVisualizationVersion() == null) {
              parseBrewPrint.remove("visualizationVersion");
            } else {
              parseBrewPrint.setVisualizationVersion(brewPrint.getVisualizationVersion());
            }

            if (brewPrint.getFlavorNoteList().size() == 0) {
              parseBrewPrint.remove("flavorNote");
            } else {
              parseBrewPrint.setFlavorNote(brewPrint.getFlavorNoteList());
            }

            if (TextUtils.isEmpty(brewPrint.getWeightData())) {
              parseBrewPrint.remove("weightData");
            } else {
              try {
                parseBrewPrint.setWeightData(brewPrint.getWeightDataList());
              } catch (JSONException e1) {
                e1.printStackTrace();
              }
            }

            parseBrewPrint.saveInBackground(new SaveCallback() {
              @Override
              public void done(ParseException e) {
                if (e == null) {
                  // Only the in-memory print gets the new updatedAt; this method writes nothing to
                  // the local database.
                  brewPrint.setUpdatedAt(parseBrewPrint.getUpdatedAt());

                  if (callback != null) {
                    callback.onSuccess(null);
                  }
                } else {
                  e.printStackTrace();
                  if (callback != null) {
                    callback.onFail();
                  }
                }
              }
            });
          } else {
            // No remote object has the uuid, so there is nothing to change. Success lets the queue
            // entry be removed instead of retried forever.
            if (callback != null) {
              callback.onSuccess(null);
            }
          }
        } else {
          e.printStackTrace();
          if (callback != null) {
            callback.onFail();
          }
        }
      }
    });
  }

  /**
   * Deletes the remote object that has the uuid. If none exists, it reports success, so the queued
   * DELETE is removed.
   */
  private void deleteBrewPrint(String uuid, final ExecutionCallback callback) {
    ParseQuery<ParseBrewPrint> brewPrintQuery = ParseQuery.getQuery(ParseBrewPrint.class);
    brewPrintQuery.whereEqualTo("uuid", uuid);

    brewPrintQuery.findInBackground(new FindCallback<ParseBrewPrint>() {
      public void done(List<ParseBrewPrint> parseBrewPrints, ParseException e) {
        if (e == null) {
          // Only the first match is deleted. Any other objects with the same uuid stay on the
          // server.
          if (parseBrewPrints != null && parseBrewPrints.size() > 0) {
            ParseBrewPrint parseBrewPrint = parseBrewPrints.get(0);
            parseBrewPrint.deleteInBackground(new DeleteCallback() {
              @Override
              public void done(ParseException e) {
                if (e == null) {
                  if (callback != null) {
                    callback.onSuccess(null);
                  }
                } else {
                  e.printStackTrace();
                  if (callback != null) {
                    callback.onFail();
                  }
                }
              }
            });
          } else {
            if (callback != null) {
              callback.onSuccess(null);
            }
          }
        } else {
          e.printStackTrace();
          if (callback != null) {
            callback.onFail();
          }
        }
      }
    });
  }

  /**
   * Clears the lock first; otherwise the uploadBrewPrints calls below would return at their guard.
   */
  private void uploadDone(boolean success, SyncData syncData) throws JSONException {
    mCurrentUploadUuid = null;
    if (success) {
      // Success removes the entry and sends the next queued one at once. When the queue is empty,
      // getOldestSyncData returns null and the chain stops.
      deleteSyncData(syncData);
      uploadBrewPrints();
    } else {
      // Failure leaves the entry at the head of the queue and retries it after 20 * 1000 ms, that
      // is 20 seconds, on the Looper of the thread that runs this callback.
      Handler handler = new Handler(Looper.myLooper());
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            uploadBrewPrints();
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }, 20 * 1000);
    }
  }

  /**
   * Succeeds when at least one BrewmasterReplication row has the code. A query error leaves list
   * null and so reports failure, the same as an unknown code.
   */
  public void checkIsValidReplicationCode(String code, final ExecutionCallback callback){
    ParseQuery<ParseObject> query = ParseQuery.getQuery("BrewmasterReplication");
    query.whereEqualTo("replicationCode", code);

    query.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> list, ParseException e) {
        if(list != null && list.size() > 0 ){
          if(callback != null){
            callback.onSuccess(null);
          }
        }else{
          if(callback != null){
            callback.onFail();
          }
        }
      }
    });
  }

  /**
   * Result hook for the asynchronous Parse calls. onSuccess receives the saved ParseBrewPrint from
   * uploadBrewPrint and null from every other caller.
   */
  public interface ExecutionCallback {
    void onSuccess(Object object);

    void onFail();
  }

  /**
   * Empty subscriber. The bus delivers scale connection events here because init registered this
   * instance.
   */
  @Subscribe
  public void onEvent(ScaleConnectionEvent event) {
  }

  /**
   * Empty subscriber for weight events, registered with the rest in init.
   */
  @Subscribe
  public void onEvent(WeightEvent event) {
  }
}
