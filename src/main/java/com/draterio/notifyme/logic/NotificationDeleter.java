/*
 * Purges notifications whose first or second action was taken before a cutoff and whose
 * transfer_status is 8. The cutoff comes from the default shared preferences. Each notification's
 * attached documents are deleted first, then the rows, all inside one transaction. The cutoff
 * string goes into a shared static argument array that both the select and the delete bind, so
 * both statements match the same rows. A database-update broadcast follows any run that got past
 * the account check, including one that ended in an SQLException.
 */
package com.draterio.notifyme.logic;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.IFSAccount;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.apputils.document.Document;

import java.util.Calendar;
import java.util.Date;

public class NotificationDeleter {

	/**
	 * Set on every deleteNotifications call and read by both helper methods, so they only work
	 * once that call has stored it.
	 */
	private static Context context;
	private static String TAG = "NotificationDeleter";
	
	private static final String ACTION_DATES_OLDER_THAN =
		"(action_1_taken = '1' AND action_1_date < ? OR " +
		"action_2_taken = '1' AND action_2_date < ? " +
		")" +
		" AND transfer_status = 8";

	
	/**
	 * Supplies both placeholders of ACTION_DATES_OLDER_THAN; its two entries are overwritten with
	 * the cutoff on each run.
	 */
	private static String[] THIS_DATE = {"First date", "Second date"};
	
	/**
	 * Deletes notifications whose actions were taken before the configured interval
	 * and whose transfer status is 8, together with their attached documents.
	 * @param ctxt
	 */
	public static void deleteNotifications(Context ctxt) {
		context = ctxt;
		IFSAccount account = AccountHelper.getCurrentAccount(ctxt);
		if (account == null || !DbHelper.isDbValidForAccount(ctxt, account)) {
			return;
		}
		Log.d(TAG, "started");
		long cutoffTime = readDeleteIntervallSetting();
		// Both placeholders get the same cutoff, one for each action's date column.
		THIS_DATE[0] = String.valueOf(cutoffTime);
		THIS_DATE[1] = String.valueOf(cutoffTime);
		Transaction tx = DbHelper.createTransaction(ctxt);
		try {
			tx.begin();
			// Read attached document names from notifications to delete
			Cursor c = tx.query(Notification.TABLE,
					new String[] {Notification.DOCUMENT_NAMES},
					ACTION_DATES_OLDER_THAN, THIS_DATE, Notification.ACTION_1_DATE);
			try {
				while (c.moveToNext()) {
					String names = c.getString(0);
					if (names != null && names.length() > 0) {
						// Names are stored joined by '^', so "a.pdf^b.pdf" yields two documents; a
						// null or empty value deletes nothing.
						String[] documentNames = names.split("\\^");
						for (String documentName : documentNames) {
							//Delete documents
							Document doc = new Document(documentName, null, context);
							doc.delete();
						}
					}
				}
			} finally {
				c.close();
			}
			// Runs after the cursor is closed, with the same where clause and arguments, so the
			// rows removed are the rows whose documents were just deleted.
			long noDeletedRows = tx.delete(Notification.TABLE, ACTION_DATES_OLDER_THAN, THIS_DATE);
			Log.d(TAG, "Number of deleted notifications: " + noDeletedRows);
			tx.commit();
		} catch (SQLException se) {
			if (tx.isActive()) {
				tx.rollback();
			}
			Log.d(TAG, "SQLException: " + se.getMessage());
		}
		fireDBUpdatedEvent();
	}

	/**
	 * Maps the delete-timer preference to a cutoff in epoch milliseconds. "1", also the default
	 * when unset, goes back one day; "2" goes back one week; "3" goes back one month; any other
	 * value uses the current time. For example, "2" gives seven days earlier at the same clock
	 * time.
	 */
	private static long readDeleteIntervallSetting() {
		String deleteTimer = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(Constants.PREFERENCES_DELETE_TIMER,"1");
		Calendar calendar;
		long time;
		if (deleteTimer.equals("1")) {
			calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			time = calendar.getTime().getTime();
		} else if (deleteTimer.equals("2")) {
			calendar = Calendar.getInstance();
			calendar.add(Calendar.WEEK_OF_YEAR, -1);
			time = calendar.getTime().getTime();
		} else if (deleteTimer.equals("3")) {
			calendar = Calendar.getInstance();
			calendar.add(Calendar.MONTH, -1);
			time = calendar.getTime().getTime();
		} else {
			Date today = new Date();
			time = today.getTime();
		}
		return time;	
	}

	private static void fireDBUpdatedEvent() {
		Intent dbIntent = new Intent();
    	dbIntent.setAction(Constants.NOTIFY_ME_DB_UPDATE_INTENT);
    	context.sendBroadcast(dbIntent);
	}

}
