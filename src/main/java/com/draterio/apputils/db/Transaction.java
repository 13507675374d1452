package com.draterio.apputils.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One SQLiteDatabase transaction: begin, then commit or rollback; the reads and writes between
 * them are part of it.
 */
public class Transaction {

	private final SQLiteDatabase db;
	private boolean active;

	Transaction(SQLiteDatabase db) {
		this.db = db;
	}

	public void begin() {
		db.beginTransaction();
		active = true;
	}

	public void commit() {
		try {
			db.setTransactionSuccessful();
		} finally {
			rollback();
		}
	}

	/**
	 * Ends the transaction; without a successful commit its changes are undone.
	 */
	public void rollback() {
		active = false;
		db.endTransaction();
	}

	public boolean isActive() {
		return active;
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, null, null, orderBy);
	}

	/**
	 * @return the new row's id
	 */
	public long insert(String table, ContentValues values) {
		return db.insertOrThrow(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	/**
	 * @return the number of rows deleted
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}
}
