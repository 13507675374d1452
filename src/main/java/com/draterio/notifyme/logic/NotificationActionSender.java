/*
 * Pushes locally queued notification actions to the cloud service and records each outcome in the
 * local notification table. sendActions first stores the context in a static field that the
 * helpers read. It then either sends for real or, in try-me mode, marks everything as sent, and
 * afterwards always runs NotificationDeleter. Both paths read the queued rows and walk each row's
 * send order, calling updateDB once per action. updateDB writes the result in a transaction and
 * broadcasts a database-updated intent.
 */
package com.draterio.notifyme.logic;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.CloudResource;
import com.draterio.apputils.CloudResourceProxy;
import com.draterio.apputils.IFSAccount;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.notifyme.R;

import java.util.List;

public class NotificationActionSender {

	private static final String WHERE_IFSID_IS = "ifs_id = ?";

	private static final String WHERE_STATUS_IS = "transfer_status = ?";

	private static String TAG = "NotificationActionSender";

	/**
	 * Query argument that selects rows whose transfer status is queued.
	 */
	private static final String[] QUEUED_TRANSFER_STATUS = new String[] { String.valueOf(Notification.STATE_XFER_QUEUED) };

	/**
	 * notification, context and actionId are static working state shared by the helpers during one
	 * sendActions pass.
	 */
	private static Notification notification = null;

	private static Context context;
	
	private static int actionId;

	public static void sendActions(Context ctxt) {
		context = ctxt;
		if (!TryMe.isTryMeActive(context))
			sendNotifications();
		else
			fakeSendingNotifications();
		// Runs after either path, whether or not anything was sent.
		NotificationDeleter.deleteNotifications(context);
	}

	private static void sendNotifications() {
		IFSAccount account = AccountHelper.getCurrentAccount(context);
		// Nothing is sent without a current account whose database matches it, or while offline.
		// In those cases queued rows stay queued for a later call.
		if (account != null && DbHelper.isDbValidForAccount(context, account)) {
			CloudResourceProxy cloudProxy = new CloudResourceProxy(context);
			if (cloudProxy.isOnline()) {
				Log.d(TAG, "started");
				// Unread rows come first, and within each group the highest _id comes first.
				Cursor c = DbHelper.query(context, Notification.TABLE, Notification.COLUMNS, WHERE_STATUS_IS, QUEUED_TRANSFER_STATUS, "read asc, _id desc");
				if (c.moveToFirst()) {
					do {
						notification = new Notification(c);
						// The loop consumes this list from the front, sending one request per
						// action id. Each action's result is written to the same row, so the row's
						// transfer_status ends up holding the last action's outcome.
						List<Integer> list = notification.getSendOrder();
						while(list.size() > 0){
							CloudRecord cloudRecord = new CloudRecord();
							actionId = list.get(0);
							cloudRecord.addParam("ActionId", actionId);
							cloudRecord.addParam("NotificationType", notification.getType());
							cloudRecord.addParam("ItemType", "Alert");
							cloudRecord.addParam("IfsId", notification.getIFSId());
							cloudRecord.addParam("ItemMessage", context.getString(R.string.notification_action_sender_item_message));
							cloudRecord.addParam("Title", String.format(context.getString(R.string.notification_action_sender_title),notification.getDesc(),notification.getPresentationId()));
							cloudRecord.addParam("Priority", "Normal");
							cloudRecord.addParam("FollowUpIeAddress", notification.getFollowUpIeAddress());
							cloudRecord.addParam("CompanyId", notification.getCompanyId());
							cloudRecord.addParam("SequenceNo", notification.getSequenceNo());
							try {
								CloudResource[] result = cloudProxy.put(Notification.QUERY_STRING_ACTIONS, cloudRecord);
								// An error in the result marks an application error and keeps its
								// text for display, while success clears any earlier error text.
								if (!result[0].hasError()) {
									notification.setErrorFromIFS("");
									updateDB(notification, actionId, Notification.STATE_XFER_TRANSFERED_WITH_SUCCESS);
								} else {
									notification.setErrorFromIFS(result[0].getError().getErrorText());
									updateDB(notification, actionId, Notification.STATE_XFER_APPLICATION_ERROR);
								}

							} catch (OfflineException e) {
								// Network failures are recorded per action with their own status,
								// and the loop continues with the next action instead of stopping.
								Log.d(TAG, e.toString());
								notification.setErrorFromIFS("Offline exception");
								updateDB(notification, actionId, Notification.STATE_XFER_OFFLINE_ERROR);
							} catch (CloudException e) {
								Log.d(TAG, e.toString());
								notification.setErrorFromIFS("Communication exception: " + e.getMessage());
								updateDB(notification, actionId, Notification.STATE_XFER_CLOUD_ERROR);
							}
							list.remove(0);
						}
					} while (c.moveToNext());
				}
				c.close();
			}
		}
	}

	/**
	 * Try-me counterpart: it skips the account and network checks and marks every queued action as
	 * transferred successfully.
	 */
	private static void fakeSendingNotifications() {
		Log.d(TAG, "fake send started");
		Cursor c = DbHelper.query(context, Notification.TABLE, Notification.COLUMNS, WHERE_STATUS_IS, QUEUED_TRANSFER_STATUS, "read asc, _id desc");
		if (c.moveToFirst()) {
			do {
				notification = new Notification(c);
				
				List<Integer> list = notification.getSendOrder();
				while(list.size() > 0){
					actionId = list.get(0);
					notification.setErrorFromIFS("");
					updateDB(notification, actionId, Notification.STATE_XFER_TRANSFERED_WITH_SUCCESS);
				
					list.remove(0);
				}
			} while (c.moveToNext());
		}
		c.close();
	}

	/**
	 * Records one action's outcome. FOLLOWUP, ACTION1 and ACTION2 each write their own sent status
	 * and date, and a successful ACTION1 or ACTION2 also moves the notification to that action's
	 * state name. Error text, information and state are written for any action id, and rows are
	 * matched by ifs_id.
	 */
	private static void updateDB(Notification notification,int actionId, int xferStatus) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(Notification.TRANSFER_STATUS, xferStatus);
			if(actionId == Notification.FOLLOWUP){
				notification.setFollowUpSent(xferStatus);
				cv.put(Notification.FOLLOWUP_DATE, notification.getAssignedFollowUpDate().getTime());
				cv.put(Notification.FOLLOWUP_SENT, xferStatus);
			}else if(actionId == Notification.ACTION1){
				notification.setAction1Sent(xferStatus);
				if(xferStatus == Notification.STATE_XFER_TRANSFERED_WITH_SUCCESS)
					notification.setState(notification.getAction1StateName());
				cv.put(Notification.ACTION_1_DATE, notification.getAction1PerformedDate().getTime());
				cv.put(Notification.ACTION_1_SENT, xferStatus);
			}else if(actionId == Notification.ACTION2){
				notification.setAction2Sent(xferStatus);
				if(xferStatus == Notification.STATE_XFER_TRANSFERED_WITH_SUCCESS)
					notification.setState(notification.getAction2StateName());
				cv.put(Notification.ACTION_2_DATE, notification.getAction2PerformedDate().getTime());
				cv.put(Notification.ACTION_2_SENT, xferStatus);
			}
			// A null error is stored explicitly as SQL NULL.
			if (notification.getErrorFromIFS() == null)
				cv.putNull(Notification.ERROR_FROM_IFS);
			else
				cv.put(Notification.ERROR_FROM_IFS, notification.getErrorFromIFS());

			cv.put(Notification.INFORMATION, notification.getInformation());
			cv.put(Notification.STATE, notification.getState());
			String[] whereItemValues = new String[] { notification.getIFSId() };
			Transaction tx = DbHelper.createTransaction(context);
			try {
				tx.begin();
				tx.update(Notification.TABLE, cv, WHERE_IFSID_IS, whereItemValues);
				tx.commit();
			} catch (SQLException se) {
				// Rolls back before rethrowing. The outer catch then logs the error, so a failed
				// update is swallowed and no broadcast is sent.
				if (tx.isActive())
					tx.rollback();
				throw se;
			}
			fireDBUpdatedEvent();
		} catch (Exception ex) {
			// Any failure in this method, including exceptions from the getters above, is only
			// logged, and the caller continues with the next action.
			Log.e(TAG, ex.toString());
		}

	}

	/**
	 * Tells listeners that the notification table changed; it is sent once per successfully
	 * updated action.
	 */
	private static void fireDBUpdatedEvent() {
		Intent dbIntent = new Intent();
		dbIntent.setAction(Constants.NOTIFY_ME_DB_UPDATE_INTENT);
		context.sendBroadcast(dbIntent);
	}
}
