/*
 * Stores and reads a local SQLite copy of devices, directories, directory rollup links, shared
 * folders and files through static methods. Most methods bracket their work with open and close,
 * which count references to one shared writable handle so overlapping calls reuse it and only the
 * last close releases it. Read methods build a query, turn each cursor row into a model object
 * through its cursor constructor or setters, and return a list or a single item. Each save method
 * compiles an existence count, an UPDATE and an INSERT into the shared statement fields, then
 * updates or inserts every item inside one transaction, so the insert, update and exists helpers
 * work only after the matching save method has compiled their statements.
 */
package com.belrarex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.belrarex.model.CloudFile;
import com.belrarex.model.FileInfo;
import com.belrarex.model.FileItem;
import com.belrarex.model.FolderItem;
import com.belrarex.model.SyncRecord;
import com.belrarex.model.UploadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// Data Access Objects
public class BelrarexDao {

	/**
	 * Single handle shared by every method. It is assigned on the first open and closed when the
	 * count drops back to zero, so it is usable only between an open and its matching close.
	 */
	private static SQLiteDatabase database;
	
	//Compiled statements for File, Directory, SharedFolder, DirectoryRollup and Device tables
	private static SQLiteStatement insertStatement;
	/**
	 * Together with insertStatement, these are recompiled by each save method for its own table
	 * and then reused by the per-row helpers. A helper called after a different save method binds
	 * against that other table's statements.
	 */
	private static SQLiteStatement updateStatement;
	private static SQLiteStatement existsStatement;
	
	/**
	 * Tag for the debug log lines written when a save fails or its cleanup throws.
	 */
	private static final String logTag = BelrarexDao.class.getName();
	/**
	 * Nesting depth of open calls. For example, open, open, close leaves the count at 1 and the
	 * handle open, and the final close brings it to 0 and closes it.
	 */
	private static AtomicInteger openCount = new AtomicInteger();
	
	/**
	 * Sets ThruDate to the local current time on open SharedFolder rows (ThruDate IS NULL). It
	 * applies only to directories that have a rollup row with a non-empty ThruDate under the
	 * Belrarex-Share directory. That Belrarex-Share directory hangs off the directory named by the
	 * DeviceIdentifier of the device named Website. SharedFolder marks an open row with NULL,
	 * while DirectoryRollup marks a current link with ''.
	 */
	public static String websiteShareCloseQuery = "UPDATE SharedFolder SET ThruDate = (SELECT datetime('now','localtime')) WHERE ThruDate IS NULL AND DirectoryId IN(SELECT DirectoryId FROM DirectoryRollup WHERE ThruDate <> '' AND ParentId IN (SELECT d.Id FROM Directory d LEFT JOIN DirectoryRollup dr on d.Id=dr.DirectoryId WHERE dr.ParentId IN (SELECT d.Id FROM Directory d LEFT JOIN Device dv ON dv.DeviceIdentifier = d.Name WHERE dv.Name='Website') AND d.name='Belrarex-Share'))"; 
	
	/**
	 * Only the call that raises the count from 0 to 1 fetches the writable database from
	 * DatabaseHelper; later calls just raise the count. Every open needs a matching close, or the
	 * handle is never closed.
	 */
	public static synchronized void open(Context context) {
		if(openCount.incrementAndGet() == 1) {
			database = DatabaseHelper.getInstance(context).getWritableDatabase();
		}
	}
	
	/**
	 * Closes the handle only when this call brings the count back to zero, so inner calls made
	 * while an outer open is held leave it usable.
	 */
	public static synchronized void close() {
		if(openCount.decrementAndGet() == 0) {
			database.close();
		}
	}
	
	// List of devices (which can be backup devices)
		public static synchronized List<CloudFile> getSyncDevices(Context context, final SortOrder sortOrder) { 
			// Excludes the three platforms given in whereArgs, compared without case, and keeps
			// live devices that are a backup master or allow sync. With a null sortOrder no Order
			// By is appended and SQLite returns rows in its own order.
			String query = "Select * From Device Where Platform != ?  COLLATE NOCASE AND Platform != ?  COLLATE NOCASE AND Platform != ?  COLLATE NOCASE AND ( BackupMaster = \"1\" OR SyncAllowed = \"1\" ) AND DeletionTime IS NULL";

			if(sortOrder == SortOrder.ORDER_A_Z) {
				query += " Order By Alias COLLATE NOCASE ASC";
			}
			else if(sortOrder == SortOrder.ORDER_Z_A) {
				query += " Order By Alias COLLATE NOCASE DESC";
			}
			else if(sortOrder == SortOrder.ORDER_DATE) {
				query += " Order By InternalLastModificationTime COLLATE NOCASE DESC";
			}

			// Bound in order to the three Platform placeholders, so through COLLATE NOCASE rows
			// with 'Windows' or 'MACOS' are excluded as well.
			String [] whereArgs =  { "windows", "website", "macos" };

			open(context);
			Cursor cursor = database.rawQuery(query, whereArgs);
			ArrayList<CloudFile> cloudfiles = new ArrayList<CloudFile>();
			if(cursor.moveToFirst()) {
				do {
					CloudFile cloudfile = new CloudFile(cursor);
					cloudfiles.add(cloudfile);
				}
				while (cursor.moveToNext());
			}
			
			cursor.close();
			close();
			// An empty result is reported as null rather than as an empty list, so callers must
			// check for null.
			if (cloudfiles.size() > 0) {
				return cloudfiles;
			}
			else {
				return null;
			}
		}
		
		/**
		 * Returns the first Device row whose Platform is Website, or null when there is none;
		 * deleted devices are not filtered out.
		 */
		public static synchronized CloudFile getWebsiteDevice(Context context) {
			open(context);
			
			String table = "Device";
			String selection = "Platform = ?";
			String[] selectionArgs  = { "Website" };

			// Passing null columns selects every column, which the CloudFile cursor constructor
			// reads. The comparison is case-sensitive, unlike the NOCASE checks in getSyncDevices.
			Cursor cursor = database.query(table, null, selection, selectionArgs, null, null, null, null);
			
			CloudFile cloudFile = null;
			if (cursor != null) {
				if (cursor.moveToFirst())
					cloudFile = new CloudFile(cursor);
				cursor.close();
			}
			close();
			return cloudFile;
		}
		
	
	/**
	 * Stores the flag as 1 or 0 and returns true when at least one File row with this Id changed.
	 */
	public static synchronized boolean setFavorite(Context context, long id, boolean isFavorite) {
		ContentValues values = new ContentValues();
		values.put("Favorite", isFavorite == true ? 1 : 0);
		open(context);
		// The id is a long, so concatenating it into the clause yields a plain number such as Id =
		// 42 rather than a bound argument.
		long nbrows = database.update("File", values, "Id = " + id , null);
		close();
		return nbrows > 0;
	}
	
	/**
	 * Marks one File row as having its thumbnail. The result is false only when update reports -1,
	 * so an Id with no row still gives true.
	 */
	public static synchronized boolean setThumbnailDownloaded(Context context, long id) {
		ContentValues values = new ContentValues();
		values.put("ThumbnailDownloaded", 1);
		open(context);
		long nbrows = database.update("File", values, "Id = " + id , null);
		close();
		return nbrows != -1;
	}
	
	/**
	 * Returns false both when the flag is 0 and when no File row has this Id.
	 */
	public static synchronized boolean isThumbnailDownloaded(Context context, long id) {
		String[] whereArgs =  {String.valueOf(id)};
		open(context);
		Cursor cursor = database.query("File", new String[] { "ThumbnailDownloaded" }, "Id = ?", whereArgs, null, null, null, null);
		boolean downloaded = false;
		if(cursor.moveToFirst()) {
			downloaded = cursor.getInt(cursor.getColumnIndex("ThumbnailDownloaded"))!=0;
		}
		cursor.close();
		close();
		return downloaded;
	}
	
	/**
	 * Collects up to limit Ids of live files whose thumbnail is not yet stored and whose name ends
	 * in one of the listed image or video extensions. Pairs with setThumbnailDownloaded, which
	 * keeps an Id out of later results.
	 */
	public static synchronized ArrayList<Long> getPendingThumbnailIds(Context context, int limit) {
		ArrayList<Long> result = new ArrayList<Long>();
		String[] whereArgs =  {String.valueOf(0)};

		open(context);
		// The 0 is bound through whereArgs, while limit is concatenated. SQLite LIKE ignores case
		// for ASCII, so photo.JPG matches '%.jpg'. A limit of 25 returns at most 25 Ids, in no set
		// order.
		Cursor cursor = database.rawQuery("Select Id From File Where ThumbnailDownloaded = ? AND " +
		           "(Name Like '%.jpg' OR Name Like '%.jpeg' OR Name Like '%.png' OR Name Like '%.gif' OR Name Like '%.m2v' OR "+
		           "Name Like '%.m4v' OR Name Like '%.mov' OR Name Like '%.mp4' OR Name Like '%.mpeg' OR Name Like '%.mpg' OR Name Like '%.wmv') AND " +
		           "DeletionTime IS NULL AND DeletionTimeIrreversible IS NULL LIMIT "+ limit + ";", whereArgs);
			
		
		// looping through all rows and adding to list
				if (cursor.moveToFirst()) {
					do {
						result.add(cursor.getLong(cursor.getColumnIndex("Id")));
					} while (cursor.moveToNext());
				}	
		cursor.close();
		close();
				
		return result;
	}
	
	/**
	 * Sets the flag on every File row at once. Passing false makes all eligible files show up
	 * again in getPendingThumbnailIds.
	 */
	public static synchronized void setThumbnailsDownloaded(Context context, boolean downloaded) {
		open(context);
		String query = "UPDATE File SET ThumbnailDownloaded = " + (downloaded==true?1:0) +";";
		database.execSQL(query);
		close();
	}
	
	/**
	 * Lists live files directly under one parent. The Order By keyword is already in the text, so
	 * sortOrder has to be one of the three constants to complete it.
	 */
	public static synchronized ArrayList<FileInfo> getFilesByParent(Context context, long id, SortOrder sortOrder) {

 		String query = "Select * From File Where ParentId = ? AND DeletionTime IS NULL Order By ";

		if(sortOrder == SortOrder.ORDER_A_Z) {
			query += "Name COLLATE NOCASE ASC";
		}
		else if(sortOrder == SortOrder.ORDER_Z_A) {
			query += "Name COLLATE NOCASE DESC";
		}
		else if(sortOrder == SortOrder.ORDER_DATE) {
			// Date sorting here uses the last version's modification date, not the
			// InternalLastModificationTime that getOrderBy uses.
			query += "LastFileVersionModificationDate COLLATE NOCASE DESC";
		}
		
		String[] whereArgs = {String.valueOf(id)};
		
		open(context);
		Cursor cursor = database.rawQuery(query, whereArgs);
		
		ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				FileInfo fileInfo = new FileInfo(cursor);
				fileInfos.add(fileInfo);
			} while (cursor.moveToNext());
		}	
		cursor.close();
		close();
		
		return fileInfos;
	}
	
	/**
	 * Returns only the names of live files under one parent, ordered like getFilesByParent except
	 * that the date sort uses LastModificationTime.
	 */
	public static synchronized ArrayList<String> getFileNames(Context context, long id, SortOrder sortOrder) {
		ArrayList<String> fileNames = new ArrayList<String>();
		
		String orderBy = "COLLATE NOCASE ASC";
		open(context);
		if(sortOrder == SortOrder.ORDER_A_Z) {
			orderBy = "Name COLLATE NOCASE ASC";
		}
		else if(sortOrder == SortOrder.ORDER_Z_A) {
			orderBy = "Name COLLATE NOCASE DESC";
		}
		else if(sortOrder == SortOrder.ORDER_DATE) {
			orderBy = "LastModificationTime COLLATE NOCASE DESC";
		}
		
		Cursor cursor = database.query(
				"File", // The table to query
				new String[] {"Name"},
				"ParentId = ? AND DeletionTime IS NULL ", // The columns for the WHERE clause
				new String[] {String.valueOf(id)}, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				orderBy,
				null //don't limit
				);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				String fileName = cursor.getString(cursor.getColumnIndex("Name"));
				fileNames.add(fileName);
			} while (cursor.moveToNext());
		}
		cursor.close();
		close();
		
		return fileNames;
	}
	
	/**
	 * Finds live files whose name matches, newest InternalLastModificationTime first, capped at
	 * limit rows.
	 */
	public static synchronized ArrayList<FileInfo> searchFiles(Context context, String name, boolean exact, int limit) {
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();

		// With exact false, a search for rep becomes %rep% and matches report.pdf or Prep.txt.
		// With exact true the name is still a LIKE pattern, so % or _ inside it act as wildcards
		// and ASCII case is ignored.
		String param = exact ? name.toString() : "%"+ name +"%";
		open(context);
		Cursor cursor = database.query(
			"File", // The table to query
				null,
				"Name LIKE ? AND DeletionTime IS NULL ", // The columns for the WHERE clause
				new String[] { param }, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				"InternalLastModificationTime DESC", // order by date desc
				Integer.toString(limit) // limit to given value
				);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				FileInfo file = new FileInfo(cursor);
				files.add(file);
			} while (cursor.moveToNext());
		}
		cursor.close();
		close();
		
		return files;
	}
	
	/**
	 * Lists files flagged by setFavorite that are not deleted, sorted by Name or by date through
	 * getOrderBy. A null order gives a null orderBy and no explicit sort.
	 */
	public static List<FileInfo> getFavoriteFiles(Context context, SortOrder order) {
		ArrayList<FileInfo> result = new ArrayList<FileInfo>();
		
		open(context);
		Cursor cursor = database.query("File", null, "Favorite= 1 AND DeletionTime IS NULL",
								null, null, null,
								getOrderBy(order, "Name"),null);
		
		if (cursor.moveToFirst()) {
			do {
				FileInfo file = new FileInfo(cursor);
				result.add(file);
			} while (cursor.moveToNext());
		}
		cursor.close();
		close();
		return result;
	}
	
	/**
	 * Looks up a Directory by exact name and returns the first match, or null. A null name returns
	 * null without opening the database.
	 */
	public static synchronized FolderItem getDirectoryByName(Context context, String name) {
		FolderItem folder = null;
		if(name != null) {
			open(context);
			Cursor cursor = database.query(
					"Directory", // The table to query
					null, 
					"Name = ?", // The columns for the WHERE clause
					new String[] { name }, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null, // don't specify order
					null // don't limit
					);

			if (cursor.moveToFirst()) {
				folder = new FolderItem(cursor);
			}
			cursor.close();
			close();
		}
		return folder;
	}
	
	/**
	 * Lists live directories currently linked under any of the given parents, where a current
	 * rollup link has ThruDate equal to ''. The first placeholder is always in the text, so ids
	 * needs at least one element, and whereArgs gets one value per id.
	 */
	public static synchronized List<FolderItem> getChildDirectories(Context context, long[] ids, SortOrder sortOrder) {
		String query = "Select * From Directory d Left Join DirectoryRollup dr on d.Id = dr.DirectoryId Where (dr.ParentId = ? And dr.ThruDate = '' ";
				
		// Each extra id adds an OR term. AND binds tighter than OR, so for ids {5, 9} the clause
		// reads ParentId 5 with an empty ThruDate, or ParentId 9 with an empty ThruDate, bound as
		// "5" and "9".
		for(int i = 1; i < ids.length; i++) {
			query += "OR ParentId = ? And dr.ThruDate = '' ";
		}
		query += ") AND d.DeletionTime IS NULL Order By ";
		
		String[] whereArgs = new String[ids.length];
		for(int i = 0; i < ids.length; i++) {
			whereArgs[i] = String.valueOf(ids[i]);
		}
		
		if(sortOrder == SortOrder.ORDER_A_Z) {
			query += "Name COLLATE NOCASE ASC";
		}
		else if(sortOrder == SortOrder.ORDER_Z_A) {
			query += "Name COLLATE NOCASE DESC";
		}
		else if(sortOrder == SortOrder.ORDER_DATE) {
			query += "LastModificationTime COLLATE NOCASE DESC";
		}
		
		open(context);
		Cursor cursor = database.rawQuery(query, whereArgs);
		
		List<FolderItem> folders = new ArrayList<FolderItem>();
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				FolderItem folder = new FolderItem(cursor);
				folders.add(folder);
			} while (cursor.moveToNext());
		}	
		cursor.close();
		close();
		
		return folders;
	}
	
	/**
	 * Returns, sorted by name, the directories that are current rollup parents of any given id.
	 */
	public static synchronized ArrayList<FolderItem> getAncestorDirectories(Context context, long[] ids) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// Joining Directory.Id to DirectoryRollup.ParentId makes each result row the parent side
		// of a link whose DirectoryId is one of the ids. For ids {12} with links placing 12 under
		// 3 and under 7, directories 3 and 7 come back.
		queryBuilder.setTables("Directory INNER JOIN DirectoryRollup ON Directory.Id = DirectoryRollup.ParentId");
		
		// Same OR pattern as getChildDirectories, with one placeholder per id, so ids needs at
		// least one element.
		String where = "(DirectoryRollup.DirectoryId = ? AND DirectoryRollup.ThruDate = ''";
		for(int i = 1; i < ids.length; i++) {
			where += " OR DirectoryRollup.DirectoryId = ? AND DirectoryRollup.ThruDate = ''";
		}
		where += ") AND DeletionTime IS NULL ";

		String[] whereArgs = new String[ids.length];
		for(int i = 0; i < ids.length; i++) {
			whereArgs[i] = String.valueOf(ids[i]);
		}
		String sortOrder = "Directory.Name";
		open(context);
		Cursor cursor = queryBuilder.query(
			database,
			null,
			where,
			whereArgs,
			null,
			null,
			sortOrder // sort by name
		);
		ArrayList<FolderItem> folders = new ArrayList<FolderItem>();
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				FolderItem folder = new FolderItem(cursor);
				folders.add(folder);
			} while (cursor.moveToNext());
		}	
		cursor.close();
		close();

		return folders;
	}

	/**
	 * Gives a secondary sort that follows ItemOrder in getSharedItems, so devices, directories and
	 * files stay grouped and are ordered within each group by lowercased name or by Date. A null
	 * sortOrder yields an empty suffix, and only the grouping applies.
	 */
	private static String getItemOrderSuffix(SortOrder sortOrder) {
		String suffix = "";
		if(sortOrder == SortOrder.ORDER_A_Z) {
			suffix = ", LowerItemName ASC";
		}
		else if(sortOrder == SortOrder.ORDER_Z_A) {
			suffix = ", LowerItemName DESC";
		}
		else if(sortOrder == SortOrder.ORDER_DATE) {
			suffix = ", Date DESC";
		}
		return suffix;
	}
	
	/**
	 * Builds one UNION of three row kinds: backup devices that are neither windows nor macos, open
	 * shares to userid, and files under Belrarex-Sync. A directory is typed 'Share' when another
	 * open share of it targets a different user, and 'Sync' otherwise. Directories with any rollup
	 * parent other than Belrarex-Share or Belrarex-Sync are left out. UNION also drops rows that are
	 * identical in every column.
	 */
	public static synchronized List getSharedItems(Context context, String userid, boolean includeFiles, SortOrder sortOrder) {	
		open(context);
		// devices	
		String cmd = "SELECT " +
				"d.Id AS Id," +
				"CASE WHEN dev.alias IS NULL OR dev.alias = '' THEN lower(d.Name) ELSE lower(dev.alias) END AS LowerItemName," +
				"CASE WHEN dev.alias IS NULL OR dev.alias = '' THEN d.Name ELSE dev.alias END AS ItemName," +
				"dev.platform AS ItemPlatform," +
				"0 AS ItemType," +
				"0 AS Size," +
				"dev.InternalLastModificationTime AS Date," +
				"0 AS Fav," +
				"0 AS ItemOrder," +
				"NULL AS ItemSharedFolderType," +
				"NULL AS ItemSharedFolderOwner" +
				" FROM Device AS dev, Directory AS d" +
				" WHERE dev.deletionTime IS NULL" +
				" AND dev.backupMaster = 1" +
				" AND lower(dev.Platform) != 'windows'" +
				" AND lower(dev.Platform) != 'macos'" +
				" AND dev.DeviceIdentifier = d.Name" +
			" UNION " +
			// directories
			"SELECT " +
				"sf.DirectoryId AS Id," +
				"CASE WHEN sf.alias IS NULL OR sf.alias = '' THEN lower(d.Name) ELSE lower(sf.alias) END AS LowerItemName," +
				"CASE WHEN sf.alias IS NULL OR sf.alias = '' THEN d.Name ELSE sf.alias END AS ItemName," +
				"NULL AS ItemPlatform," +
				"0 AS ItemType," +
				"0 AS Size," +
				"d.LastModificationTime AS Date," +
				"0 AS Fav," +
				"1 AS ItemOrder," +
				"CASE WHEN sfi.DirectoryId IS NULL OR sfi.Num = 0 THEN 'Sync' ELSE 'Share' END AS ItemSharedFolderType," +
				"sf.OwnerUserId AS ItemSharedFolderOwner" +
				" FROM SharedFolder AS sf" +
				" LEFT JOIN Directory AS d" +
				" ON sf.DirectoryId = d.Id" +
				" LEFT JOIN (SELECT DirectoryId, count(1) AS Num" +
				" FROM SharedFolder" +
				" WHERE ThruDate IS NULL AND DeletionTime IS NULL" +
				" AND SharedToUserId <> ?" +
				" GROUP BY DirectoryId) AS sfi" +
				" ON sf.DirectoryId = sfi.DirectoryId" +
				" WHERE sf.ThruDate IS NULL" +
				" AND sf.DeletionTime IS NULL" +
				" AND sf.SharedToUserId = ?" +
				" AND 0 = (SELECT count(1)" +
				"FROM DirectoryRollup AS dur" +
				" INNER JOIN Directory AS d" +
				" ON dur.ParentId = d.Id" +
				" WHERE d.Name <> 'Belrarex-Share'" +
				" AND d.Name <> 'Belrarex-Sync'" +
				" AND dur.DirectoryId = sf.DirectoryId)" +
				"GROUP BY sf.Id, sf.OwnerUserId ";
			// Files are selected even when includeFiles is false, and the loop below drops them.
			// Only files whose parent directory is named Belrarex-Sync are listed.
			cmd += " UNION " +
				// files
				"SELECT " +
					"f.Id AS Id," +
					"lower(f.Name) AS LowerItemName," +
					"f.Name AS ItemName," +
					"NULL AS ItemPlatform," +
					"1 AS ItemType," +
					"f.lastFileVersionSize AS Size," +
					"datetime(f.lastFileVersionModificationDate) AS Date," +
					"Favorite AS Fav," +
					"2 AS ItemOrder," +
					"NULL AS ItemSharedFolderType," +
					"NULL AS ItemSharedFolderOwner" +
					" FROM File AS f" +
					" LEFT JOIN Directory AS d ON f.parentId = d.Id" +
					" WHERE f.deletionTime IS NULL" +
					" AND d.Name = 'Belrarex-Sync'" +
					" GROUP BY f.Id, f.parentId, f.Name, f.lastFileVersionSize";
			// Sorting on ItemOrder first keeps the three groups apart: 0 for devices, 1 for
			// directories and 2 for files.
			cmd += " ORDER BY ItemOrder";
			cmd += getItemOrderSuffix(sortOrder);
			
		// The first userid fills SharedToUserId <> ? in the counting subquery, and the second
		// fills sf.SharedToUserId = ?. If directory 7 is shared to users 3 and 4, a call with
		// userid 3 finds one other share, so it is typed Share. If it is shared only to user 3, it
		// has no sfi row and is typed Sync.
		String [] whereArgs =  { userid, userid };
		Cursor cursor = database.rawQuery(cmd, whereArgs);		

		// The list mixes CloudFile, FolderItem and FileInfo objects in query order, so callers
		// must check the type of each element.
		List<Object> list = new ArrayList<Object>();
		if(cursor.moveToFirst()) {
			FolderItem folderItem = null;
			CloudFile cloudFile = null;
			FileInfo fileInfo = null;
			do {
				// Column 8 is ItemOrder, whose 0, 1 and 2 line up with the ItemType values. Column
				// 4, ItemType, is 0 for both devices and directories and cannot tell them apart.
				if (cursor.getInt(8) == ItemType.DEVICE.getValue()) {
					cloudFile = new CloudFile();
					cloudFile.setId(cursor.getInt(0));				
					// Column 2 is ItemName, which is the alias when one is set and otherwise the
					// directory name.
					cloudFile.setName(cursor.getString(2));			
					cloudFile.setPlatform(cursor.getString(3));
					list.add(cloudFile);
				}
				else if (cursor.getInt(8) == ItemType.DIRECTORY.getValue()) {
					folderItem = new FolderItem();
					folderItem.setId(cursor.getInt(0));				
					folderItem.setName(cursor.getString(2));			
					// Column 10 is ItemSharedFolderOwner, the OwnerUserId of the share row.
					folderItem.setOwnerUserId(cursor.getLong(10));
					list.add(folderItem);
				}
				// files are only added when requested
				else if(cursor.getInt(8) == ItemType.FILE.getValue() && includeFiles) {
					fileInfo = new FileInfo();
					fileInfo.setId(cursor.getInt(0));				
					fileInfo.setName(cursor.getString(2));
					// Columns 5 to 7 are Size, Date and Fav, and Fav holds the Favorite flag,
					// which is 1 when the file is starred.
					fileInfo.setSizeBytes(cursor.getLong(5));
					fileInfo.setModifiedDate(cursor.getString(6));
					fileInfo.setStarred(cursor.getInt(7)==1);
					list.add(fileInfo);
				}
			} while (cursor.moveToNext());
		}	

		cursor.close();
		close();

		return  list;
	}
	
	/**
	 * Returns 0 when no Belrarex-Root directory has this id as a rollup parent. Rollup rows are
	 * matched whatever their ThruDate.
	 */
	public static synchronized long getRootDirectoryId(Context context, long parentFolderId, SortOrder sortOrder) {

		// The query joins a prefix ending at dr. with the ParentId test, leaving one parameter,
		// which is bound to parentFolderId.
		String whereTmp = "SELECT id FROM Directory d LEFT JOIN DirectoryRollup dr ON d.Id = dr.DirectoryId WHERE d.Name = 'Belrarex-Root' AND dr.";
		String where = whereTmp + "ParentId = ?";
		
		String[] whereArgs = {String.valueOf(parentFolderId)};
		
		// Stays 0 when no row matches; otherwise the id from the first matching row is taken.
		long rootId = 0;
		
		open(context);
		Cursor cursor = database.rawQuery(where, whereArgs);
		if (cursor.moveToFirst()) {
			rootId = cursor.getLong(0);
		}
		cursor.close();
		close();
		
		return rootId;
	}
	
	/**
	 * Runs a caller-built selection against any table whose rows CloudFile can read. Only
	 * selectionArgs are bound as parameters, while table and selection are used as given. The A-Z
	 * and Z-A orders sort on Name.
	 */
	public static synchronized ArrayList<CloudFile> queryCloudFiles(Context context, String table, String selection, String[] selectionArgs, SortOrder sortOrder) {
		open(context);
		String orderBy = getOrderBy(sortOrder, "Name");

		Cursor cursor = database.query(
				table,
				null, 
				selection, 
				selectionArgs,
				null,
				null,
				orderBy,
				null //don't limit
		);

		ArrayList<CloudFile> cloudFiles = new ArrayList<CloudFile>();
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				CloudFile cloudfile = new CloudFile(cursor);
				cloudFiles.add(cloudfile);
			} while (cursor.moveToNext());
		}	
		cursor.close();
		close();

		return cloudFiles;
	}
	
	/**
	 * Same pattern as queryCloudFiles, except that rows are mapped through the UploadTask cursor
	 * constructor and the name orders sort on Alias.
	 */
	public static synchronized ArrayList<UploadTask> queryUploadTasks(Context context, String table, String selection, String[] selectionArgs, SortOrder sortOrder) {
		open(context);
		String orderBy = getOrderBy(sortOrder, "Alias");

		Cursor cursor = database.query(
				table,
				null, 
				selection, 
				selectionArgs,
				null,
				null,
				orderBy,
				null //don't limit
		);

		ArrayList<UploadTask> uploadTasks = new ArrayList<UploadTask>();
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				UploadTask uploadTask = new UploadTask(cursor);
				uploadTasks.add(uploadTask);
			} while (cursor.moveToNext());
		}	
		cursor.close();
		close();

		return uploadTasks;
	}
	
	/**
	 * Builds an ORDER BY text for the given column. ORDER_DATE ignores the column and always uses
	 * InternalLastModificationTime, and a null sortOrder returns null, which SQLiteDatabase.query
	 * treats as no sort. For example, ("Alias", ORDER_Z_A) gives "Alias COLLATE NOCASE DESC".
	 */
	private static String getOrderBy(SortOrder sortOrder, String selection) {
		String orderBy = null;
		if(sortOrder == SortOrder.ORDER_A_Z) {
			orderBy = selection + " COLLATE NOCASE ASC"; // order by the given column asc
		}
		else if(sortOrder == SortOrder.ORDER_Z_A) {
			orderBy = selection + " COLLATE NOCASE DESC"; // order by the given column desc
		}
		else if(sortOrder == SortOrder.ORDER_DATE) {
			orderBy = "InternalLastModificationTime COLLATE NOCASE DESC"; // order by date desc
		}
		return orderBy;
	}
	
	/**
	 * Soft-deletes a file by setting DeletionTime, which the list and search queries filter on.
	 * Passing null stores NULL and makes the row visible to them again.
	 */
	public static synchronized void setFileDeletionTime(Context context, long fileId, String deletionTime) {
		open(context);
        String[] whereArgs = {Long.toString(fileId)};

  		ContentValues values = new ContentValues();
  		values.put("DeletionTime", deletionTime);
  		database.update("File", values, "Id = ?", whereArgs);
		close();
	}
	
	/**
	 * Directory counterpart of setFileDeletionTime; getChildDirectories and getAncestorDirectories
	 * then skip the row.
	 */
	public static synchronized void setDirectoryDeletionTime(Context context, long directoryId, String deletionTime) {
		open(context);
        String[] whereArgs = {Long.toString(directoryId)};

   		ContentValues values = new ContentValues();
   		values.put("DeletionTime", deletionTime); 		
   		database.update("Directory", values, "Id = ?", whereArgs);
		close();
	}

	/**
	 * Upserts a batch of files by Id in one transaction, so an SQLException partway through leaves
	 * no row of the batch changed. The exception is logged and not rethrown, so the caller is not
	 * told.
	 */
	public static synchronized void saveFiles(Context context, ArrayList<FileInfo> data) {
		try {
			// open database and compile statements
			open(context);
			ArrayList<String> whereColumns = new ArrayList<String>();
			whereColumns.add("Id");
			String query = DatabaseHelper.buildCountQuery("File", whereColumns);
			// Compiled once before the loop and reused for each item; exists binds the item's key
			// to it and reads the count.
			existsStatement = database.compileStatement(query);

			final String UPDATE = "UPDATE File SET Name = ? ,ParentId = ? ,InternalLastModificationTime = ? ,DeletionTime = ? ,LastFileVersionId = ? ,LastFileVersionModificationDate = ? ,LastFileVersionSize = ? ,DeletionTimeIrreversible = ? ,BelrarexVersion = ? WHERE Id = ? ";
			final String INSERT = "INSERT INTO File (Id,Name,ParentId,InternalLastModificationTime,DeletionTime,LastFileVersionId,LastFileVersionModificationDate,LastFileVersionSize,DeletionTimeIrreversible,BelrarexVersion) VALUES (?,?,?,?,?,?,?,?,?,?)";			
			updateStatement = database.compileStatement(UPDATE);
			insertStatement = database.compileStatement(INSERT);

			// Statements run after this point are committed together at endTransaction, and only
			// if setTransactionSuccessful was reached.
			database.beginTransaction();
			
			for (FileInfo item : data) {
				// An existing Id is updated in place and a new one is inserted. If data holds Id
				// 40 twice, the first pass inserts it and the second, seeing the uncommitted row
				// inside the same transaction, updates it.
				if (BelrarexDao.exists(item)) {
					BelrarexDao.updateFile(item);
				}
				else {
					BelrarexDao.insertFile(item);
				}
			}
			
			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			Log.d(logTag, e.getMessage());
		}
		finally {
			// close database anyway
			try {
				// Runs on every path that got past beginTransaction. It commits when
				// setTransactionSuccessful was reached and rolls back otherwise, including on an
				// exception other than SQLException, which skips the catch but still reaches this
				// block. close then releases this method's open.
				database.endTransaction();
				close();
			}
			catch(Exception ex) {
				Log.d(logTag, ex.getMessage());
			}
		}
	}
	
	/**
	 * Positions follow the column list of the INSERT compiled in saveFiles. ParentId is therefore
	 * taken from getParentId, LastFileVersionId from getLastFileVersionId and
	 * DeletionTimeIrreversible from getDeletionTimeIrreversible. bindString throws
	 * IllegalArgumentException on null, which the SQLException handler in saveFiles does not
	 * catch. That is why nullable values go through bindNull.
	 */
	public static synchronized void insertFile(FileInfo file) {
		insertStatement.clearBindings();

		insertStatement.bindLong(1, file.getId());
		insertStatement.bindString(2, file.getName());	
		insertStatement.bindLong(3, file.getParentId());
		insertStatement.bindString(4, file.getInternalModifiedTime());

		// deletionTime
		if(file.getDeletionTime() != null) {
			insertStatement.bindString(5, file.getDeletionTime());
		}
		else {
			insertStatement.bindNull(5);
		}
		// lastFileVersionId
		insertStatement.bindLong(6, file.getLastFileVersionId());
		// lastFileVersionModificationDate
		insertStatement.bindString(7, file.getModifiedDate());		
		// lastFileVersionSize
		insertStatement.bindLong(8, file.getSizeBytes());
		// deletionTimeIrreversible
		if(file.getDeletionTimeIrreversible() != null) {
			insertStatement.bindString(9, file.getDeletionTimeIrreversible());
		}
		else {
			insertStatement.bindNull(9);
		}
		//belrarexVersion
		insertStatement.bindString(10, file.getBelrarexVersion());
		
		insertStatement.executeInsert();
	}	
	
	/**
	 * Binds values in the SET order of the UPDATE compiled by saveFiles, with the Id last for the
	 * WHERE clause, so it must run only while saveFiles holds the File statements. Unlike the two
	 * deletion times, Name, InternalModifiedTime, ModifiedDate and BelrarexVersion go through
	 * bindString and must not be null.
	 */
	public static synchronized void updateFile(FileInfo file) {
		updateStatement.clearBindings();
		// name
		updateStatement.bindString(1, file.getName());
		// parentId
		updateStatement.bindLong(2, file.getParentId());
		// internalLastModificationTime
		updateStatement.bindString(3, file.getInternalModifiedTime());
		// deletionTime
		if(file.getDeletionTime() != null) {
			updateStatement.bindString(4, file.getDeletionTime());
		}
		else {
			updateStatement.bindNull(4);
		}
		// lastFileVersionId
		updateStatement.bindLong(5, file.getLastFileVersionId());
		// lastFileVersionModificationDate
		updateStatement.bindString(6, file.getModifiedDate());
		// lastFileVersionSize
		updateStatement.bindLong(7, file.getSizeBytes());
		// deletionTimeIrreversible
		if(file.getDeletionTimeIrreversible() != null) {
			updateStatement.bindString(8, file.getDeletionTimeIrreversible());
		}
		else {
			updateStatement.bindNull(8);
		}
		// belrarexVersion
		updateStatement.bindString(9, file.getBelrarexVersion());
		// Id, where clause
		updateStatement.bindLong(10, file.getId());

		updateStatement.execute();
	}
	
	/**
	 * Returns true when the compiled count query finds at least one row for the item's key. The
	 * item binds its own key values from index 1, so their number and order have to match the
	 * columns that the current save method passed to buildCountQuery.
	 */
	private static boolean exists(FileItem item) {
		boolean exists = false;
		
		existsStatement.clearBindings();
		item.bindValues(existsStatement, 1);

		exists = existsStatement.simpleQueryForLong() > 0L;
		
		return exists;
	}
	
	/**
	 * Same upsert by Id and all-or-nothing rollback as saveFiles. For Directory,
	 * LastModificationTime comes from getLastModificationTime, OwnerUserId from getOwnerUserId and
	 * DeletionTimeIrreversible from getDeletionTimeIrreversible.
	 */
	public static synchronized void saveDirectories(Context context, ArrayList<FolderItem> data) {
		try {
			// open database and compile statements
			open(context);
			ArrayList<String> whereColumns = new ArrayList<String>();
			whereColumns.add("Id");
			String query = DatabaseHelper.buildCountQuery("Directory", whereColumns);
			// Replaces the statements left by any earlier save call, so the helpers below then
			// bind against Directory.
			existsStatement = database.compileStatement(query);
			
			final String UPDATE = "UPDATE Directory SET Name = ? ,LastModificationTime = ? ,OwnerUserId = ? ,DeletionTime = ? ,InternalLastModificationTime = ? ,DeletionTimeIrreversible = ? ,BelrarexVersion = ? WHERE Id = ? ";
			final String INSERT = "INSERT INTO Directory (Id,Name,LastModificationTime,OwnerUserId,DeletionTime,InternalLastModificationTime,DeletionTimeIrreversible,BelrarexVersion) VALUES (?,?,?,?,?,?,?,?)";
			updateStatement = database.compileStatement(UPDATE);
			insertStatement = database.compileStatement(INSERT);

			database.beginTransaction();
			
			for (FolderItem item : data) {
				if (exists(item)) {
					updateDirectory(item);
				}
				else {
					insertDirectory(item);
				}
			}
			
			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			Log.d(logTag, e.getMessage());
		}
		finally {
			// close database anyway
			try {
				database.endTransaction();
				close();
			}
			catch(Exception ex) {
				Log.d(logTag, ex.getMessage());
			}
			
		}
	}
	
	/**
	 * Binds values in the column order of the Directory INSERT. Name, LastModificationTime and
	 * InternalModifiedTime use bindString and must not be null.
	 */
	public static synchronized void insertDirectory(FolderItem item) {
		insertStatement.clearBindings();

		insertStatement.bindLong(1, item.getId());
		insertStatement.bindString(2, item.getName());	
		insertStatement.bindString(3, item.getLastModificationTime());
		insertStatement.bindLong(4, item.getOwnerUserId());
		// deletionTime
		if(item.getDeletionTime() != null) {
			insertStatement.bindString(5, item.getDeletionTime());
		}
		else {
			insertStatement.bindNull(5);
		}
		insertStatement.bindString(6, item.getInternalModifiedTime());
		// deletionTimeIrreversible
		if(item.getDeletionTimeIrreversible() != null) {
			insertStatement.bindString(7, item.getDeletionTimeIrreversible());
		}
		else {
			insertStatement.bindNull(7);
		}
		// BelrarexVersion may be null for directories and is then stored as NULL, while insertFile
		// binds it as a string.
		if(item.getBelrarexVersion() != null) {
			insertStatement.bindString(8, item.getBelrarexVersion());
		}
		else {
			insertStatement.bindNull(8);
		}
		
		insertStatement.executeInsert();
	}	
	
	/**
	 * Binds the SET values in order and the Id last, at position 8, for the WHERE clause. Nullable
	 * columns go through bindNull as in insertDirectory.
	 */
	public static synchronized void updateDirectory(FolderItem item) {
		updateStatement.clearBindings();
		
		updateStatement.bindString(1, item.getName());
		// lastModificationTime
		updateStatement.bindString(2, item.getLastModificationTime());
		// ownerUserId
		updateStatement.bindLong(3, item.getOwnerUserId());
		// deletionTime
		if(item.getDeletionTime() != null) {
			updateStatement.bindString(4, item.getDeletionTime());
		}
		else {
			updateStatement.bindNull(4);
		}
		// internalLastModificationTime
		updateStatement.bindString(5, item.getInternalModifiedTime());
		// deletionTimeIrreversible
		if(item.getDeletionTimeIrreversible() != null) {
			updateStatement.bindString(6, item.getDeletionTimeIrreversible());
		}
		else {
			updateStatement.bindNull(6);
		}
		// belrarexVersion
		if(item.getBelrarexVersion() != null) {
			updateStatement.bindString(7, item.getBelrarexVersion());
		}
		else {
			updateStatement.bindNull(7);
		}
		// Id, where clause
		updateStatement.bindLong(8, item.getId());

		updateStatement.execute();
	}
	
	/**
	 * Rollups are keyed by the pair (DirectoryId, ParentId), taken from getDirectoryId and
	 * getParentId. A directory can have one row per parent, and only the exact pair is updated.
	 */
	public static synchronized void saveDirectoryRollups(Context context, ArrayList<SyncRecord> data) {
		try {
			// open database and compile statements
			open(context);
			ArrayList<String> whereColumns = new ArrayList<String>();
			whereColumns.add("DirectoryId");
			whereColumns.add("ParentId");
			String query = DatabaseHelper.buildCountQuery("DirectoryRollup", whereColumns);
			// Key columns are listed as DirectoryId then ParentId, which fixes the order of the
			// two placeholders in the count query.
			existsStatement = database.compileStatement(query);

			// The UPDATE changes only the two dates. The key pair is matched in the WHERE clause
			// and is never rewritten.
			final String UPDATE = "UPDATE DirectoryRollup SET FromDate = ? ,ThruDate = ? WHERE DirectoryId = ? AND ParentId= ?";
			final String INSERT = "INSERT INTO DirectoryRollup (DirectoryId,ParentId,FromDate,ThruDate) VALUES (?,?,?,?)";
			updateStatement = database.compileStatement(UPDATE);
			insertStatement = database.compileStatement(INSERT);
			database.beginTransaction();

			for (SyncRecord item : data) {
				if (BelrarexDao.exists(item)) {
					BelrarexDao.updateDirectoryRollup(item);
				}
				else {
					BelrarexDao.insertDirectoryRollup(item);
				}
			}

			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			Log.d(logTag, e.getMessage());
		}
		finally {
			// close database anyway
			try {
				database.endTransaction();
				close();
			}
			catch(Exception ex) {
				Log.d(logTag, ex.getMessage());
			}

		}
	}
	
	/**
	 * FromDate comes from getFromDate and ThruDate from getThruDate. A null ThruDate is stored as NULL, not
	 * as the '' that the child and ancestor queries treat as current.
	 */
	public static synchronized void insertDirectoryRollup(SyncRecord item) {
		insertStatement.clearBindings();

		insertStatement.bindLong(1, item.getDirectoryId());
		insertStatement.bindLong(2, item.getParentId());	
		insertStatement.bindString(3, item.getFromDate());
		// thruDate
		if(item.getThruDate() != null) {
			insertStatement.bindString(4, item.getThruDate());
		}
		else {
			insertStatement.bindNull(4);
		}
		
		insertStatement.executeInsert();
	}	
	
	/**
	 * Binds FromDate and ThruDate, then the key pair at positions 3 and 4. Setting ThruDate to a
	 * date removes the link from the current-link queries, and a NULL ThruDate matches neither
	 * ThruDate = '' nor ThruDate <> ''.
	 */
	public static synchronized void updateDirectoryRollup(SyncRecord item) {
		updateStatement.clearBindings();
		
		updateStatement.bindString(1, item.getFromDate());
		// thruDate
		if(item.getThruDate() != null) {
			updateStatement.bindString(2, item.getThruDate());
		}
		else {
			updateStatement.bindNull(2);
		}
		// directoryId
		updateStatement.bindLong(3, item.getDirectoryId());
		// parentId
		updateStatement.bindLong(4, item.getParentId());
		
		updateStatement.execute();
	}
	
	/**
	 * Upserts shares keyed by the four columns OwnerUserId, DirectoryId, SharedToUserId and
	 * DeviceId, so one directory shared with two users gives two rows.
	 */
	public static synchronized void saveSharedFolders(Context context, ArrayList<UploadTask> data) {
		try {
			// open database and compile statements
			open(context);		
			ArrayList<String> whereColumns = new ArrayList<String>();
			whereColumns.add("OwnerUserId");
			whereColumns.add("DirectoryId");
			whereColumns.add("SharedToUserId");
			whereColumns.add("DeviceId");
			String query = DatabaseHelper.buildCountQuery("SharedFolder", whereColumns);
			
			existsStatement = database.compileStatement(query);
			// Id is among the SET columns, so an update can give an existing four-column key a new
			// Id, and updateSharedFolderAlias then finds the row by that new Id.
			final String UPDATE = "UPDATE SharedFolder SET Id = ? ,Alias = ? ,SharedToPermissions = ? ,BelrarexVersion = ? ,DeletionTime = ? ,InternalLastModificationTime = ? ,ThruDate = ? WHERE OwnerUserId = ? AND DirectoryId= ?AND SharedToUserId= ?AND DeviceId= ?";
			final String INSERT = "INSERT INTO SharedFolder (Id,OwnerUserId,DirectoryId,Alias,SharedToUserId,SharedToPermissions,DeviceId,BelrarexVersion,DeletionTime,InternalLastModificationTime,ThruDate) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
			updateStatement = database.compileStatement(UPDATE);
			insertStatement = database.compileStatement(INSERT);
			database.beginTransaction();

			for (UploadTask item : data) {
				if (BelrarexDao.exists(item)) {
					BelrarexDao.updateSharedFolder(item);
				}
				else {
					BelrarexDao.insertSharedFolder(item);
				}
			}

			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			Log.d(logTag, e.getMessage());
		}
		finally {
			// close database anyway
			try {
				database.endTransaction();
				close();
			}
			catch(Exception ex) {
				Log.d(logTag, ex.getMessage());
			}

		}
	}
	
	/**
	 * Binds all eleven INSERT columns in order. Alias, SharedToPermissions, DeletionTime and
	 * ThruDate may be null, and a NULL ThruDate is what getSharedItems treats as an open share.
	 */
	public static synchronized void insertSharedFolder(UploadTask item) {
		insertStatement.clearBindings();

		insertStatement.bindLong(1, item.getId());
		insertStatement.bindLong(2, item.getOwnerUserId());	
		insertStatement.bindLong(3, item.getDirectoryId());
		// alias
		if(item.getAlias() != null) {
			insertStatement.bindString(4, item.getAlias());
		}
		else {
			insertStatement.bindNull(4);
		}
		// sharedToUserId
		insertStatement.bindLong(5, item.getSharedToUserId());
		// sharedToPermission
		if(item.getSharedToPermissions() != null) {
			insertStatement.bindString(6, item.getSharedToPermissions());
		}
		else {
			insertStatement.bindNull(6);
		}
		// deviceId
		insertStatement.bindLong(7, item.getDeviceId());
		// belrarexVersion
		insertStatement.bindString(8, item.getBelrarexVersion());
		// deletionTime
		if(item.getDeletionTime() != null) {
			insertStatement.bindString(9, item.getDeletionTime());
		}
		else {
			insertStatement.bindNull(9);
		}
		// internalLastModificationTime
		insertStatement.bindString(10, item.getInternalModifiedTime());

		// thruDate
		if(item.getThruDate() != null) {
			insertStatement.bindString(11, item.getThruDate());
		}
		else {
			insertStatement.bindNull(11);
		}
		insertStatement.executeInsert();
	}	
	
	/**
	 * Binds the seven SET values, then the four key values at positions 8 to 11 in the same order
	 * as the WHERE clause.
	 */
	public static synchronized void updateSharedFolder(UploadTask item) {
		updateStatement.clearBindings();
		// id,
		updateStatement.bindLong(1, item.getId());
		// alias
		if(item.getAlias() != null) {
			updateStatement.bindString(2, item.getAlias());
		}
		else {
			updateStatement.bindNull(2);
		}
		// sharedToPermissions
		if(item.getSharedToPermissions() != null) {
			updateStatement.bindString(3, item.getSharedToPermissions());
		}
		else {
			updateStatement.bindNull(3);
		}
		// belrarexVersion
		updateStatement.bindString(4, item.getBelrarexVersion());
		// deletionTime
		if(item.getDeletionTime() != null) {
			updateStatement.bindString(5, item.getDeletionTime());
		}
		else {
			updateStatement.bindNull(5);
		}
		// internalLastModificationTime
		updateStatement.bindString(6, item.getInternalModifiedTime());
		// thruDate
		if(item.getThruDate() != null) {
			updateStatement.bindString(7, item.getThruDate());
		}
		else {
			updateStatement.bindNull(7);
		}
		// where
		updateStatement.bindLong(8, item.getOwnerUserId());
		updateStatement.bindLong(9, item.getDirectoryId());
		updateStatement.bindLong(10, item.getSharedToUserId());
		updateStatement.bindLong(11, item.getDeviceId());
		updateStatement.execute();
	}
	
	/**
	 * Upserts devices by Id, with the same transaction, rollback and logging behavior as
	 * saveFiles.
	 */
	public static synchronized void saveDevices(Context context, ArrayList<CloudFile> data) {
		try {
			// open database and compile statements
			open(context);
			
			ArrayList<String> whereColumns = new ArrayList<String>();
			whereColumns.add("Id");
			String query = DatabaseHelper.buildCountQuery("Device", whereColumns);
			existsStatement = database.compileStatement(query);
			
			final String UPDATE = "UPDATE Device SET DeviceIdentifier = ? ,Name = ? ,Alias = ? ,BackupMaster = ? ,SyncAllowed = ? ,OwnerUserId = ? ,OS = ? ,BelrarexVersion = ? ,DeletionTime = ? ,InternalLastModificationTime = ? ,Platform = ? WHERE Id = ? ";
			final String INSERT = "INSERT INTO Device (Id,DeviceIdentifier,Name,Alias,BackupMaster,SyncAllowed,OwnerUserId,OS,BelrarexVersion,DeletionTime,InternalLastModificationTime,Platform) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
			updateStatement = database.compileStatement(UPDATE);
			insertStatement = database.compileStatement(INSERT);
			
			database.beginTransaction();

			for (CloudFile item : data) {
				if (BelrarexDao.exists(item)) {
					BelrarexDao.updateDevice(item);
				}
				else {
					BelrarexDao.insertDevice(item);
				}
			}

			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			Log.d(logTag, e.getMessage());
		}
		finally {
			// close database anyway
			try {
				database.endTransaction();
				close();
			}
			catch(Exception ex) {
				Log.d(logTag, ex.getMessage());
			}
		}
	}
	
	/**
	 * Alias comes from getAlias, OwnerUserId from getOwnerUserId, OS from getOs and Platform
	 * from getPlatform. BackupMaster and SyncAllowed are stored as 1 or 0, which getSyncDevices
	 * and getSharedItems test.
	 */
	public static synchronized void insertDevice(CloudFile item) {
		insertStatement.clearBindings();

		insertStatement.bindLong(1, item.getId());
		// deviceIdentifier
		insertStatement.bindString(2, item.getDeviceIdentifier());	
		// name
		insertStatement.bindString(3, item.getName());
		// alias
		insertStatement.bindString(4, item.getAlias());
		// backupMaster
		insertStatement.bindLong(5, item.isBackupMaster() ? 1 : 0);
		// syncAllowed
		insertStatement.bindLong(6, item.isSyncAllowed() ? 1 : 0);
		// ownerUserId
		insertStatement.bindLong(7, item.getOwnerUserId());
		// os
		insertStatement.bindString(8, item.getOs());
		// belrarexVersion
		insertStatement.bindString(9, item.getBelrarexVersion());
		// deletionTime
		if(item.getDeletionTime() != null) {
			insertStatement.bindString(10, item.getDeletionTime());
		}
		else {
			insertStatement.bindNull(10);
		}
		// internalLastModificationTime
		insertStatement.bindString(11, item.getInternalModifiedTime());
		// platform
		if(item.getPlatform() != null) {
			insertStatement.bindString(12, item.getPlatform());
		}
		else {
			insertStatement.bindNull(12);
		}
		insertStatement.executeInsert();
	}	

	/**
	 * Binds the eleven SET values in order and the Id at position 12. DeviceIdentifier, Name,
	 * Alias, OS, BelrarexVersion and InternalModifiedTime use bindString and must not be null,
	 * while DeletionTime and Platform may be null.
	 */
	public static synchronized void updateDevice(CloudFile item) {
		updateStatement.clearBindings();
		
		updateStatement.bindString(1, item.getDeviceIdentifier());
		// name
		updateStatement.bindString(2, item.getName());
		// alias
		updateStatement.bindString(3, item.getAlias());
		// backupMaster
		updateStatement.bindLong(4, item.isBackupMaster() ? 1 : 0);
		// syncAllowed
		updateStatement.bindLong(5, item.isSyncAllowed() ? 1 : 0);
		// ownerUserId
		updateStatement.bindLong(6, item.getOwnerUserId());
		// os
		updateStatement.bindString(7, item.getOs());

		// belrarexVersion
		updateStatement.bindString(8, item.getBelrarexVersion());

		// deletionTime
		if(item.getDeletionTime() != null) {
			updateStatement.bindString(9, item.getDeletionTime());
		}
		else {
			updateStatement.bindNull(9);
		}
		// internalLastModificationTime
		updateStatement.bindString(10, item.getInternalModifiedTime());
		// platform
		if(item.getPlatform() != null) {
			updateStatement.bindString(11, item.getPlatform());
		}
		else {
			updateStatement.bindNull(11);
		}

		// where id
		updateStatement.bindLong(12, item.getId());

		updateStatement.execute();
	}
	
	/**
	 * Renames one row in any table that has Id and Name columns. An Id with no row changes nothing
	 * and is not reported.
	 */
	public static synchronized void updateName(Context context, String table, long id, String name) {
		open(context);
		ContentValues values = new ContentValues();
		values.put("Name", name);
		database.update(table, values, "Id = ?", new String[] {String.valueOf(id)});
		close();
	}
	
	/**
	 * Finds the share by its Id column, not by the four-column key that saveSharedFolders uses.
	 */
	public static synchronized void updateSharedFolderAlias(Context context, long id, String alias) {
		open(context);
		ContentValues values = new ContentValues();
		values.put("Alias", alias);
		database.update("SharedFolder", values, "Id = ?", new String[] {String.valueOf(id)});
		close();
	}
	
	/**
	 * Deletes the database file named belrarex through the Context.
	 */
	public static synchronized void deleteDatabase(Context context) {
		// Removes the file without touching openCount or the handle held in database, so it is
		// meant to be called when no open call is outstanding.
		context.deleteDatabase("belrarex");
	}
	
	/**
	 * Returns the newest InternalLastModificationTime string in a table. MAX always yields one
	 * row, so for an empty table the value is null, not the "" default.
	 */
	public static synchronized String getMaxModificationTime(Context context, String table) {
		open(context);
		Cursor cursor = database.query(table, new String[] {"MAX(InternalLastModificationTime)"}, null, null, null, null, null);			
		String maxtime = "";
		if (cursor.moveToFirst()) {
			maxtime = cursor.getString(0);
		}	
		cursor.close();
		close();
		return maxtime;
	}

	/**
	 * Returns the File row with this Id, deleted or not, or null when there is none.
	 */
	public static synchronized FileInfo getFileById(Context context, long id) {
		FileInfo file = null;
		open(context);
		Cursor cursor = database.query("File", null, "Id = ?", new String[] {String.valueOf(id)}, null, null, null, null);
		if(cursor.moveToFirst()) {
			file = new FileInfo(cursor);
		}
		
		cursor.close();
		close();
		
		return file;
	}
	
    /**
     * Values 0, 1 and 2 match the ItemOrder column that getSharedItems emits for devices,
     * directories and files.
     */
    public static enum ItemType {
        DEVICE(0),
        DIRECTORY(1),
        FILE(2);

        private int value;

        private ItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
         }
    }
    
    /**
     * The query builders compare these constants by identity, and ORDER_DATE maps to a different
     * date column depending on the method.
     */
    public static enum SortOrder {
        ORDER_A_Z(0),
        ORDER_Z_A(1),
        ORDER_DATE(2);

        private int value;

        private SortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
         }
    }
}
