package com.draterio.apputils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draterio.apputils.IFSAccount;
import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.providers.dataprovider.DataProvider;

/**
 * The app's database, opened by its DataProvider from the app's definition, and the account that
 * it was made for.
 */
public class DbHelper {

	private static final String PREFERENCES_DB_ACCOUNT = "apputils_db_account";

	private static SQLiteOpenHelper openHelper;
	private static String dbName;
	// the application the database was opened for
	private static Context openedFor;

	/**
	 * Called by the DataProvider when it starts: the database is created at the definition's
	 * version, or an older one upgraded to it, when it is first used.
	 */
	public static synchronized void open(Context context, final IDbObjectManager definition) {
		openedFor = context.getApplicationContext();
		dbName = definition.getDbName();
		openHelper = new SQLiteOpenHelper(openedFor, dbName, null, definition.getDbVersion()) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				definition.doCreate(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				definition.doUpgrade(db, oldVersion, newVersion);
			}
		};
	}

	private static synchronized SQLiteDatabase getDatabase(Context context) {
		Context app = context.getApplicationContext();
		if (openedFor != app) {
			// Not opened yet for this application: touching the provider's authority starts it,
			// and its start opens the database.
			app.getContentResolver().acquireContentProviderClient(DataProvider.getAuthority(app)).release();
		}
		return openHelper.getWritableDatabase();
	}

	public static Cursor query(Context context, String table, String[] columns, String selection, String[] selectionArgs) {
		return query(context, table, columns, selection, selectionArgs, null);
	}

	public static Cursor query(Context context, String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
		return getDatabase(context).query(table, columns, selection, selectionArgs, null, null, orderBy);
	}

	public static Transaction createTransaction(Context context) {
		return new Transaction(getDatabase(context));
	}

	/**
	 * Deletes the database, so that it is made anew on its next use, and binds it to the account.
	 */
	public static synchronized void resetForAccount(Context context, IFSAccount account) {
		getDatabase(context);
		openHelper.close();
		openedFor.deleteDatabase(dbName);
		PropertyUtils.set(context, PREFERENCES_DB_ACCOUNT, account == null ? null : account.getName());
	}

	public static boolean isDbValidForAccount(Context context, IFSAccount account) {
		return account != null && account.getName().equals(PropertyUtils.get(context, PREFERENCES_DB_ACCOUNT, (String) null));
	}
}
