/*
 * Holds the helpers the tests share. They start a CloudServer for a fixed user and password, log
 * on to it as the account manager's selection would, read and write notification rows through
 * DbHelper, and run queued IntentServices synchronously. logOn must come before any call that
 * needs an account. save, id, column, update and count all work on Notification.TABLE of the app's
 * open database.
 */
package com.draterio.notifyme;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.notifyme.logic.Notification;
import com.google.gson.GsonBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import cloudstub.CloudServer;

/**
 * What the tests share: the replacement server, an account on it, notifications saved as a poll
 * saves them, and the started services run as their IntentService runs them.
 */
public final class TestSupport {

	/**
	 * Each started server is given this user and password; logOn always uses USER but takes the
	 * password as an argument, so a test can pass a wrong one.
	 */
	public static final String USER = "demo";
	public static final String PASSWORD = "secret";

	public static IFSNotifyMeApplication app() {
		return (IFSNotifyMeApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Port 0 is handed to CloudServer, and tests take the address from getUrl(); the documents
	 * folder is the same for every server, while only the app name and data file vary.
	 */
	public static CloudServer startServer(String appName, File data) throws IOException {
		return new CloudServer(0, appName, USER, PASSWORD, data, new File("stubs/cloudstub/documents"));
	}

	public static CloudServer startServer() throws IOException {
		return startServer("IFSNotifyMe", new File("stubs/cloudstub/notifications.json"));
	}

	/**
	 * Does what the log-in screen does with the account manager's selection.
	 */
	public static void logOn(String serverUrl, String password) {
		Intent selection = new Intent().putExtra(AccountHelper.EXTRA_ACCOUNT_NAME, USER + "@cloud")
				.putExtra(AccountHelper.EXTRA_SERVER_URL, serverUrl)
				.putExtra(AccountHelper.EXTRA_USER, USER)
				.putExtra(AccountHelper.EXTRA_PASSWORD, password);
		AccountHelper.processAccountSelectionResult(app(), selection);
		// Try-me mode is turned off before the account change is announced to the application.
		app().setTryMe(false);
		app().onAccountChanged();
	}

	/**
	 * Saves a notification given by the cloud's field names, as a poll saves it.
	 * 
	 * @return its row id
	 */
	public static long save(String json) {
		// Dates are parsed with CloudResource.DATE_FORMAT, so date fields in the JSON must match
		// it or Gson's parse fails.
		Notification notification = new GsonBuilder().setDateFormat(CloudResource.DATE_FORMAT).create().fromJson(json, Notification.class);
		Transaction tx = DbHelper.createTransaction(app());
		tx.begin();
		notification.save(tx, false);
		tx.commit();
		// The row id is not returned by save but looked up afterwards by ifs id, so saving two
		// notifications with the same ifsId leaves id() with whichever row the query returns
		// first.
		return id(notification.getIFSId());
	}

	public static long id(String ifsId) {
		Cursor c = DbHelper.query(app(), Notification.TABLE, new String[] { "_id" }, "ifs_id = ?", new String[] { ifsId });
		// 0 means no row has that ifs id, which tests use to check that a notification was
		// deleted.
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return id;
	}

	public static String column(long id, String column) {
		Cursor c = DbHelper.query(app(), Notification.TABLE, new String[] { column }, "_id = ?", new String[] { String.valueOf(id) });
		// Values are read as strings, so numeric columns are compared as text such as "1"; a
		// missing row gives null.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	public static void update(long id, String column, long value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		Transaction tx = DbHelper.createTransaction(app());
		tx.begin();
		// Writes one column of one row inside its own transaction, committed before the method
		// returns.
		tx.update(Notification.TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
		tx.commit();
	}

	public static int count(String where, String... args) {
		// An empty argument list is passed as null rather than as an empty array.
		Cursor c = DbHelper.query(app(), Notification.TABLE, new String[] { "_id" }, where, args.length == 0 ? null : args);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Runs each started service's work as its IntentService would, on this thread, then the main
	 * looper's.
	 */
	public static void runStartedServices() throws Exception {
		// onHandleIntent is protected, hence the reflection; invoking this one Method on each
		// service instance runs that class's own override.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Intent intent;
		// The queue is polled anew on each pass, so services started while earlier ones run are
		// also handled, until none is left.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			handle.invoke(Robolectric.buildService(service, intent).create().get(), intent);
			// Idling the main looper after each service lets its posted work run before the next
			// service is taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
