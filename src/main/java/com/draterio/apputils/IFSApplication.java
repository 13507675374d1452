package com.draterio.apputils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.document.DownloadFileTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base application of the apps: its name, the try-me and first-run flags kept in the default
 * preferences, the queue of running document downloads, and the database's bond to the current
 * account.
 */
public class IFSApplication extends Application {

	// the library's own keys; the apps keep theirs beside them in the same preferences
	private static final String PREFERENCES_TRYING = "apputils_trying";
	private static final String PREFERENCES_FIRST_RUN = "apputils_first_run";

	private final String appName;
	private boolean closeASAP;

	protected List<DownloadFileTask> downloadFileTasksQueue = Collections.synchronizedList(new ArrayList<DownloadFileTask>());

	public IFSApplication(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public boolean isTrying() {
		return PropertyUtils.get(this, PREFERENCES_TRYING, false);
	}

	public void setTryMe(boolean tryMeMode) {
		PropertyUtils.set(this, PREFERENCES_TRYING, tryMeMode);
	}

	public boolean isFirstRun() {
		return PropertyUtils.get(this, PREFERENCES_FIRST_RUN, true);
	}

	public void setFirstRun(boolean firstRun) {
		PropertyUtils.set(this, PREFERENCES_FIRST_RUN, firstRun);
	}

	public void setCloseASAP(boolean closeASAP) {
		this.closeASAP = closeASAP;
	}

	public boolean isTryMeIntroActivityDeclared() {
		return isActivityDeclared(TryMeIntroActivity.class);
	}

	public boolean isAboutActivityDeclared() {
		return isActivityDeclared(AboutActivity.class);
	}

	private boolean isActivityDeclared(Class<? extends Activity> activity) {
		try {
			getPackageManager().getActivityInfo(new ComponentName(this, activity), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The previous account's rows go: the database is made anew and bound to the current account.
	 */
	public void onAccountChanged() {
		DbHelper.resetForAccount(this, AccountHelper.getCurrentAccount(this));
	}
}
