/*
 * Fits this app into the shared login flow: try-me data is set up when try-me mode is asked for,
 * polling starts as the scheduled task, and IFSNotifyMe opens after login.
 */
package com.draterio.notifyme.client;

import android.content.Intent;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.IFSLoginActivity;
import com.draterio.notifyme.logic.TriggeredPollService;
import com.draterio.notifyme.logic.TryMe;

public class LoginActivity extends IFSLoginActivity{

	@Override
	protected boolean initialize(boolean tryMeMode) {
		if(tryMeMode){
			TryMe.initializeTryMeMode(getApplicationContext());
		}
		
		return false;
	}

	@Override
	protected void startScheduledTasks() {
		AwakeIntentService.startWork(this, TriggeredPollService.class);
	}

	@Override
	protected Intent getMainActivityIntent() {
		return new Intent(this, IFSNotifyMe.class);
	}
}
