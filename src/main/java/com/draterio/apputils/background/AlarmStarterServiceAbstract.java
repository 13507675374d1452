package com.draterio.apputils.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.PropertyUtils;

/**
 * Sets a repeating alarm that broadcasts getAlarmIntentText() to this app every
 * getAlarmSleepInterval() ms, or cancels it when the interval is 0 or less.
 */
public abstract class AlarmStarterServiceAbstract extends AwakeIntentService {

	public AlarmStarterServiceAbstract() {
		super("AlarmStarterService");
	}

	protected abstract String getAlarmIntentText();

	protected abstract long getAlarmSleepInterval();

	@Override
	protected void doWorkWhileAwake(Intent intent) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(getAlarmIntentText()).setPackage(getPackageName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		long interval = getAlarmSleepInterval();
		if (interval <= 0) {
			alarmManager.cancel(pendingIntent);
		} else {
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
		}
	}

	/**
	 * The preference holds minutes as a string, "-1" (or no value) for off; the answer is in ms.
	 */
	protected long readPollingAlarmSettingFromPreferenceKey(String key) {
		return Long.parseLong(PropertyUtils.get(this, key, "-1")) * 60 * 1000;
	}
}
