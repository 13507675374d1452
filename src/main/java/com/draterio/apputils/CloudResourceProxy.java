package com.draterio.apputils;

import android.content.Context;

/**
 * A proxy for calls whose answers are plain resources.
 */
public class CloudResourceProxy extends ResourceProxy<CloudResource> {

	public CloudResourceProxy(Context context) {
		super(context, new CloudResource());
	}
}
