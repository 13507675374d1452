/*
 * Turns four kinds of CloudException into a user-facing error path and returns false for every
 * other kind, so the caller handles those. A handled exception becomes an intent carrying a
 * package-specific action and the exception's class name. If an activity of the app is visible,
 * the intent is broadcast, and a receiver added through registerBroadcastReceiver starts an
 * activity with it. Otherwise the intent goes into a system notification under a fixed id, which
 * clearNotification removes. Callers pair registerBroadcastReceiver with
 * unregisterBroadcastReceiver and keep the value each one returns.
 */
package com.draterio.notifyme.logic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.draterio.apputils.AppConfigException;
import com.draterio.apputils.AppNotFoundException;
import com.draterio.apputils.AppResourceNotFoundException;
import com.draterio.apputils.AppVersionException;
import com.draterio.apputils.CloudException;
import com.draterio.notifyme.IFSNotifyMeApplication;
import com.draterio.notifyme.R;

public class CloudExceptionHandler {
    private static String TAG = "CloudExceptionHandler";

    // id to keep track of back end error notifications
    private static int NOTIFICATION_ID = 36975841;

    public static boolean handleException(CloudException ex, Context ctx) {
        String sysNotificationText = null;
        Intent intent = null;

        // Stays false for any other subtype and for a null ex, since instanceof is false for null;
        // the method then returns false before touching the context.
        boolean exceptionHandled = false;
        if (ex instanceof AppConfigException) {
            exceptionHandled = true;
            sysNotificationText = String.format(ctx.getString(R.string.cloud_error_app_config_title), ctx
                    .getString(R.string.app_label));
        } else if (ex instanceof AppNotFoundException) {
            exceptionHandled = true;
            sysNotificationText = String.format(ctx.getString(R.string.cloud_error_not_found_title), ctx
                    .getString(R.string.app_label));
        } else if (ex instanceof AppResourceNotFoundException) {
            exceptionHandled = true;
            sysNotificationText = String.format(ctx.getString(R.string.cloud_error_not_found_title), ctx
                    .getString(R.string.app_label));
        } else if (ex instanceof AppVersionException) {
            exceptionHandled = true;
            sysNotificationText = String.format(ctx.getString(R.string.cloud_error_app_version_title), ctx
                    .getString(R.string.app_label));
        }

        if (!exceptionHandled) {
            return false;
        }

        // The action matches the filter used by registerBroadcastReceiver, so a broadcast reaches
        // CloudErrorReceiver.
        intent = new Intent(getIntentFilter(ctx));

        Bundle extras = new Bundle();
        // Lets the activity that opens tell which failure occurred.
        extras.putString("com.draterio.CLOUD_EXCEPTION_TYPE", ex.getClass().getName());
        intent.putExtras(extras);

        if (IFSNotifyMeApplication.isActivityVisible()) {
            // an activity of this application is visible, let it handle the error through the broadcast
            Log.d(TAG, "Broadcasting intent to open cloud error view");
            ctx.sendBroadcast(intent);
        } else {
            // no visible activity, show a system notification that opens the error view when clicked
            Log.d(TAG, "Creating system notification for cloud error");
            // sysNotificationText is set here because every handled branch assigns it.
            sendSystemNotification(ctx, sysNotificationText, intent);
        }

        return true;
    }

    public static void clearNotification(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the notification posted by sendSystemNotification; if none is showing,
        // nothing happens.
        nm.cancel(NOTIFICATION_ID);
    }

    public static BroadcastReceiver registerBroadcastReceiver(Context ctx) {
        IntentFilter cloudErrorIntentFilter = new IntentFilter(getIntentFilter(ctx));
        BroadcastReceiver cloudErrorReceiver = new CloudErrorReceiver();
        // The receiver is registered on the given context, so unregistering must use that same
        // context.
        ctx.registerReceiver(cloudErrorReceiver, cloudErrorIntentFilter);
        return cloudErrorReceiver;
    }

    /**
     * Unregisters a receiver created by registerBroadcastReceiver.
     * 
     * @return null if the receiver was unregistered, otherwise the given receiver
     */
    public static BroadcastReceiver unregisterBroadcastReceiver(Context ctx, BroadcastReceiver cloudErrorReceiver) {
        // Anything that is not a CloudErrorReceiver, including null, comes back unchanged; a
        // successful unregister returns null, so a caller can write receiver =
        // unregisterBroadcastReceiver(ctx, receiver).
        if (cloudErrorReceiver instanceof CloudErrorReceiver) {
            ctx.unregisterReceiver(cloudErrorReceiver);
            return null;
        } else {
            return cloudErrorReceiver;
        }
    }

    private static void sendSystemNotification(Context ctx, String errorMessage, Intent intent) {
        int appIcon = android.R.drawable.stat_notify_error;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent and replaces
        // its extras, so the latest exception type wins.
        PendingIntent pi = PendingIntent.getActivity(ctx.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        // Before Honeycomb, the deprecated constructor and setLatestEventInfo are used; later
        // releases use Notification.Builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            @SuppressWarnings("deprecation")
            Notification notificationOld = new Notification(appIcon, errorMessage, System.currentTimeMillis());
            notificationOld.setLatestEventInfo(ctx.getApplicationContext(), ctx.getText(R.string.app_label),
                    errorMessage, pi);
            notification = notificationOld;
        } else {
            Notification.Builder notificationBuilder = new Notification.Builder(ctx).setTicker(errorMessage)
                    .setSmallIcon(appIcon).setContentText(errorMessage).setContentTitle(ctx.getText(R.string.app_label))
                    .setWhen(System.currentTimeMillis()).setContentIntent(pi);
            notification = notificationBuilder.build();
        }

        // A fixed id means a newer error replaces the earlier notification instead of adding
        // another.
        nm.notify(NOTIFICATION_ID, notification);
    }

    /**
     * For example, package "com.draterio.notifyme" gives
     * "com.draterio.notifyme.HANDLE_CLOUD_APP_EXCEPTION".
     */
    private static String getIntentFilter(Context ctx) {
        return ctx.getApplicationInfo().packageName + ".HANDLE_CLOUD_APP_EXCEPTION";
    }

    private static class CloudErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // delegate the intent to the current activity
            Log.d(TAG, "Received broadcast to handle cloud error. Delegating to activity");
            // Starts whichever activity handles the action and passes the exception-type extra
            // through unchanged.
            context.startActivity(intent);
        }
    }
}
