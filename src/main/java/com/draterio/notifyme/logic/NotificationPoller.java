/*
 * Pulls notifications from the server page by page and mirrors them into the local table, then
 * removes stale rows and may post a status-bar notice. First every row is flagged as not recently
 * updated, in a transaction committed on its own. Each non-empty page is then saved and committed
 * in its own transaction. Afterwards deleteOldDBRows removes rows still flagged whose actions are
 * untaken or whose sent value is below 8. The helper methods use the static context set at entry.
 * An OfflineException ends the poll quietly, while an SQLException rolls back the open transaction
 * and is rethrown.
 */
package com.draterio.notifyme.logic;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.util.Log;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.IFSAccount;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.notifyme.IFSNotifyMeApplication;
import com.draterio.notifyme.R;
import com.draterio.notifyme.client.IFSNotifyMe;

public class NotificationPoller {

	private static final String TAG = "NotificationPoller";

    //----------------------------------------------------------------------
    // Public methods
	
    public static void pollNotifications(Context ctxt) throws CloudException {
    	context = ctxt;
		IFSAccount account = AccountHelper.getCurrentAccount(context);
	    if (account == null || !DbHelper.isDbValidForAccount(ctxt, account)) {
	    	return;
	    }
		// Sent on every request. A short page does not stop the loop; only an empty or null
		// response does. For example, 120 notifications take requests for pages 0, 1, 2 and 3, the
		// last returning nothing.
		int pageSize = 50; // TODO: do we want to have this as a hard coded int?
		int page = 0;
		CloudRecord request = new CloudRecord();
		NotificationProxy client = new NotificationProxy(context);
		client.setURLParameter("pageSize", String.valueOf(pageSize));
		client.setURLParameter("page", String.valueOf(page));
		Notification[] response = client.get(Notification.QUERY_STRING_NOTIFICATIONS, request);
		Transaction tx = DbHelper.createTransaction(ctxt);
		// Runs when there is a first page and it has no error or is empty.
		if (response != null && (response.length>0 && !response[0].hasError() || response.length == 0)) {
			tx.begin();
			try {
				int amountOfNewNotifications = 0;
				// Committed before any page is saved, so the cleared flags stay even if a later
				// page fails and its transaction is rolled back.
				markOldDBRows(tx);
				tx.commit();
				// The first page reuses this transaction; each later page opens its own in the
				// page>0 branch.
				if (response.length != 0) {
					tx = DbHelper.createTransaction(context);
					tx.begin();
				}
				//TODO: disable/enable transactions with a Parameter/preference
				
				//The NotificationService-logic
				while (response != null) {
					if (response.length>0) {
						Log.d(TAG, "Number of notifications in result: " + response.length);
						// Only the first item of a page is checked. Its error becomes an
						// SQLException that skips the inner catch and reaches the outer
						// rollback-and-rethrow.
						if (response[0].hasError()) {
							throw new SQLException(response[0].getError().getErrorText());
						}
						try {
							if (page>0) {
								tx = DbHelper.createTransaction(context);
								tx.begin();
							}
							for (Notification notification : response) {
								if ( notification.getInformation() != null ) {
									// Line breaks arrive as the two characters backslash and n;
									// they become real newlines before saving.
									notification.setInformation(notification.getInformation().replace("\\n", "\n"));
								}
								// Only saves returning true are counted, and that count decides
								// whether a new-notifications notice is shown.
								if (notification.save(tx, false)) {
									amountOfNewNotifications ++;
								}
						    }
							tx.commit();
						} catch (SQLException se) {
							if (tx.isActive()) {
								tx.rollback();
							}
							throw se;
						}
					}
					if (response.length >0) {
						Log.d(TAG, "Fetching next chunk of notifications, received:" + response.length);
						client.setURLParameter("pageSize", String.valueOf(pageSize));
						page ++;
						client.setURLParameter("page", String.valueOf(page));
						response = client.get(Notification.QUERY_STRING_NOTIFICATIONS, request);
					} else {
						Log.d(TAG, "All notifications fetched");
						// Ending with null stops the loop; a null returned by client.get for a
						// later page stops it the same way.
						response = null;
					}
				}
				// Reached only after every page committed, so a failure mid-paging skips the
				// purge, the broadcast and the notice.
				tx = DbHelper.createTransaction(context);
				tx.begin();
				deleteOldDBRows(tx);
				tx.commit();
				Intent dbIntent = new Intent();
		    	dbIntent.setAction(Constants.NOTIFY_ME_DB_UPDATE_INTENT);
		    	context.sendBroadcast(dbIntent);
		    	SharedPreferences sharedPrefs = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
				boolean isVisible = sharedPrefs.getBoolean(Constants.PREFERENCES_IS_VISIBLE, true);
				// Notify the user by notification bar
				if (!isVisible && !((IFSNotifyMeApplication)context.getApplicationContext()).isTrying()) {
					if (amountOfNewNotifications>0) {
						setNotification(amountOfNewNotifications, NotificationActionType.NEW);
					} else {
						int unauthNotifications = getNumberOfUnauthorizedNotification();
						if (unauthNotifications>0 && Constants.shouldShowWaitingNotification(ctxt)) {
							setNotification(unauthNotifications, NotificationActionType.WAITING);
						}
					}
				}
				Constants.saveUpdateTime(context);
			} catch (OfflineException e) {
				Log.d(TAG, "OfflineException: " + e.getMessage());
			} catch (SQLException se) {
				if (tx.isActive()) {
					tx.rollback();
				}
				throw se;
			}
		}
	}

	/**
	 * Counts rows where neither action has been taken. The empty projection suffices because only
	 * the row count is used; a null cursor gives 0.
	 */
	private static int getNumberOfUnauthorizedNotification() {
		Cursor c = null;
		int count = 0;
		try {
			c = DbHelper.query(context,	Notification.TABLE, new String[0],
			ACTION_NOT_TAKEN, null);
			// Read the count before the cursor is closed
			if (c != null) {
				count = c.getCount();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}

	//----------------------------------------------------------------------
	// Static constants

    private static final String ACTION_NOT_TAKEN = "(action_1_taken = '0' AND action_2_taken = '0' )";

	
	/**
	 * Set by pollNotifications and read by every helper here, so the helpers depend on that call
	 * having run.
	 */
	private static Context context;


	//----------------------------------------------------------------------
    // Private help methods
    
	private static void markOldDBRows(Transaction tx) {
		// A null where clause clears the recently-updated flag on every row in the table.
		ContentValues values = new ContentValues();
		values.put(Notification.RECENTLY_UPDATED, false);
		tx.update(Notification.TABLE, values, null, null);
	}

	private static final String WHERE_RECENTLY_UPDATED_AND_ACTIONS_TAKEN = "recently_updated=? AND " +
	"(action_1_taken=? AND action_2_taken=? OR " +
	"action_1_taken=? AND action_1_sent < 8 OR " +
	"action_2_taken=? AND action_2_sent < 8)" ;
	
	/**
	 * Binds in order: recently_updated=0; both actions untaken; action 1 taken with action_1_sent
	 * below 8; action 2 taken with action_2_sent below 8. A row with a non-zero flag is kept, as
	 * is one whose taken action has a sent value of 8 or more.
	 */
	private static final String[] IS_NOT_ACTED_ON_OR_FAILED = {"0", "0", "0", "1", "1"};
	private static void deleteOldDBRows(Transaction tx) {
		tx.delete(Notification.TABLE, WHERE_RECENTLY_UPDATED_AND_ACTIONS_TAKEN, IS_NOT_ACTED_ON_OR_FAILED);
	}
    
    private enum NotificationActionType {
    	WAITING,
    	NEW
    }
    	
    private static void setNotification(int amount, NotificationActionType type) {
    	NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    	CharSequence contentTitle;
    	if (type == NotificationActionType.WAITING) {
    		contentTitle = context.getString(R.string.notification_content_title_waiting);
    	} else {
    		contentTitle = context.getString(R.string.notification_content_title);
    	}
    	
		CharSequence contentText;
		String notificationHeaderText;

		// For one item the singular strings are used without a count. Above one, the plural text
		// is formatted with the amount, so 3 puts 3 into the full text.
		if (amount > 1) {
			contentText = String.format(context.getString(type == NotificationActionType.WAITING ? R.string.waiting_notifications_full : R.string.new_notifications_full), amount);
			notificationHeaderText = context.getString(type == NotificationActionType.WAITING ? R.string.waiting_notifications : R.string.new_notifications);
			
		} else {
			contentText = context.getString(type == NotificationActionType.WAITING ? R.string.waiting_notification_full : R.string.new_notification_full);
			notificationHeaderText = context.getString(type == NotificationActionType.WAITING ? R.string.waiting_notification : R.string.new_notification);			
		}

		Intent notificationIntent = new Intent(context, IFSNotifyMe.class);
		// Tapping the notice opens IFSNotifyMe; the pending intent uses request code 0 and no
		// flags.
		PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);
		//Backwards compatiblity with Gingerbread phones
		android.app.Notification notification;
		// Below Honeycomb the old constructor and setLatestEventInfo are used. Newer versions use
		// Notification.Builder with the same ticker, icon, texts, time and tap intent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notification = new android.app.Notification(R.drawable.notify_me_icon, notificationHeaderText, System.currentTimeMillis());
			notification.setLatestEventInfo(context.getApplicationContext(), contentTitle, contentText, contentIntent);
		} else {
			notification = new android.app.Notification.Builder(context.getApplicationContext())
			.setTicker(notificationHeaderText)
			.setSmallIcon(R.drawable.notify_me_icon)
			.setContentText(contentText)
			.setContentTitle(contentTitle)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(contentIntent).build();
		}
		// One fixed id, so each notice replaces the previous one.
		nm.notify(Constants.NOTIFICATION_ID, notification);
    }

}
