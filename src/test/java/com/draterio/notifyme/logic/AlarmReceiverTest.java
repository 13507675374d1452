/*
 * Checks that the polling alarm is scheduled with the configured interval. When fired, it must
 * start the poll service only while an account is current, polling is marked running and the
 * database is valid for that account.
 */
package com.draterio.notifyme.logic;

import static com.draterio.notifyme.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.PropertyUtils;
import com.draterio.notifyme.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	/**
	 * Clears earlier services, sends the alarm's PendingIntent and idles the main looper so the
	 * receiver has run, then returns the service it started, or null.
	 */
	private static Intent fire(PendingIntent alarm) throws Exception {
		shadowOf(app()).clearStartedServices();
		alarm.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app()).getNextStartedService();
	}

	@Test
	public void theAlarmPollsOnlyWhilePollingRunsOnTheCurrentAccountsDatabase() throws Exception {
		// A timer of "240" gives 240 * 60 * 1000 = 14,400,000 ms between alarms, of a wakeup type
		// that counts elapsed time.
		PropertyUtils.set(app(), Constants.PREFERENCES_POLLING_TIMER, "240");
		AwakeIntentService.startWork(app(), AlarmStarterService.class);
		TestSupport.runStartedServices();
		ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(240 * 60 * 1000L, scheduled.getIntervalMs());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.getType());
		PendingIntent alarm = scheduled.operation;

		assertNull("no account", fire(alarm));
		// This URL is never contacted here; the test checks only whether the poll service starts
		// once an account is current.
		TestSupport.logOn("http://127.0.0.1:1", TestSupport.PASSWORD);
		assertEquals(TriggeredPollService.class.getName(), fire(alarm).getComponent().getClassName());

		PropertyUtils.set(app(), Constants.PREFERENCES_POLLING_RUNNING, false);
		assertNull("polling is off", fire(alarm));
		PropertyUtils.set(app(), Constants.PREFERENCES_POLLING_RUNNING, true);

		// Selecting another account without revalidating leaves the database tied to the earlier
		// one, so the alarm starts nothing.
		AccountHelper.processAccountSelectionResult(app(), new Intent().putExtra(AccountHelper.EXTRA_ACCOUNT_NAME, "other@cloud"));
		assertNull("the database belongs to another account", fire(alarm));
	}
}
