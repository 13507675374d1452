package com.draterio.notifyme.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.db.DbHelper;

/**
 * This broadcast receiver is launched when device is woken up to perform a synch with the server.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AlarmReceiver", "Alarm intent received: " + intent.getAction()); //$NON-NLS-1$ //$NON-NLS-2$

        // Does nothing when the database was created for a different account than the current one.
        if (!DbHelper.isDbValidForAccount(context, AccountHelper.getCurrentAccount(context))) {
            Log.d("AlarmReceiver", "Account has changed after database was created. Quitting"); //$NON-NLS-1$
            return;
        }

        // if alarm intent and polling is set to run
        if (intent.getAction().equals(Constants.NOTIFY_ME_POLLING_ALARM_INTENT) && PropertyUtils.get(context.getApplicationContext(), Constants.PREFERENCES_POLLING_RUNNING, true)) {
            // Polling counts as running when the flag was never stored, so polling goes ahead
            // until the timer is set to off.
            AwakeIntentService.startWork(context, TriggeredPollService.class);
        }
    }
}
