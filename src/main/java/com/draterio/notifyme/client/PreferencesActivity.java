/*
 * Shows the preference screen, mirrors the stored try-me state in its checkbox, and watches shared
 * preference changes so that timer edits reschedule background work. A change to the polling timer
 * also records whether polling should run. A change to either the polling timer or the send timer
 * starts AlarmStarterService through AwakeIntentService. Clicking the try-me checkbox stores the
 * try-me flags and closes the screen with RESULT_OK.
 */
package com.draterio.notifyme.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.IFSPreferenceActivity;
import com.draterio.apputils.PropertyUtils;
import com.draterio.notifyme.R;
import com.draterio.notifyme.logic.AlarmStarterService;
import com.draterio.notifyme.logic.Constants;
import com.draterio.notifyme.logic.TryMe;

/**
 Activity for Notify Me preferences.
 Loads the preferences layout and sets logic for try me mode.
 */
public class PreferencesActivity extends IFSPreferenceActivity {
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
	 * listener held only by a local variable could be collected and stop receiving changes.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		addPreferencesFromResource(R.xml.preferences);

        CheckBoxPreference cbTryMe = (CheckBoxPreference) findPreference(Constants.PREFERENCES_TRY_ME_MODE);
        boolean isTryMeActive = TryMe.isTryMeActive(this);
        // The checkbox reflects TryMe's own stored state, not the value saved under its preference
        // key.
        cbTryMe.setChecked(isTryMeActive);
        cbTryMe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                switchToTryMe();
                // Returning true marks the click as handled.
                return true;
            }
        });


        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// if the polling value changes, set the running property also
				if (key.equals(Constants.PREFERENCES_POLLING_TIMER)) {
					// Any value other than "-1" counts as running, including a missing key, which
					// falls back to the default.
					if (!prefs.getString(key, Constants.PREFERENCES_POLLING_TIMER_DEFAULT).equals(Constants.PREFERENCES_POLLING_TIMER_OFF)) { //$NON-NLS-1$
						PropertyUtils.set(getApplicationContext(), Constants.PREFERENCES_POLLING_RUNNING, true);
					} else {
						PropertyUtils.set(getApplicationContext(), Constants.PREFERENCES_POLLING_RUNNING, false);
					}

                    // Restarts the alarm so that the new interval takes effect.
                    AwakeIntentService.startWork(getBaseContext(), AlarmStarterService.class );
				}

                if (key.equals(Constants.PREFERENCES_SEND_TIMER)) {
                    AwakeIntentService.startWork(getBaseContext(), AlarmStarterService.class );
                }
			}
		};
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void switchToTryMe() {
        TryMe.setTryMeActive(this, true);
        TryMe.setFirstTryMeRun(this, true);

        // RESULT_OK tells the calling activity that try-me mode was chosen.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
