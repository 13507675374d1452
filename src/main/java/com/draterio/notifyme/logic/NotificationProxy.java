/*
 * Specializes ResourceProxy for Notification, passing the context and a new empty Notification.
 */
package com.draterio.notifyme.logic;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

final class NotificationProxy extends ResourceProxy<Notification> {

    NotificationProxy(Context context) {
		super(context, new Notification());
    }
}
