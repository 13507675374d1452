/*
 * Displays one stored notification, identified by a row id and a list position passed as intent
 * extras. onCreate loads it through updateUI, which fills or hides each section, wires the call
 * and mail icons, and saves the notification back as read inside a transaction. The action,
 * follow-up and see-more handlers all work on that loaded notification. The first three broadcast
 * a database update and start the triggered send service before closing. Swipe gestures,
 * recognised from a raw gesture library, look up the neighbouring row id by list position and
 * replace this activity with a new DetailView for it.
 */
package com.draterio.notifyme.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.Utils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.apputils.document.DownloadFileTask;
import com.draterio.notifyme.IFSNotifyMeApplication;
import com.draterio.notifyme.R;
import com.draterio.notifyme.logic.Constants;
import com.draterio.notifyme.logic.Notification;
import com.draterio.notifyme.logic.TriggeredSendService;
import com.draterio.notifyme.logic.TryMe;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Notification detail view
 * 
 * Will display more information about a selected notification and provide options to the User to give feedback to the ERP system
 */

public class DetailView extends IFSActivity implements GestureOverlayView.OnGesturePerformedListener {

	
	private static final String TAG = "DetailView";
	/**
	 * These extra keys carry the notification's row id and its list position. onCreate reads them,
	 * and they are written again when a swipe opens a neighbour.
	 */
	public static final String ROWID_REF = "ifs.notifyme.rowid";
	public static final String POSITION_REF = "ifs.notifyme.rowposition";

	Button action1Button;
	Button action2Button;
	Button followUpButton;
	TextView seeMoreButton;
	TextView information;
	TextView informationHeader;

	/**
	 * Information text with at most this many newline-separated lines hides the "see more" link.
	 * For example, 8 lines hide it and 9 keep it.
	 */
	private final int MAX_LINES = 8;

	public static final String QUERY_STRING_DOCUMENT = "IFSNotifyMe.Document";
	
	protected ProgressDialog progressDialog;

	/**
	 * The database row id of the shown notification; position is its index in the id-descending
	 * list and is used to find neighbours on a swipe.
	 */
	protected Long id;
	private Notification notification;
	
	protected int position;
	protected String ifsId;
	protected String empName;
	/**
	 * Null until hasPhone() first runs, then holds the cached answer.
	 */
	private Boolean hasPhone = null;
	
	private GestureLibrary mLibrary;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notify_detail);
	
		Bundle extras = getIntent().getExtras();
		// An absent key reads as 0 for both values.
		position = extras.getInt(POSITION_REF);
		id = extras.getLong(ROWID_REF);
		
		// This must run before the document task is connected, because it sets the notification
		// field that is passed there.
		updateUI();
		
		// Create the document handlers
		IFSNotifyMeApplication app = (IFSNotifyMeApplication) getApplication();
		ImageView docImage = (ImageView) findViewById(R.id.document);
		DownloadFileTask.connectNewActivityToTask(notification, 0, this, docImage, app);
		
		if (!TryMe.isTryMeActive(this)) {
			setTitle(getString(R.string.detail_view_window_title));
		} else {
			setTitle(getString(R.string.detail_view_window_title_try_me));
		}
		
		mLibrary = GestureLibraries.fromRawResource(this, R.raw.actions);
		// The overlay listener is registered only when the library loads, so onGesturePerformed
		// can rely on mLibrary being loaded.
		if (mLibrary != null && mLibrary.load()) {
			GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
			if (gestures != null) {
				gestures.addOnGesturePerformedListener(this);
			}
		}
	}
	
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // The flag defaults to true while the preference has never been written. The first resume
	    // therefore shows the swipe hint, then stores false so the hint does not return.
	    boolean firstStart = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(Constants.PREFERENCES_FIRST_START_DETAILVIEW, true);
	    
	    if (firstStart) {
	    	SharedPreferences.Editor editor = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
	    	editor.putBoolean(Constants.PREFERENCES_FIRST_START_DETAILVIEW, false);
	    	// commit writes synchronously, so the flag is stored before the toast appears.
	    	editor.commit();
	    	Toast.makeText(this, R.string.swipe_firsttime_info, Toast.LENGTH_SHORT).show();
	    }  
	}


	/**
	 * Helper method for generating alert dialogs for use in detail view
	 * @param displayText
	 */
	private void initiateAlertDialog(String title,String displayText,String negativeButtonText){
		// prepare alert Dialog
		AlertDialog mDialog = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(displayText).setNegativeButton(negativeButtonText, null).show();
		// The window attributes are read after show(), changed to a 0.35 dim amount and written
		// back; blur is added as a window flag.
		WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
		layoutParams.dimAmount=0.35f;
		mDialog.getWindow().setAttributes(layoutParams);
		mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
	}
	
	/**
	 * Helper method for calling
	 */
	
	private void call(String phoneNumber) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			// ACTION_CALL places the call directly instead of opening the dialer. When no activity
			// handles it, the user sees a toast instead of an exception.
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(callIntent);
		} catch (android.content.ActivityNotFoundException e) {
			Log.e(TAG, "Call failed");
			Toast.makeText(this, R.string.detail_view_call_error, Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Helper method for emailing
	 */
	private void createEmail(int person) {
		// person selects the contact, 1 or 2; any other value leaves the address empty.
		String emailAddress = "";
		if (person == 1) {
			emailAddress = notification.getPerson1Email();
		} else if (person == 2) {
			emailAddress = notification.getPerson2Email();
		}
		String[] addresses = { emailAddress };
		String emailSubject = "";
		String emailBody = "";
		// Time reminders get a fixed subject, and a body naming the contact, the value and the
		// presentation id. Other types get only a subject built from the description and
		// presentation id, with an empty body.
		if (notification.getType().equals(Notification.TYPE_TIME_REMINDER)) {
			String personNameString = person == 1 ? notification
					.getPerson1() : notification.getPerson2();
			emailSubject = getString(R.string.detail_view_email_subject_time_reminder);
			emailBody = String.format(
					getString(R.string.detail_view_email_body),
					personNameString, notification.getValue(),
					notification.getPresentationId());
		} else {
			emailSubject = String.format(
					getString(R.string.detail_view_email_subject),
					notification.getDesc(), notification.getPresentationId());
		}
		fireEmailIntent(addresses, emailSubject, emailBody);
		}
	
	private void fireEmailIntent(String[] addresses, String emailSubject,
			String emailBody) {
		try {
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
		// The chooser lets the user pick a mail app; the catch shows a toast when none can be
		// started.
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.detail_view_email_chooser_title)));
		} catch (android.content.ActivityNotFoundException e) {
			Log.e(TAG, "Email failed");
			Toast.makeText(this, R.string.detail_view_email_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	private boolean hasPhone() {
		if (hasPhone == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// A telephony service that reports no phone type, as on a tablet, counts as no phone.
			// The answer is cached for the activity's lifetime.
			hasPhone = tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhone;
	}
	
	/**
	 * Updates the UI elements of the Activity with the data of the
	 * notification with the current id, and marks it as read.
	 */
	protected void updateUI() {
		Log.d(TAG, "UpdateUI");
		// The notification is reloaded from the database by id on each call. When no row is found,
		// the whole method does nothing and the layout keeps its defaults.
		notification = Notification.getWithId(getApplicationContext(), id);
		if (notification != null) {
			TextView associatedPerson1Role = (TextView) findViewById(R.id.associatedPerson1Role);
			
			TextView associatedPerson1 = (TextView) findViewById(R.id.associatedPerson1);
			ImageView associatedPerson1Call = (ImageView) findViewById(R.id.associatedPerson1Call);
			ImageView associatedPerson1Mail = (ImageView) findViewById(R.id.associatedPerson1Mail);
			
			TextView associatedPerson2Role = (TextView) findViewById(R.id.associatedPerson2Role);
			TextView associatedPerson2 = (TextView) findViewById(R.id.associatedPerson2);
			ImageView associatedPerson2Call = (ImageView) findViewById(R.id.associatedPerson2Call);
			ImageView associatedPerson2Mail = (ImageView) findViewById(R.id.associatedPerson2Mail);		

			TextView purposeHeader = (TextView) findViewById(R.id.purposeHeader);
			TextView associatedPurpose = (TextView) findViewById(R.id.purposeDescription);
			
			// Unlike the other views looked up here, these three are kept in fields.
			informationHeader = (TextView) findViewById(R.id.informationHeader);
			information = (TextView) findViewById(R.id.information);
			seeMoreButton = (TextView) findViewById(R.id.seeMoreAction);
			
			ImageView document = (ImageView) findViewById(R.id.document);
			TextView documentCount = (TextView) findViewById(R.id.documentCount);
			
			TextView associatedValueHeader = (TextView) findViewById(R.id.associatedValueHeader);
			TextView associatedValue = (TextView) findViewById(R.id.associatedValue);
			
			TextView ifsDateHeading = (TextView) findViewById(R.id.detailDateHeading);
			TextView ifsDate = (TextView) findViewById(R.id.detailDate);
			TextView associatedStatus = (TextView) findViewById(R.id.associatedStatus);
			
			action1Button = (Button) findViewById(R.id.buttonAction1);
			action2Button = (Button) findViewById(R.id.buttonAction2);
			followUpButton = (Button) findViewById(R.id.buttonFollowUp);

			
			
			View header = findViewById(R.id.detail_page_header);
			TextView headerText = (TextView) header.findViewById(R.id.header_text);
			Utils.setIFSFont(this, headerText);
			headerText.setText(String.format(getString(R.string.detail_view_header_text), notification.getDesc(), notification.getPresentationId()));

			associatedPerson1Role.setText(notification.getPerson1Role());
			associatedPerson1.setText(notification.getPerson1());
			// The call icon is wired only when a number exists and the device can place calls;
			// otherwise it is removed from the layout.
			if (!TextUtils.isEmpty(notification.getPerson1Phone()) && hasPhone()) {
				associatedPerson1Call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						call(notification.getPerson1Phone());
					}
				});
				associatedPerson1Call.setOnTouchListener(new IconTouchListener());
			} else {
				associatedPerson1Call.setVisibility(View.GONE);
			}
			if (TextUtils.isEmpty(notification.getPerson1Email())) {
				associatedPerson1Mail.setVisibility(View.GONE);
			} else {
				associatedPerson1Mail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createEmail(1);
					}
				});
				
				associatedPerson1Mail.setOnTouchListener(new IconTouchListener());
			}
			
            // The second contact block is hidden as a whole unless both its role and its name are
            // present.
            if (TextUtils.isEmpty(notification.getPerson2Role()) || TextUtils.isEmpty(notification.getPerson2())) {
            	associatedPerson2Role.setVisibility(View.GONE);
                associatedPerson2Call.setVisibility(View.GONE);
                associatedPerson2Mail.setVisibility(View.GONE);
                associatedPerson2.setVisibility(View.GONE);
            } else {
            	associatedPerson2Role.setText(notification.getPerson2Role());
    			associatedPerson2.setText(notification.getPerson2());
    			if (!TextUtils.isEmpty(notification.getPerson2Phone()) && hasPhone()) {
    				associatedPerson2Call.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						call(notification.getPerson2Phone());
    					}
    				});
    				associatedPerson2Call.setOnTouchListener(new IconTouchListener());
    			} else {
    				associatedPerson2Call.setVisibility(View.GONE);
    			}
    			if (TextUtils.isEmpty(notification.getPerson2Email())) {
    				associatedPerson2Mail.setVisibility(View.GONE);
    			} else {
    				associatedPerson2Mail.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						createEmail(2);
    					}
    				});
    				associatedPerson2Mail.setOnTouchListener(new IconTouchListener());
    			}
            } 
			if (!TextUtils.isEmpty(notification.getPurpose())) {
				purposeHeader.setText(notification.getPurposeHeader());
				associatedPurpose.setText(notification.getPurpose());
			} else {
				purposeHeader.setVisibility(View.GONE);
				associatedPurpose.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(notification.getInformation())) {
				informationHeader.setText(notification.getInformationHeader());
				information.setText(notification.getInformation());
				information.setMovementMethod(new ScrollingMovementMethod());
				
				// Lines are counted by splitting on newlines. With MAX_LINES at 8, text of 9 or
				// more lines keeps the "see more" link visible.
				String[] lines = notification.getInformation().split("\n");
				if (lines.length <= MAX_LINES) {
					seeMoreButton.setVisibility(View.GONE);
				}
			} else {
				informationHeader.setVisibility(View.GONE);
				information.setVisibility(View.GONE);
				seeMoreButton.setVisibility(View.GONE);
			}
			
			// Handling the document icon
			IFSNotifyMeApplication app = (IFSNotifyMeApplication) getApplication();
			// The document index 0 is the same one used in onCreate when the download task is
			// connected, so both refer to the first document.
			DownloadFileTask.setDocumentIconHandler(this, document, notification, 0, app.isTrying(), R.raw.invoice, app, QUERY_STRING_DOCUMENT);
			
			if (notification.hasDocuments()) {
				// get the count for the number of documents connected - set a maximum of 5
				String[] docNames = notification.getDocumentNames();
				// For example, 3 names show "3" and 7 names show "5+".
				int docCount = docNames.length;
				// Trim the string according to predefined max count
				if (docCount <= 5) documentCount.setText(String.valueOf(docCount)); else documentCount.setText("5+");
			} else {
				documentCount.setVisibility(View.GONE);
			}
			// A value of exactly 0.0 counts as no value and hides the value row.
			if (notification.getValue() != 0.0) {
				associatedValueHeader.setText(notification.getValueHeader());
				String valueUnit = notification.getValueUnit();
				double value = notification.getValue();
				String amountAndCurrencyFormat = getString(R.string.detail_amount_and_currency_format);
				// The localized format string receives the value as its first argument and the
				// unit as its second.
				String associatedCostAndCurrency = String.format(amountAndCurrencyFormat, value, valueUnit);
				associatedValue.setText(associatedCostAndCurrency);
			} else {
				associatedValueHeader.setVisibility(View.GONE);
				associatedValue.setVisibility(View.GONE);
			}
			
			// Without a header, the date heading keeps its layout text. The date itself is always
			// shown in the locale's short format.
			if (!TextUtils.isEmpty(notification.getIFSDateHeader())) {
				ifsDateHeading.setText(notification.getIFSDateHeader());
			}
			Date date = notification.getIFSDate();
			String dateText = DateFormat.getDateInstance(DateFormat.SHORT)
			.format(date); // short date format
			ifsDate.setText(dateText);
			followUpButton.setEnabled(notification.hasFollowUp());
			
			
			// A button whose label is empty is hidden entirely.
			if (!TextUtils.isEmpty(notification.getAction2())) {
				action2Button.setText(notification.getAction2());
			} else {
				action2Button.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(notification.getAction1())) {
				action1Button.setText(notification.getAction1());
			} else {
				action1Button.setVisibility(View.GONE);
			}
			
			// These activation flags are applied after the labels, so a labelled button can still
			// appear disabled. The follow-up button's final enabled state comes from here.
			action1Button.setEnabled(notification.isAction1ButtonActivated());
			action2Button.setEnabled(notification.isAction2ButtonActivated());
			followUpButton.setEnabled(notification.isFollowUpButtonActivated());
			associatedStatus.setText(notification.getState());			
			
			// set the notification as read in the database
			notification.setRead();
			// The read flag is saved in its own transaction. On SQLException the transaction is
			// rolled back if it is still active, and the exception is rethrown to the caller.
			Transaction tx = DbHelper.createTransaction(getApplicationContext());
			try {
				tx.begin();
				notification.save(tx, false);
				tx.commit();
			} catch (SQLException se) {
				if (tx.isActive()) tx.rollback();
				throw se;
			}
			
			// Show dialog with error message from IFS
			String errorText = notification.getErrorFromIFS();
			// A non-empty error text on the notification is shown in a dimmed dialog each time
			// updateUI runs.
			if (!TextUtils.isEmpty(errorText))			
			{
				String dialogText = String.format(getString(R.string.detail_view_dialog_error_text), errorText);
				initiateAlertDialog(getString(R.string.detail_view_dialog_info_text), dialogText, getString(R.string.ok));
			}
			// Show the org code only when the notification has one
			LinearLayout orgCodeLayout = (LinearLayout) findViewById(R.id.orgCodeLayout);
			// The org code row is shown only when the code is non-empty; otherwise it is
			// collapsed.
			if (!TextUtils.isEmpty(notification.getOrgCode()))
			{
				TextView orgCodeTextView = (TextView) findViewById(R.id.orgCode);
			    orgCodeTextView.setText(notification.getOrgCode());
				orgCodeLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				orgCodeLayout.setVisibility(View.GONE);
			}	
			
		}			
	}
	
	private class IconTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The listener is attached only to the call and mail icons, which are ImageViews, so
			// this cast holds.
			ImageView icon = (ImageView) v;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Pressing tints the icon and releasing removes the tint. Returning false lets the
				// click listener still receive the event.
				icon.setColorFilter(Color.argb(0xFF, 0xe5, 0xcd, 0xf2), PorterDuff.Mode.DST_ATOP);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				icon.setColorFilter(null);
			}
			
			return false;
		}
		
	}

	/**
	 * Event listener for button "Perform Action 1"
	 * 
	 * 
	 * @param view
	 */
	public void action1(View view) {
		Log.d(TAG, "Action 1 triggered");
		// The button is hidden when its label is empty, so when it can be pressed the label here
		// is non-empty.
		String text = String.format(getString(R.string.detail_view_action_performed), notification.getAction1().toLowerCase());
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		// Apply the action to the notification - on main thread
		notification.action1(getApplicationContext());
		// Fire off event to update list view
		fireDBUpdatedEvent();
		// Send any updates to server
		AwakeIntentService.startWork(getBaseContext(), TriggeredSendService.class);
		// The change is applied locally, the list is told to refresh, and the send service pushes
		// pending updates; only then does the screen close.
		finish();
	}

	/**
	 * Event listener for button "Perform Action 2"
	 * 
	 * 
	 * @param view
	 */
	public void action2(View view) {
		Log.d(TAG, "Action 2 triggered");
		// As in action1, the label is non-empty whenever this button can be pressed.
		String text = String.format(getString(R.string.detail_view_action_performed), notification.getAction2().toLowerCase());
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		// Apply the action to the notification - on main thread
		notification.action2(getApplicationContext());
		// Fire off event to update list view
		fireDBUpdatedEvent();
		// Send any updates to server
		AwakeIntentService.startWork(getBaseContext(), TriggeredSendService.class);
		finish();
	}

	/**
	 * Event listener for button "Follow up"
	 * 
	 * 
	 * @param view
	 */
	public void followUp(View view) {
		Log.d(TAG, "Follow Up triggered");
		Toast.makeText(this, R.string.detail_view_followup_performed, Toast.LENGTH_SHORT).show();
		// Mark notification for follow up - on main thread
		notification.followUp(getApplicationContext());
		// Fire off event to update list view
		fireDBUpdatedEvent();
		// Follow-up uses the same order as the actions: apply locally, broadcast, start the send
		// service, then close.
		AwakeIntentService.startWork(getBaseContext(), TriggeredSendService.class);
		finish();
	}

	
	/*
	 * Below are the event listeners - ie responses whenever the user interacts with the UI of the application.
	 * Put buttons, click handlers etc here to keep the onCreate() and UI related code uncluttered.
	 */

	
	/**
	 * Event listener for onClick for "See more" button displaying full length informative text
	 * 
	 * 
	 * @param view
	 */
	public void showInformationView(View view) {
		Log.d(TAG, "showInformationView triggered");
		// InfoView receives the page header, the information header and the full, untrimmed
		// information text as extras.
		Intent intent = new Intent(this, InfoView.class);		
    	Bundle extras = new Bundle();
    	String header = String.format(getString(R.string.detail_view_header_text), notification.getDesc(), notification.getPresentationId());
    	extras.putString("ifs.notifyme.pageheader", header);    	
    	extras.putString("ifs.notifyme.informationheader", notification.getInformationHeader());
    	extras.putString("ifs.notifyme.information", notification.getInformation());    	
    	intent.putExtras(extras);      
    	startActivity(intent);
	}
	
	/**
	 * Broadcasts that the database has been updated
	 */
	
	private void fireDBUpdatedEvent() {
		Intent newIntent = new Intent();
		// This broadcast carries no extras; receivers of this action must re-read the database
		// themselves.
		newIntent.setAction(Constants.NOTIFY_ME_DB_UPDATE_INTENT);
		sendBroadcast(newIntent);		
	}

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
            ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

            // Only the best prediction counts, and only when its score is above 0.5; weaker
            // gestures are ignored.
            if (predictions.size() > 0 && predictions.get(0).score > 0.5) {
                    String action = predictions.get(0).name;                 
                    if ("swiperight".equals(action)) {
                    	// A right swipe moves to position + 1. Because the list is ordered by id
                    	// descending, that is the neighbour with the lower id.
                    	int newPosition = position + 1;
                    	Long newId = getItemIdForPosition(newPosition);
                    	// The toast reports that there is no neighbour. startNewDetailView repeats
                    	// the same check and does nothing in that case, so this screen stays open.
                    	if (newPosition < 0 || newId <= 0) {
                    		Toast.makeText(this, getString(R.string.swipe_nomore_detail), Toast.LENGTH_SHORT).show();
                    	}
                    	startNewDetailView(newPosition, newId, false);
                    	
                        
                    } else if ("swipeleft".equals(action)) {
                    	int newPosition = position - 1;
                    	Long newId = getItemIdForPosition(newPosition);
                    	if (newPosition < 0 || newId <= 0) {
                    		Toast.makeText(this, getString(R.string.swipe_nomore_detail), Toast.LENGTH_SHORT).show();
                    	}
                    	// Passing true selects the left-swipe animation pair.
                    	startNewDetailView(newPosition, newId, true);
                    }
            }
    }
    
    /**
     * Starts a new Detailview for the notification at the given position
     * in the notification list, if position and id are valid
     * 
     * @param position selected notification position in the listadapter 
     * @param newId the id for the selected notification
     * @param isToLeft whether to animate as a swipe to the left
     */
    private void startNewDetailView(int position, Long newId, boolean isToLeft) {
    	// Both position and id must be valid. For example, a left swipe on position 0 gives -1,
    	// and nothing happens.
    	if (position >= 0 && newId > 0) {
    		Intent intent = new Intent(this, DetailView.class);

    		Bundle extras = new Bundle();
        	extras.putLong(DetailView.ROWID_REF, newId);
        	extras.putInt(DetailView.POSITION_REF, position);
        	intent.putExtras(extras);
        	startActivity(intent);	
        	finish();
        	if (isToLeft) {
        		// Called right after startActivity and finish, this sets the animation pair for
        		// the switch between the two detail screens.
        		overridePendingTransition(R.anim.anim_in_leftswipe, R.anim.anim_out_leftswipe);
        	} else {
        		overridePendingTransition(R.anim.anim_in_rightswipe, R.anim.anim_out_rightswipe);
        	}
        	
    	} 
    }
    
    /**
     * Looks up the id of the notification at position x in the notification list
     * 
     * @param position selected notification position in the listadapter 
     * @return id the id for the selected notification
     */
    private Long getItemIdForPosition(int position){
		Long id = -1L;
    	String[] from = {};
	    int[] to = {};

	    // Only rows of the current Try Me mode are queried, ordered by id descending, so the
	    // position maps into the same ordering as the list.
	    String where = "try_me=?";
	    String[] params = {"0"};
	    if (TryMe.isTryMeActive(this)) {
	    	params[0] = "1";
	    }

	    Cursor mCursor = DbHelper.query(getApplicationContext(), Notification.TABLE, Notification.COLUMNS, where, params, "_id desc");
	    try {
	    	startManagingCursor(mCursor);
		    // The adapter is built with empty column mappings only so that it can translate a
		    // position into a row id.
		    NotifyCursorAdapter mAdapter = new NotifyCursorAdapter(this, R.layout.notify_item, mCursor, from, to);
		    // Callers treat any returned id of zero or less as having no neighbour.
		    id = mAdapter.getItemId(position);
	    } finally {
		    // The cursor is let go and closed here once the id has been read, so a restart does not
		    // requery it.
		    stopManagingCursor(mCursor);
		    mCursor.close();
	    }
	    return id;		
    }
}
