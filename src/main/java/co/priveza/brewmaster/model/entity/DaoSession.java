/*
 * Creates one BrewPrintDao and one SyncDataDao per session, each built on a clone of the shared
 * config with its own identity scope of the requested type. It then registers each DAO with the
 * base session under its entity class. The configs are set up before the DAOs are built, because
 * each DAO receives its config.
 */
package co.priveza.brewmaster.model.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig brewPrintDaoConfig;
    private final DaoConfig syncDataDaoConfig;

    private final BrewPrintDao brewPrintDao;
    private final SyncDataDao syncDataDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // daoConfigMap must hold entries for both DAO classes; if one is missing, get returns null
        // and the clone call throws NullPointerException.
        brewPrintDaoConfig = daoConfigMap.get(BrewPrintDao.class).clone();
        brewPrintDaoConfig.initIdentityScope(type);

        syncDataDaoConfig = daoConfigMap.get(SyncDataDao.class).clone();
        syncDataDaoConfig.initIdentityScope(type);

        brewPrintDao = new BrewPrintDao(brewPrintDaoConfig, this);
        syncDataDao = new SyncDataDao(syncDataDaoConfig, this);

        registerDao(BrewPrint.class, brewPrintDao);
        registerDao(SyncData.class, syncDataDao);
    }
    
    /**
     * Empties both identity scopes, so later loads build entities from the database instead of
     * returning cached objects.
     */
    public void clear() {
        brewPrintDaoConfig.clearIdentityScope();
        syncDataDaoConfig.clearIdentityScope();
    }

    public BrewPrintDao getBrewPrintDao() {
        return brewPrintDao;
    }

    public SyncDataDao getSyncDataDao() {
        return syncDataDao;
    }

}
