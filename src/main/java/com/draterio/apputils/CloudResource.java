package com.draterio.apputils;

import android.text.TextUtils;

/**
 * A resource answered by the cloud; an application error comes back as a resource whose error
 * text is set.
 */
public class CloudResource {

	// the format of the dates that the cloud and the app exchange
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private Error error;

	public boolean hasError() {
		return error != null && !TextUtils.isEmpty(error.getErrorText());
	}

	public Error getError() {
		return error;
	}

	public static class Error {
		private String errorText;

		public String getErrorText() {
			return errorText;
		}
	}
}
