package com.draterio.apputils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock, taken by startWork() before the
 * service starts and released when the work is done.
 */
public abstract class AwakeIntentService extends IntentService {

	private static PowerManager.WakeLock wakeLock;

	public AwakeIntentService(String name) {
		super(name);
	}

	protected abstract void doWorkWhileAwake(Intent intent);

	public static void startWork(Context context, Class<? extends AwakeIntentService> service) {
		getLock(context).acquire();
		context.startService(new Intent(context, service));
	}

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "apputils:AwakeIntentService");
			// one acquire for each startWork, one release for each finished work
			wakeLock.setReferenceCounted(true);
		}
		return wakeLock;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWorkWhileAwake(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
