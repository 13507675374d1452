/*
 * Builds a one-view About screen that shows the application's name and, below it, the version name
 * that the package manager reports for this package.
 */
package com.draterio.apputils;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the application's name and version.
 */
public class AboutActivity extends IFSActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays empty if the lookup fails, so the version line still shows, just without a number.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// our own package is always there
		}
		TextView text = new TextView(this);
		text.setPadding(16, 16, 16, 16);
		// The cast requires the Application to be an IFSApplication.
		text.setText(((IFSApplication) getApplication()).getAppName() + "\n" + getString(R.string.about_version, version));
		setContentView(text);
	}
}
