/*
 * Does one background round each time the service handles an intent while awake. Try-me mode
 * counts as on when its preference is unset; in that mode it only asks TryMe for a fake
 * notification. Otherwise it sends pending actions before polling the server.
 */
package com.draterio.notifyme.logic;

import android.content.Intent;
import android.util.Log;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.CloudException;
import com.draterio.apputils.UnauthorizedException;

public class TriggeredPollService extends AwakeIntentService {

	private static final String TAG = "TriggeredPollService";
	
	public TriggeredPollService() {
		super("TriggeredPollService");
	}

	@Override
	protected void doWorkWhileAwake(Intent intent) {
		if (!TryMe.isTryMeActive(this)) {
			try {
				NotificationActionSender.sendActions(this);
				NotificationPoller.pollNotifications(this);
			} catch (UnauthorizedException ex) {
				Log.w(TAG, "Authentication failure: " + ex.getMessage());
			} catch (CloudException ex) {
				// Exceptions the handler does not claim are logged as warnings with their stack
				// trace.
				if (!CloudExceptionHandler.handleException(ex, this.getApplicationContext())) {
					Log.w(TAG, ex);
				}
			}
		} else {
				FakeNotifications();
		}
	}
	private void FakeNotifications(){
		TryMe tryMe = new TryMe();
		tryMe.createFakeNotificationOnBackgroundService(this);
	}
}
