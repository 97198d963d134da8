/*
 * Creates the local SQLite schema of five tables (Device, Directory, DirectoryRollup,
 * SharedFolder, File), each with single-column ascending indexes, and hands out one shared helper
 * instance. On a fresh database onCreate runs each CREATE TABLE with IF NOT EXISTS and then adds
 * that table's indexes through createIndex. onUpgrade has a single step, for databases stored
 * below schema version 4. buildCountQuery is a static utility that builds parameterised COUNT
 * statements whose values callers bind in column order.
 */
package com.belrarex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Singleton SQLiteOpenHelper that creates the local "belrarex" tables and their indexes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Created on the first getInstance call and reused afterwards, so the context given in later
	 * calls is ignored.
	 */
	private static DatabaseHelper instance = null;
	
	public DatabaseHelper(Context context) {
		// Schema version 4: SQLiteOpenHelper compares it with the version stored in the file to
		// decide between onCreate and onUpgrade.
		super(context, "belrarex", null, 4);
	}
	
	/**
	 * Synchronized so that two threads making the first call cannot each build their own helper.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {

		if (instance == null)
		{
			instance = new DatabaseHelper (context);
		}
	    return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)	
	{
        
		db.execSQL("CREATE TABLE IF NOT EXISTS Device (Id INTEGER NOT NULL PRIMARY KEY, DeviceIdentifier TEXT NOT NULL, Name TEXT NOT NULL, Alias TEXT NOT NULL, BackupMaster BOOLEAN NOT NULL DEFAULT 1, SyncAllowed BOOLEAN NOT NULL DEFAULT 1, OwnerUserId INTEGER NOT NULL, OS TEXT NOT NULL, BelrarexVersion TEXT NOT NULL, DeletionTime TEXT, InternalLastModificationTime TEXT NOT NULL, Platform TEXT NULL);");
        createIndex(db, "Device", "Name");

		db.execSQL("CREATE TABLE IF NOT EXISTS Directory (Id INTEGER NOT NULL PRIMARY KEY, Name TEXT NOT NULL, LastModificationTime TEXT NOT NULL, OwnerUserId INTEGER NOT NULL, DeletionTime TEXT, InternalLastModificationTime TEXT NOT NULL, DeletionTimeIrreversible TEXT, BelrarexVersion TEXT)");
        createIndex(db, "Directory", "Name");
        createIndex(db, "Directory", "InternalLastModificationTime");

        // The composite key allows each directory and parent pair only once.
        db.execSQL("CREATE TABLE IF NOT EXISTS DirectoryRollup (DirectoryId INTEGER NOT NULL, ParentId INTEGER NOT NULL, FromDate TEXT NOT NULL, ThruDate TEXT, PRIMARY KEY (DirectoryId, ParentId))");
		createIndex(db, "DirectoryRollup", "DirectoryId");
        createIndex(db, "DirectoryRollup", "ParentId");
		
        // Id is not part of the key; a row is unique for each combination of owner, directory,
        // target user and device.
        db.execSQL("CREATE TABLE IF NOT EXISTS SharedFolder (Id INTEGER NOT NULL, OwnerUserId INTEGER NOT NULL, DirectoryId INTEGER NOT NULL, Alias TEXT, SharedToUserId INTEGER NOT NULL, SharedToPermissions TEXT, DeviceId INTEGER NOT NULL, BelrarexVersion TEXT NOT NULL, DeletionTime TEXT, InternalLastModificationTime TEXT NOT NULL, ThruDate TEXT, PRIMARY KEY (OwnerUserId, DirectoryId, SharedToUserId, DeviceId))");
		createIndex(db, "SharedFolder", "DirectoryId");
		createIndex(db, "SharedFolder", "DeviceId");
        createIndex(db, "SharedFolder", "InternalLastModificationTime");			

        db.execSQL("CREATE TABLE IF NOT EXISTS File (Id INTEGER NOT NULL PRIMARY KEY, Name TEXT NOT NULL, ParentId INTEGER NOT NULL, InternalLastModificationTime TEXT NOT NULL, DeletionTime TEXT, LastFileVersionId INTEGER NOT NULL, LastFileVersionModificationDate TEXT NOT NULL, LastFileVersionSize INTEGER NOT NULL, DeletionTimeIrreversible TEXT, BelrarexVersion TEXT NOT NULL, Favorite BOOLEAN NOT NULL DEFAULT 0, ThumbnailDownloaded BOOLEAN NOT NULL DEFAULT 0)");
        createIndex(db, "File", "ParentId");
        createIndex(db, "File", "Name");
        createIndex(db, "File", "InternalLastModificationTime");

	}
	
    /**
     * Builds a dynamic count query where all columns must match
     *
     * @param tableName table whose rows are counted
     * @param columns columns compared against "?" placeholders
     * @return the SELECT COUNT(*) query
     */
    public static final String buildCountQuery(String tableName, List<String> columns) {

    	// Example: table "File" with columns [Name, ParentId] gives "SELECT COUNT(*) FROM File
    	// WHERE Name = ? AND ParentId = ? ". Names are inserted as given, so only identifiers
    	// belong here, and values are bound to the placeholders in list order.
    	String selectQuery = "SELECT COUNT(*) FROM " + tableName + " WHERE ";
    	for (int i=0; i < columns.size(); i++)
		{
    		String column = columns.get(i); 
    		
    		// Every column except the last is followed by AND.
    		if (i<columns.size()-1)
    		{
    			selectQuery += column + " = ? AND ";
    		}
    		else
    		{
    			selectQuery += column + " = ? ";
    		}

		}

    	return selectQuery;
    }
    
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        // Databases created at versions 1 to 3 get the one query held in BelrarexDao; version 4
        // and later need no step.
        if ( oldVersion < 4 )
        {
        	db.execSQL(BelrarexDao.websiteShareCloseQuery);
        }
    }

	private void createIndex( SQLiteDatabase database, String tableName, String column )
	{
		// Example: ("File", "ParentId") gives "CREATE INDEX IF NOT EXISTS File_ParentId_Index ON
		// File(ParentId ASC)", so running it again does nothing.
		database.execSQL("CREATE INDEX IF NOT EXISTS " + tableName + "_" + column + "_Index ON " + tableName + "(" + column + " ASC)");
	}

}
