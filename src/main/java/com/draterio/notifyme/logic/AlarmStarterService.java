/*
 * Supplies the polling alarm action, and an interval read from the polling timer preference, to
 * the shared alarm-starter base class.
 */
package com.draterio.notifyme.logic;

import com.draterio.apputils.background.AlarmStarterServiceAbstract;

public class AlarmStarterService extends AlarmStarterServiceAbstract {
    @Override
    protected String getAlarmIntentText() {
        return Constants.NOTIFY_ME_POLLING_ALARM_INTENT;
    }

    @Override
    protected long getAlarmSleepInterval() {
        return readPollingAlarmSettingFromPreferenceKey(Constants.PREFERENCES_POLLING_TIMER);
    }
}
