/*
 * Sends one authenticated HTTP request to the current account's server and turns the reply into an
 * array of the prototype's class, or else throws a CloudException. get builds the path from the
 * resource and the URL parameters set before it. put sends the record's values as the body. Both
 * go through call, which first checks the network and the selected account, then maps the status
 * code to a CloudException subclass.
 */
package com.draterio.apputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls the current account's cloud server: GET {url}/{resource}?{URL parameters}, or PUT with the
 * record's values as a JSON object, with the account's user and password. The answer, a JSON
 * array, is mapped by field name onto the prototype's class.
 */
public class ResourceProxy<T extends CloudResource> {

	/**
	 * One Gson instance is shared by all proxies; dates are read and written in the cloud's
	 * format.
	 */
	private static final Gson GSON = new GsonBuilder().setDateFormat(CloudResource.DATE_FORMAT).create();
	/**
	 * In milliseconds, applied to the connect and to the read separately.
	 */
	private static final int TIMEOUT = 30000;

	private final Context context;
	private final T prototype;
	/**
	 * Keeps insertion order, so query parameters appear in the order they were set; setting a name
	 * again replaces its value in place.
	 */
	private final Map<String, String> urlParameters = new LinkedHashMap<String, String>();

	public ResourceProxy(Context context, T prototype) {
		this.context = context.getApplicationContext();
		this.prototype = prototype;
	}

	public void setURLParameter(String name, String value) {
		urlParameters.put(name, value);
	}

	public T[] get(String resource, CloudRecord record) throws CloudException {
		// encodedPath keeps the resource as given, while appendQueryParameter encodes each value:
		// resource docs with PresentationId "A B" gives docs?PresentationId=A%20B.
		Uri.Builder path = new Uri.Builder().encodedPath(resource);
		for (Map.Entry<String, String> parameter : urlParameters.entrySet()) {
			path.appendQueryParameter(parameter.getKey(), parameter.getValue());
		}
		return call("GET", path.build().toString(), null);
	}

	public T[] put(String resource, CloudRecord record) throws CloudException {
		return call("PUT", resource, GSON.toJson(record.getParams()));
	}

	public boolean isOnline() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	@SuppressWarnings("unchecked")
	private T[] call(String method, String path, String body) throws CloudException {
		if (!isOnline()) {
			throw new OfflineException("No network");
		}
		IFSAccount account = AccountHelper.getCurrentAccount(context);
		if (account == null) {
			throw new UnauthorizedException("No account is selected");
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(account.getServerUrl() + "/" + path).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(method);
			String credentials = account.getUser() + ":" + account.getPassword();
			// Basic authentication: "user:password" as UTF-8, in Base64 without line breaks so
			// that the header stays on one line.
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Sends the request and reads the status; a GET has no body, so no output stream is
			// opened for it.
			int status = connection.getResponseCode();
			String message = method + " " + path + ": HTTP " + status;
			switch (status) {
			case HttpURLConnection.HTTP_OK:
				InputStreamReader answer = new InputStreamReader(connection.getInputStream(), "UTF-8");
				try {
					// Array.newInstance(...).getClass() gives the array class of the prototype's
					// runtime type, such as DocumentResource[], so Gson builds elements of that
					// subclass rather than plain CloudResource.
					return (T[]) GSON.fromJson(answer, Array.newInstance(prototype.getClass(), 0).getClass());
				} finally {
					answer.close();
				}
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				throw new UnauthorizedException(message);
			case HttpURLConnection.HTTP_FORBIDDEN:
				throw new AppConfigException(message);
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new AppResourceNotFoundException(message);
			case HttpURLConnection.HTTP_GONE:
				throw new AppNotFoundException(message);
			// 426 Upgrade Required has no constant in HttpURLConnection.
			case 426:
				throw new AppVersionException(message);
			default:
				throw new CloudException(message);
			}
		} catch (ConnectException e) {
			// These three catches must stay above IOException, which they extend; an unreachable
			// server counts as offline.
			throw new OfflineException(e.toString());
		} catch (UnknownHostException e) {
			throw new OfflineException(e.toString());
		} catch (SocketTimeoutException e) {
			throw new OfflineException(e.toString());
		} catch (IOException e) {
			throw new CloudException(e.toString());
		} catch (JsonParseException e) {
			throw new CloudException(e.toString());
		} finally {
			// Runs on every path, including the exceptions thrown for error statuses.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
