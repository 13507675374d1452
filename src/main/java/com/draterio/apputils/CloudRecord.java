package com.draterio.apputils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values that a request sends to the cloud.
 */
public class CloudRecord {

	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public void addParam(String name, Object value) {
		params.put(name, value);
	}

	Map<String, Object> getParams() {
		return params;
	}
}
