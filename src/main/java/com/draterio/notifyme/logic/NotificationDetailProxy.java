/*
 * Specializes ResourceProxy for NotificationDetail, handing its constructor the context and a new,
 * empty NotificationDetail.
 */
package com.draterio.notifyme.logic;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

final class NotificationDetailProxy extends ResourceProxy<NotificationDetail> {

	NotificationDetailProxy(Context context) {
		super(context, new NotificationDetail());
    }
}
