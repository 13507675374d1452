/*
 * Checks the IFSNotifyMeDB database: a fresh install is empty at version 6, a hand-built version-1
 * file is upgraded to 6 with its rows kept and the new columns defaulted, and a rolled-back
 * Transaction leaves no row. The app's code opens the database, for example through
 * TestSupport.count, before version() reads its version from the file.
 */
package com.draterio.notifyme.storage;

import static com.draterio.notifyme.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.notifyme.TestSupport;
import com.draterio.notifyme.logic.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * Opens the file directly and read-only, then closes it; the file has to exist already, which
	 * is why the tests call count first.
	 */
	private static int version() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("IFSNotifyMeDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		int version = db.getVersion();
		db.close();
		return version;
	}

	@Test
	public void aFreshInstallCreatesTheTableAtVersion6() {
		assertEquals(0, TestSupport.count(null));
		assertEquals(6, version());
	}

	@Test
	public void aVersion1DatabaseIsUpgradedTo6WithItsRowsKept() {
		// version 1 had the columns that no upgrade adds
		List<String> columns = new ArrayList<String>(Arrays.asList(Notification.COLUMNS));
		// What remains is the version-1 column list that the next line turns into a table.
		columns.removeAll(Arrays.asList("_id", "identifier_header", "identifier", "try_me", "type_description", "presentation_id",
				"ifs_date_header", "document_names", "org_code"));
		File path = app().getDatabasePath("IFSNotifyMeDB");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		// join puts " varchar(1), " between names and the last one gets its type appended, so
		// [type, ifs_id] becomes "type varchar(1), ifs_id varchar(1)".
		old.execSQL("create table notification_tab (_id integer primary key autoincrement, " + TextUtils.join(" varchar(1), ", columns) + " varchar(1))");
		old.execSQL("insert into notification_tab (type, ifs_id, state, read) values ('Expense', 'EX1', 'Approved', 0)");
		// Version 1 makes the next open by the app go through the upgrade steps up to 6.
		old.setVersion(1);
		old.close();

		// This count is the first open by the app, so it runs the upgrade; try_me = 0 and a null
		// org_code show the old row got the defaults.
		assertEquals(1, TestSupport.count("try_me = 0 AND org_code IS NULL"));
		assertEquals(6, version());
		Notification kept = Notification.getWithId(app(), TestSupport.id("EX1"));
		assertEquals("Expense", kept.getDesc());
		assertEquals("Approved", kept.getState());
	}

	@Test
	public void aRolledBackTransactionLeavesNoRow() {
		Transaction tx = DbHelper.createTransaction(app());
		tx.begin();
		ContentValues values = new ContentValues();
		values.put(Notification.IFS_ID, "EX1");
		// insert returns the new row id, which is positive while the transaction is open.
		assertTrue(tx.insert(Notification.TABLE, values) > 0);
		assertTrue(tx.isActive());
		tx.rollback();
		assertFalse(tx.isActive());
		// After the rollback the table is empty again.
		assertEquals(0, TestSupport.count(null));
	}
}
