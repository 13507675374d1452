/*
 * Drives the demo mode through two flags in the app's private preferences: whether try-me mode is
 * on and whether its first run is pending, both defaulting to true. initializeTryMeMode turns the
 * mode on. On the first run only, it deletes earlier try_me rows and seeds fake notifications
 * before clearing the first-run flag. Each fake is saved in its own transaction, then the update
 * time is saved and a database-update broadcast is sent. The background path adds a fake only
 * between 10:00 and 16:59 and at least five hours after the last one it made.
 */
package com.draterio.notifyme.logic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class TryMe {

	/**
	 * Set by each public creating method before any private helper reads it.
	 */
	private Context context;

	public void createFakeNotification(Context ctxt){
		context = ctxt;
		createFakeNotificationInDatabase(randomUpTo(6));
	}

	/**
	 * Each of up to six fakes gets its own type: fakes of one type made within the same 64 ms share
	 * their id and would be saved as one row.
	 */
	public void createFakeNotification(Context ctxt, int amount){
		context = ctxt;
		// The start type is 0 to 5 and types wrap modulo 6, so a start of 4 with three fakes gives
		// types 4, 5 and 0.
		int firstType = randomUpTo(5);
		for(int i = 0; i<amount; i++)
			createFakeNotificationInDatabase((firstType + i) % 6);
	}

	public void createFakeNotificationOnBackgroundService(Context ctxt){
		context = ctxt;
		createFakeNotificationInDatabaseOnBackgroundService(randomUpTo(6));
	}

	public static boolean isTryMeActive(Context ctxt){
		return ctxt.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE)
		.getBoolean(Constants.PREFERENCES_TRY_ME_MODE, true);
	}

	public static boolean isFirstTryMeRun(Context ctxt){
		return ctxt.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE)
		.getBoolean(Constants.PREFERENCES_FIRST_START_TRY_ME, true);
	}

	public static void setTryMeActive(Context ctxt, boolean mode){
		SharedPreferences.Editor editor = ctxt.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(Constants.PREFERENCES_TRY_ME_MODE, mode);
		editor.commit();
	}

	public static void setFirstTryMeRun(Context ctxt, boolean first){
		SharedPreferences.Editor editor = ctxt.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(Constants.PREFERENCES_FIRST_START_TRY_ME, first);
		editor.commit();
	}

	public static void initializeTryMeMode(Context ctxt){
		TryMe.setTryMeActive(ctxt, true);
		if(TryMe.isFirstTryMeRun(ctxt))
		{
			Transaction tx = DbHelper.createTransaction(ctxt.getApplicationContext());
			try {
				tx.begin();
				tx.delete(Notification.TABLE, "try_me = ?", new String[] {"1"});
				tx.commit();
			} catch (SQLException se) {
				if (tx.isActive()) {
					tx.rollback();
				}
				// The first-run flag is cleared only after the seed fakes are saved. An
				// SQLException rethrown here leaves it set, so the next call deletes and seeds
				// again.
				throw se;
			}
			new TryMe().createFakeNotification(ctxt, Constants.NUMBER_OF_INITIAL_FAKE_NOTIFICATIONS);
			TryMe.setFirstTryMeRun(ctxt, false);
		}
	}

	/**
	 * Returns 0 to limit inclusive. randomUpTo(6) gives a type from 0 to 6.
	 */
	private int randomUpTo(int limit){
		Random rnd = new Random(SystemClock.currentThreadTimeMillis());
		return rnd.nextInt(limit+1);
	}

	private void createFakeNotificationInDatabase(int type){
		FakeNotification notification = FakeNotification.getFakeNotification(type);
		Transaction tx = DbHelper.createTransaction(context);
		try {
			tx.begin();
			notification.save(tx, false);
			tx.commit();
		} catch(SQLException se) {
			if (tx.isActive()) {
				tx.rollback();
			}
			throw se;
		}
		// Runs only after the save committed; a rethrown SQLException skips both the update time
		// and the broadcast.
		Constants.saveUpdateTime(context);
		triggerDBUpdateIntent();
	}

	private void createFakeNotificationInDatabaseOnBackgroundService(int type){
		// The timestamp is written only when a fake is created, so the five-hour wait counts from
		// the last fake.
		if(timeToUpdate()){
			createFakeNotificationInDatabase(type);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putLong(Constants.PREFERENCES_UPDATED_TIMESTAMP, new Date().getTime());
			editor.commit();
		}
	}

	private boolean timeToUpdate(){
		return (timeBetweenNineToFive() && lastSynchFiveHoursAgo());
	}

	private boolean lastSynchFiveHoursAgo(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long time = prefs.getLong(Constants.PREFERENCES_UPDATED_TIMESTAMP, 0);
		// Five hours is 18,000,000 ms; with no stored timestamp the default 0 passes the check.
		return (time < new Date().getTime() - 5 * 60 * 60 * 1000); // 5 hours  last update
	}
	private boolean timeBetweenNineToFive(){
		Calendar cal = Calendar.getInstance();
		// Strictly between 9 and 17 means hours 10 through 16, so 9:30 and 17:00 both fail.
		return  (cal.get(Calendar.HOUR_OF_DAY) > 9 && cal.get(Calendar.HOUR_OF_DAY) < 17);
	}

	private void triggerDBUpdateIntent()
	{
		Intent dbIntent = new Intent();
		dbIntent.setAction(Constants.NOTIFY_ME_DB_UPDATE_INTENT);
		context.sendBroadcast(dbIntent);
	}
}
