package com.draterio.notifyme.logic;

import com.draterio.apputils.CloudResource;

/**
 * A resource holding a detail answer from the server
 */
public class NotificationDetail extends CloudResource {

	/**
	 * Returned unchanged by getResult. This class never assigns it.
	 */
	private String Result;
	NotificationDetail() {

	}

	public String getResult() {
		return Result;
	}
}
