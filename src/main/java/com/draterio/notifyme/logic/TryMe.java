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

	private Context context;

	public void createFakeNotification(Context ctxt){
		context = ctxt;
		createFakeNotificationInDatabase(RandomSeed(6));
	}

	/**
	 * Each of up to six fakes gets its own type: fakes of one type made within the same 64 ms share
	 * their id and would be saved as one row.
	 */
	public void createFakeNotification(Context ctxt, int amount){
		context = ctxt;
		int firstType = RandomSeed(5);
		for(int i = 0; i<amount; i++)
			createFakeNotificationInDatabase((firstType + i) % 6);
	}

	public void createFakeNotificationOnBackgroundService(Context ctxt){
		context = ctxt;
		createFakeNotificationInDatabaseOnBackgroundService(RandomSeed(6));
	}

	/**
	 * try_me defaults to true, so the app starts in try-me mode until set otherwise.
	 */
	public static boolean isTryMeActive(Context ctxt){
		Boolean tryMe = ctxt.getSharedPreferences("com.draterio.notifyme_preferences", 0)
		.getBoolean("try_me", true);
		return tryMe;
	}

	public static boolean isFirstTryMeRun(Context ctxt){
		Boolean tryMe = ctxt.getSharedPreferences("com.draterio.notifyme_preferences", 0)
		.getBoolean("first_start_try_me", true);
		return tryMe;
	}

	public static void setTryMeActive(Context ctxt, boolean mode){
		SharedPreferences.Editor editor = ctxt.getSharedPreferences("com.draterio.notifyme_preferences", 0).edit();
		editor.putBoolean("try_me", mode);
		editor.commit();
	}

	public static void setFirstTryMeRun(Context ctxt, boolean first){
		SharedPreferences.Editor editor = ctxt.getSharedPreferences("com.draterio.notifyme_preferences", 0).edit();
		editor.putBoolean("first_start_try_me", first);
		editor.commit();
	}

	/**
	 * Old try-me rows are removed and four fakes inserted. The first-run flag is cleared only
	 * afterwards, so a failure retries on the next call.
	 */
	public static void initializeTryMeMode(Context ctxt){
		TryMe.setTryMeActive(ctxt, true);
		if(TryMe.isFirstTryMeRun(ctxt))
		{
			Transaction tx = DbHelper.createTransaction(ctxt.getApplicationContext());
			try {
				tx.begin();
				tx.delete("notification_tab", "try_me = ?", new String[] {"1"});
				tx.commit();
			} catch (SQLException se) {
				if (tx.isActive()) {
					tx.rollback();
				}
				throw se;
			}
			TryMe try_me = new TryMe();
			try_me.createFakeNotification(ctxt, 4);
			TryMe.setFirstTryMeRun(ctxt, false);
		}
	}

	/**
	 * Returns 0 to limit inclusive. RandomSeed(6) gives a type from 0 to 6.
	 */
	private int RandomSeed(int limit){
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
		// Each insert records the update time and broadcasts dbupdated.
		Constants.saveUpdateTime(context);
		triggerDBUpdateIntent();
	}

	private void createFakeNotificationInDatabaseOnBackgroundService(int type){
		// The timestamp is written only when a fake is created, so the five-hour wait counts from
		// the last fake.
		if(TryMe.this.timeToUpdate()){
			TryMe.this.createFakeNotificationInDatabase(type);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putLong("updated_timestamp", new Date().getTime());
			editor.commit();
		}
	}

	private boolean timeToUpdate(){
		return (TryMe.this.timeBetweenNineToFive() && TryMe.this.lastSynchFiveHoursAgo());
	}

	private boolean lastSynchFiveHoursAgo(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long time = prefs.getLong("updated_timestamp", 0);
		// 5 * 60 * 60 * 1000 = 18,000,000 ms. A missing timestamp reads as 0 and always passes.
		return (time < new Date().getTime() - 5 * 60 * 60 * 1000); // 5 hours  last update
	}
	private boolean timeBetweenNineToFive(){
		Calendar cal = Calendar.getInstance();
		// Both comparisons are strict, so only hours 10 through 16 pass.
		return  (cal.get(Calendar.HOUR_OF_DAY) > 9 && cal.get(Calendar.HOUR_OF_DAY) < 17);
	}

	private void triggerDBUpdateIntent()
	{
		Intent dbIntent = new Intent();
		dbIntent.setAction("com.draterio.notifyme.dbupdated");
		context.sendBroadcast(dbIntent);
	}
}
