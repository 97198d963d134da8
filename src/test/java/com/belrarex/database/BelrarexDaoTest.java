/*
 * Exercises BelrarexDao against the app database. Files are saved, re-saved by id, listed per
 * parent in three orders, searched, marked favourite and tracked for thumbnails. Folders are
 * linked through dated rollup records that decide parents, roots and children. Devices, folders
 * and a shared folder are combined into the shared-items list. The file and folder helpers fill
 * every stored field with fixed values, so only the fields under test vary.
 */
package com.belrarex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belrarex.database.BelrarexDao.SortOrder;
import com.belrarex.model.CloudFile;
import com.belrarex.model.FileInfo;
import com.belrarex.model.FolderItem;
import com.belrarex.model.SyncRecord;
import com.belrarex.model.UploadTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BelrarexDaoTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a file whose last version shares its id and modification date, with a fixed size of
     * 2048 and a fixed item version. Only id, name, parent, modification time and deletion time
     * vary.
     */
    private static FileInfo file(long id, String name, long parent, String modified, String deleted) {
        FileInfo f = new FileInfo();
        f.setId(id);
        f.setName(name);
        f.setParentId(parent);
        f.setInternalLastModificationTime(modified);
        f.setDeletionTime(deleted);
        f.setLastFileVersionId(id);
        f.setLastFileVersionModificationDate(modified);
        f.setLastFileVersionSize(2048);
        f.setItemVersion("1.1.0.0");
        return f;
    }

    /**
     * A folder owned by user 7 with fixed timestamps; only the id and the name vary, and for
     * device folders the name is the device identifier.
     */
    private static FolderItem folder(long id, String name) {
        FolderItem d = new FolderItem();
        d.setId(id);
        d.setName(name);
        d.setLastModificationTime("2026-01-01 00:00:00");
        d.setOwnerId(7);
        d.setInternalLastModificationTime("2026-01-01 00:00:00");
        return d;
    }

    private static List<String> names(List<FileInfo> files) {
        List<String> names = new ArrayList<>();
        for (FileInfo f : files) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void filesAreUpsertedListedSortedAndSearched() {
        // Parent 10 holds three files, but gamma.png carries a deletion time and other.txt sits
        // under parent 11, so only two rows are listed as its children.
        BelrarexDao.saveFiles(context, new ArrayList<>(Arrays.asList(
                file(1, "beta.txt", 10, "2026-01-02 00:00:00", null),
                file(2, "Alpha.jpg", 10, "2026-01-01 00:00:00", null),
                file(3, "gamma.png", 10, "2026-01-03 00:00:00", "2026-01-04 00:00:00"),
                file(4, "other.txt", 11, "2026-01-01 00:00:00", null))));
        // the same id again updates the row instead of adding one
        BelrarexDao.saveFiles(context, new ArrayList<>(Arrays.asList(
                file(1, "delta.txt", 10, "2026-01-05 00:00:00", null))));

        // A–Z gives Alpha.jpg before delta.txt, and Z–A reverses that. ORDER_DATE puts delta.txt
        // (2026-01-05) before Alpha.jpg (2026-01-01), so the newest file comes first.
        assertEquals(Arrays.asList("Alpha.jpg", "delta.txt"),
                names(BelrarexDao.getFilesByParent(context, 10, SortOrder.ORDER_A_Z)));
        assertEquals(Arrays.asList("delta.txt", "Alpha.jpg"),
                names(BelrarexDao.getFilesByParent(context, 10, SortOrder.ORDER_Z_A)));
        assertEquals(Arrays.asList("delta.txt", "Alpha.jpg"),
                names(BelrarexDao.getFilesByParent(context, 10, SortOrder.ORDER_DATE)));

        // The upper-case ELT finds delta.txt, so the name match is a substring match that ignores
        // case. The deleted gamma.png is never found, and with the third argument true the
        // undeleted delta.txt is not returned either.
        assertEquals(Arrays.asList("delta.txt"), names(BelrarexDao.searchFiles(context, "ELT", false, 10)));
        assertTrue(BelrarexDao.searchFiles(context, "gamma", false, 10).isEmpty());
        assertTrue(BelrarexDao.searchFiles(context, "delta", true, 10).isEmpty());

        // The re-save replaced the name and time but left parent 10 and no deletion time.
        FileInfo stored = BelrarexDao.getFileById(context, 1);
        assertEquals(10, stored.getParentId());
        assertNull(stored.getDeletionTime());

        assertTrue(BelrarexDao.getFavoriteFiles(context, SortOrder.ORDER_A_Z).isEmpty());
        // Favourites start empty. Flagging id 2 makes it the only favourite and sets isFavorite on
        // its row.
        BelrarexDao.setFavorite(context, 2, true);
        assertEquals(Arrays.asList("Alpha.jpg"), names(BelrarexDao.getFavoriteFiles(context, SortOrder.ORDER_A_Z)));
        assertTrue(BelrarexDao.getFileById(context, 2).isFavorite());

        // only undeleted images and videos wait for a thumbnail, until one is marked downloaded
        assertEquals(Arrays.asList(2L), BelrarexDao.getPendingThumbnailIds(context, 10));
        // Alpha.jpg (id 2) was the only pending id, because delta.txt is text and gamma.png is
        // deleted. Once it is marked downloaded it leaves the pending list.
        BelrarexDao.setThumbnailDownloaded(context, 2);
        assertTrue(BelrarexDao.isThumbnailDownloaded(context, 2));
        assertTrue(BelrarexDao.getPendingThumbnailIds(context, 10).isEmpty());

        // a file without a modified date is described by an empty line
        assertEquals("", new FileInfo().describe(context.getResources()));
    }

    @Test
    public void directoriesFollowTheirCurrentRollups() {
        // Folder 100 is named like a device identifier, 101 is the root, and 102 and 103 sit below
        // the root.
        BelrarexDao.saveDirectories(context, new ArrayList<>(Arrays.asList(
                folder(100, "device-id"), folder(101, "Belrarex-Root"), folder(102, "Photos"),
                folder(103, "Moved"))));
        // Each SyncRecord here reads (child, parent, from, thru), as the assertions below bear
        // out: 101 under 100, and 102 and 103 under 101.
        BelrarexDao.saveDirectoryRollups(context, new ArrayList<>(Arrays.asList(
                new SyncRecord(101, 100, "2026-01-01", ""),
                new SyncRecord(102, 101, "2026-01-01", ""),
                new SyncRecord(103, 101, "2026-01-01", ""))));
        // a rollup keyed by the same pair is updated: a ThruDate ends the link
        BelrarexDao.saveDirectoryRollups(context, new ArrayList<>(Arrays.asList(
                new SyncRecord(103, 101, "2026-01-01", "2026-02-01"))));

        // Moved (103) drops out because its link now has a thru date, leaving Photos as 101's only
        // child.
        List<FolderItem> children = BelrarexDao.getChildDirectories(context, new long[] {101}, SortOrder.ORDER_A_Z);
        assertEquals(1, children.size());
        assertEquals("Photos", children.get(0).getName());

        // The root of device folder 100 is its child 101; an id with no rollups yields 0.
        assertEquals(101, BelrarexDao.getRootDirectoryId(context, 100, SortOrder.ORDER_A_Z));
        assertEquals(0, BelrarexDao.getRootDirectoryId(context, 999, SortOrder.ORDER_A_Z));
        // The ancestor list of Photos starts with its parent, Belrarex-Root.
        assertEquals("Belrarex-Root", BelrarexDao.getAncestorDirectories(context, new long[] {102}).get(0).getName());

        // Saving id 102 again renames it, so the old name no longer resolves.
        FolderItem renamed = folder(102, "Pictures");
        BelrarexDao.saveDirectories(context, new ArrayList<>(Arrays.asList(renamed)));
        assertNull(BelrarexDao.getDirectoryByName(context, "Photos"));
        assertEquals(102, BelrarexDao.getDirectoryByName(context, "Pictures").getId());

        // with several parents a deleted child is left out under each of them
        BelrarexDao.setDirectoryDeletionTime(context, 102, "2026-03-01 00:00:00");
        // Under 101, Photos is now deleted and Moved is unlinked; under 100 only Belrarex-Root
        // remains, so there is one child in total.
        children = BelrarexDao.getChildDirectories(context, new long[] {101, 100}, SortOrder.ORDER_A_Z);
        assertEquals(1, children.size());
        assertEquals("Belrarex-Root", children.get(0).getName());
    }

    @Test
    public void sharedItemsListDevicesThenSharedFolders() {
        // The phone has an alias and sync allowed. The laptop has an empty alias and no sync flag
        // set, and only the phone comes back as a sync device below.
        CloudFile phone = new CloudFile();
        phone.setId(5);
        phone.setIdentifier("device-id");
        phone.setModel("Phone");
        phone.setAlias("My phone");
        phone.setBackupMaster(true);
        phone.setSyncAllowed(true);
        phone.setOwnerUserId(7);
        phone.setOs("Android 15");
        phone.setItemVersion("1.1.0.0");
        phone.setInternalLastModificationTime("2026-01-01 00:00:00");
        phone.setPlatform("Android");
        CloudFile laptop = new CloudFile();
        laptop.setId(6);
        laptop.setIdentifier("laptop-id");
        laptop.setModel("Laptop");
        laptop.setAlias("");
        laptop.setBackupMaster(true);
        laptop.setOwnerUserId(7);
        laptop.setOs("");
        laptop.setItemVersion("1.1.0.0");
        laptop.setInternalLastModificationTime("2026-01-01 00:00:00");
        laptop.setPlatform("windows");
        BelrarexDao.saveDevices(context, new ArrayList<>(Arrays.asList(phone, laptop)));
        // Neither saved device counts as the website device.
        assertNull(BelrarexDao.getWebsiteDevice(context));
        // Folders 100 and 101 carry the two device identifiers as names; 200 is the folder the
        // share points at.
        BelrarexDao.saveDirectories(context, new ArrayList<>(Arrays.asList(
                folder(100, "device-id"), folder(101, "laptop-id"), folder(200, "Team"))));
        // The third argument, 200, is the Team folder's id, and 7 matches the owner used
        // throughout.
        UploadTask share = new UploadTask(1, 9, 200, null, 7, "rw", 0, "1.1.0.0", null,
                "2026-01-01 00:00:00", null);
        BelrarexDao.saveSharedFolders(context, new ArrayList<>(Arrays.asList(share)));

        // For owner 7 the list holds the phone first, named by its alias, then the shared Team
        // folder; the laptop is not listed.
        List items = BelrarexDao.getSharedItems(context, "7", false, SortOrder.ORDER_A_Z);
        assertEquals(2, items.size());
        assertEquals("My phone", ((CloudFile) items.get(0)).getName());
        assertEquals("Team", ((FolderItem) items.get(1)).getName());

        assertEquals("My phone", BelrarexDao.getSyncDevices(context, SortOrder.ORDER_A_Z).get(0).getAlias());
        assertEquals(1, BelrarexDao.getSyncDevices(context, SortOrder.ORDER_A_Z).size());
        // Once devices are saved, the Device table reports a latest modification time.
        assertFalse(BelrarexDao.getMaxModificationTime(context, "Device").isEmpty());
    }
}
