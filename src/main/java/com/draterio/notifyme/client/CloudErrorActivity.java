/*
 * Shows an error screen for a cloud failure. onCreate clears the related notification, then
 * compares the passed exception class name with four known exception classes and sets a matching
 * title and message, each formatted with the app label. A version error also shows a second button
 * that opens this app's page through a market link. The Try Me button switches the app into Try Me
 * mode and closes the screen.
 */
package com.draterio.notifyme.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draterio.apputils.AppConfigException;
import com.draterio.apputils.AppNotFoundException;
import com.draterio.apputils.AppResourceNotFoundException;
import com.draterio.apputils.AppVersionException;
import com.draterio.apputils.IFSActivity;
import com.draterio.notifyme.R;
import com.draterio.notifyme.logic.CloudExceptionHandler;
import com.draterio.notifyme.logic.TryMe;

/**
 * Error screen for a cloud failure, chosen by the exception class name passed in the
 * "com.draterio.CLOUD_EXCEPTION_TYPE" extra.
 */
public class CloudErrorActivity extends IFSActivity {
	/**
	 * These views are looked up once in onCreate, after the layout is set, and are null before
	 * that.
	 */
	Button tryMeButton;
	Button additionalButton;
	TextView titleText;
	TextView messageText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_error_layout);
		
		tryMeButton = (Button) findViewById(R.id.cloud_error_view_try_me_button);
		additionalButton = (Button) findViewById(R.id.cloud_error_view_additional_button);
		titleText = (TextView) findViewById(R.id.cloud_error_message_title);
		messageText = (TextView) findViewById(R.id.cloud_error_message_text);
		
		CloudExceptionHandler.clearNotification(this);

        // set texts depending on type of error
        String errorType = getIntent().getExtras().getString("com.draterio.CLOUD_EXCEPTION_TYPE");
        // The known class name is the receiver of equals, so a missing type string is simply
        // unequal. An unknown or null type matches no branch and keeps the layout's default texts,
        // with only the Try Me button wired.
        if (AppConfigException.class.getName().equals(errorType)) {
        	titleText.setText(String.format(getString(R.string.cloud_error_app_config_title), getString(R.string.app_label)));
        	messageText.setText(String.format(getString(R.string.cloud_error_app_config), getString(R.string.app_label)));
        } else if (AppVersionException.class.getName().equals(errorType)) {
        	titleText.setText(String.format(getString(R.string.cloud_error_app_version_title), getString(R.string.app_label)));
        	messageText.setText(String.format(getString(R.string.cloud_error_app_version), getString(R.string.app_label)));
        	// The layout hides this button by default; only this branch makes it visible and gives
        	// it a handler.
        	additionalButton.setText("Play Store");
        	additionalButton.setVisibility(View.VISIBLE);
        	additionalButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					// The market URI is built from this app's own package name, so the link opens
					// this app's listing.
					intent.setData(Uri.parse("market://details?id=" + getApplicationInfo().packageName));
					CloudErrorActivity.this.startActivity(intent);
				}
			});
        } else if (AppNotFoundException.class.getName().equals(errorType) || AppResourceNotFoundException.class.getName().equals(errorType)) {
        	titleText.setText(String.format(getString(R.string.cloud_error_not_found_title), getString(R.string.app_label)));
        	messageText.setText(String.format(getString(R.string.cloud_error_not_found), getString(R.string.app_label)));
        }
		
		tryMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// activate Try Me mode
				TryMe.initializeTryMeMode(CloudErrorActivity.this);
				// Closing after the mode is set returns the user to the activity beneath this one.
				finish();
			}
		});
	}
}
