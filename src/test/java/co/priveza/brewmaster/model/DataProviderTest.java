/*
 * Exercises the local brew print store under Robolectric. The tests save the same uuid twice, read
 * the upload queue in time order and empty it step by step, find a queued DELETE by uuid, and
 * delete a print together with the photo files its list names. Each test writes through the store
 * held in the field and reads back through that same store.
 */
package co.priveza.brewmaster.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.model.entity.SyncData;
import co.priveza.brewmaster.utils.PictureHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local store as the app opens it (Brewmaster.onCreate runs DataProvider.init): prints keyed
 * by uuid, the upload queue oldest first, and deleting a print with its photo files.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    /**
     * Fetched once per test instance; every write and read below goes through it.
     */
    private final DataProvider data = DataProvider.getInstance();

    /**
     * Builds an unsaved print with only uuid, name and a fixed brewedAt set, so prints made here
     * differ only in uuid and name.
     */
    private static BrewPrint print(String uuid, String name) {
        BrewPrint bp = new BrewPrint();
        bp.setUuid(uuid);
        bp.setName(name);
        bp.setBrewedAt(new Date(1000));
        return bp;
    }

    @Test
    public void saveIsAnUpsertByUuid() {
        data.saveBrewPrint(print("u1", "first"));
        data.saveBrewPrint(print("u2", "other"));
        // A new object without id but with a stored uuid replaces that row.
        data.saveBrewPrint(print("u1", "renamed"));

        // Three saves over two uuids leave two rows, because the second save of u1 took the place
        // of the first instead of adding a row.
        assertEquals("renamed", data.getBrewPrintByUuid("u1").getName());
        assertEquals("other", data.getBrewPrintByUuid("u2").getName());
        assertEquals(2, data.getBrewPrints().size());
        // An unknown uuid gives null rather than an exception.
        assertNull(data.getBrewPrintByUuid("missing"));
    }

    @Test
    public void syncQueueIsOldestFirstAndKeepsItsFields() {
        // Saved out of time order (3000, then 1000, then 2000) so an oldest-first answer cannot
        // come from insertion order.
        data.saveSyncData(new SyncData(null, SyncData.Action.MODIFY, new Date(3000), "BrewPrint", "c"));
        data.saveSyncData(new SyncData(null, SyncData.Action.CREATE, new Date(1000), "BrewPrint", "a"));
        data.saveSyncData(new SyncData(null, SyncData.Action.DELETE, new Date(2000), "BrewPrint", "b"));

        // Time 1000 is the smallest, so the CREATE for a comes back, with each field as it was
        // stored.
        SyncData oldest = data.getOldestSyncData();
        assertEquals("a", oldest.getUuid());
        assertEquals(SyncData.Action.CREATE, oldest.getAction());
        assertEquals(new Date(1000), oldest.getTime());
        assertEquals("BrewPrint", oldest.getCategory());

        // Removing a leaves b at 2000, a DELETE, as the oldest; removing that leaves c at 3000.
        data.deleteSyncData(oldest);
        assertEquals(SyncData.Action.DELETE, data.getOldestSyncData().getAction());
        data.deleteSyncData(data.getOldestSyncData());
        assertEquals("c", data.getOldestSyncData().getUuid());
        // Once the queue is cleared, the oldest lookup returns null, which is the empty-queue
        // answer.
        data.deleteAllSyncData();
        assertNull(data.getOldestSyncData());
    }

    @Test
    public void queuedDeleteIsFoundByUuid() {
        data.saveSyncData(new SyncData(null, SyncData.Action.CREATE, new Date(1000), "BrewPrint", "a"));
        data.saveSyncData(new SyncData(null, SyncData.Action.DELETE, new Date(2000), "BrewPrint", "b"));

        // Only an entry whose action is DELETE matches. a is queued too, but as CREATE, so its
        // lookup gives null.
        assertEquals("b", data.getDeleteSyncDataByUuid("b").getUuid());
        assertNull(data.getDeleteSyncDataByUuid("a"));
    }

    @Test
    public void deleteRemovesRowAndPhotoFiles() throws Exception {
        // Both files sit in the folder PictureHelper gives for brew photos; kept is not named by
        // the print and must survive the delete.
        File kept = PictureHelper.getBrewPhotoFile(RuntimeEnvironment.getApplication(), "kept.jpg");
        File p1 = PictureHelper.getBrewPhotoFile(RuntimeEnvironment.getApplication(), "p1.jpg");
        // createNewFile returns false for a file that already exists, so these checks also need
        // the files to be absent at the start.
        assertTrue(kept.createNewFile());
        assertTrue(p1.createNewFile());
        BrewPrint bp = print("u1", "with photos");
        // "gone.jpg" has no file: it is skipped.
        bp.setPhotoNameList(Arrays.asList("p1.jpg", "gone.jpg"));
        data.saveBrewPrint(bp);

        // Deletes the stored copy fetched by uuid, not the local bp object.
        data.deleteBrewPrint(data.getBrewPrintByUuid("u1"));

        assertNull(data.getBrewPrintByUuid("u1"));
        // p1 was listed and is removed; the missing gone.jpg does not stop the delete.
        assertFalse(p1.exists());
        assertTrue(kept.exists());
    }
}
