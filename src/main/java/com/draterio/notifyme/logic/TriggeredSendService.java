/*
 * Sends pending notification actions each time the service handles an intent, with no try-me check
 * and no poll.
 */
package com.draterio.notifyme.logic;

import android.content.Intent;

import com.draterio.apputils.AwakeIntentService;

public class TriggeredSendService extends AwakeIntentService {

	public TriggeredSendService() {
		super("TriggeredSendService");
	}

	@Override
	protected void doWorkWhileAwake(Intent intent) {
		NotificationActionSender.sendActions(this);
	}
}
