/*
 * Describes the app's SQLite database to the apputils object manager: its name comes from
 * Constants, its schema version is fixed at 6, and both creation and upgrade are delegated to
 * Notification.
 */
package com.draterio.notifyme.storage;

import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.IDbObjectManager;
import com.draterio.notifyme.logic.Constants;
import com.draterio.notifyme.logic.Notification;

public class DatabaseDefinition implements IDbObjectManager {

    @Override
    public String getDbName() {
        return Constants.APP_DATABASE_NAME;
    }

    @Override
    public int getDbVersion() {
        // Schema version reported to the object manager alongside the database name.
        return 6;
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Notification.doCreate(db);
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, int currentVersion, int newVersion) {
        // Both version numbers pass through unchanged, so Notification alone decides which
        // migration steps apply.
        Notification.doUpgrade(db, currentVersion, newVersion);
    }
}
