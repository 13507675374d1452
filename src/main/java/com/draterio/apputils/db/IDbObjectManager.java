package com.draterio.apputils.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * An app's database definition: its name, its version, and the scripts that create it or bring an
 * older version up to date.
 */
public interface IDbObjectManager {
	String getDbName();

	int getDbVersion();

	void doCreate(SQLiteDatabase db);

	void doUpgrade(SQLiteDatabase db, int currentVersion, int newVersion);
}
