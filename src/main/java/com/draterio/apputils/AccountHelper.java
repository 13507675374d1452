package com.draterio.apputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The apps' side of the account manager app (package com.draterio.accountmanager): its installed
 * version, its account selection, and the current account that the selection stored.
 */
public class AccountHelper {

	public static final int ACCOUNT_SELECTOR_REQUEST_ID = 1;

	public static final String MANAGER_PACKAGE = "com.draterio.accountmanager";
	public static final String ACTION_SELECT_ACCOUNT = MANAGER_PACKAGE + ".SELECT_ACCOUNT";

	// extras of the selection's request and result
	public static final String EXTRA_HELPER = "helper_extra";
	public static final String EXTRA_SELECTION_MODE = "selection_mode";
	public static final String EXTRA_ACCOUNT_NAME = "account_name";
	public static final String EXTRA_SERVER_URL = "server_url";
	public static final String EXTRA_USER = "user";
	public static final String EXTRA_PASSWORD = "password";

	private static final String PREFERENCES_ACCOUNT = "apputils_account_";

	public enum AccountSelectionMode {
		SINGLE
	}

	/**
	 * A filter on the accounts that the selection offers.
	 */
	public static class AccountFilter {
	}

	/**
	 * @return the account manager's version code, or -1 when it is not installed
	 */
	public static int getInstalledManagerVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(MANAGER_PACKAGE, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * Starts the account manager's selection for a result; the result carries the extra back as
	 * "helper_extra".
	 */
	public static void showAccountSelectionUI(Activity activity, int requestId, Bundle extra, AccountSelectionMode selectionMode, AccountFilter... filters) {
		Intent intent = new Intent(ACTION_SELECT_ACCOUNT).setPackage(MANAGER_PACKAGE);
		intent.putExtra(EXTRA_HELPER, extra);
		intent.putExtra(EXTRA_SELECTION_MODE, selectionMode.name());
		activity.startActivityForResult(intent, requestId);
	}

	/**
	 * Stores the account that the selection's result names as the current one.
	 * 
	 * @return true if an account was selected
	 */
	public static boolean processAccountSelectionResult(Context context, Intent data) {
		String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
		if (name == null) {
			return false;
		}
		PropertyUtils.set(context, PREFERENCES_ACCOUNT + EXTRA_ACCOUNT_NAME, name);
		PropertyUtils.set(context, PREFERENCES_ACCOUNT + EXTRA_SERVER_URL, data.getStringExtra(EXTRA_SERVER_URL));
		PropertyUtils.set(context, PREFERENCES_ACCOUNT + EXTRA_USER, data.getStringExtra(EXTRA_USER));
		PropertyUtils.set(context, PREFERENCES_ACCOUNT + EXTRA_PASSWORD, data.getStringExtra(EXTRA_PASSWORD));
		return true;
	}

	/**
	 * @return the current account, or null when none was selected
	 */
	public static IFSAccount getCurrentAccount(Context context) {
		String name = PropertyUtils.get(context, PREFERENCES_ACCOUNT + EXTRA_ACCOUNT_NAME, (String) null);
		if (name == null) {
			return null;
		}
		return new IFSAccount(name, PropertyUtils.get(context, PREFERENCES_ACCOUNT + EXTRA_SERVER_URL, ""),
				PropertyUtils.get(context, PREFERENCES_ACCOUNT + EXTRA_USER, ""),
				PropertyUtils.get(context, PREFERENCES_ACCOUNT + EXTRA_PASSWORD, ""));
	}
}
