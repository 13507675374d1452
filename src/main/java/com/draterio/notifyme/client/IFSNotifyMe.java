/*
 * Main list screen showing stored notifications from the local database, either the try-me rows or
 * the real rows depending on whether try-me mode is active, newest first. While resumed it
 * requeries its cursor on database-update broadcasts, listens for cloud errors, marks itself
 * visible in the shared preferences and clears the status bar notification; onPause undoes each of
 * these registrations. Tapping a row opens DetailView and remembers the scroll position for
 * onResume to restore. A row's context menu runs its actions or follow-up, which update the
 * notification, broadcast the database change and start the send service.
 */
package com.draterio.notifyme.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.Toast;

import com.draterio.apputils.AboutActivity;
import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.CloudResourceProxy;
import com.draterio.apputils.IFSListActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.notifyme.IFSNotifyMeApplication;
import com.draterio.notifyme.R;
import com.draterio.notifyme.logic.AlarmStarterService;
import com.draterio.notifyme.logic.CloudExceptionHandler;
import com.draterio.notifyme.logic.Constants;
import com.draterio.notifyme.logic.Notification;
import com.draterio.notifyme.logic.TriggeredPollService;
import com.draterio.notifyme.logic.TriggeredSendService;
import com.draterio.notifyme.logic.TryMe;

public class IFSNotifyMe extends IFSListActivity implements OnSharedPreferenceChangeListener{
	private static final String TAG = "IFSNotifyMe";
	private SharedPreferences mSharedPrefs;
	private Cursor mCursor;
	private NotifyCursorAdapter mAdapter;
	private ListView mNotificationList;
	/**
	 * The only dialog id onCreateDialog can build; any other id makes it throw.
	 */
	private static final int TRY_ME_MODE_DIALOG = 3;
	/**
	 * Set by the try-me dialog's buttons; the No button also clears the stored try-me preference,
	 * while Yes changes only this field.
	 */
	boolean try_me = false;
	/**
	 * First visible row at the moment a row was tapped; onResume scrolls back to it, and because
	 * it starts at 0 the first resume shows the top of the list.
	 */
	private int scrollToPositionWhenComingBackFromDetailView;
	/**
	 * Non-null only between onResume and onPause, so onPause unregisters it at most once and skips
	 * it when it was never registered.
	 */
	private DBUpdateIntentReceiver dbUpdateIntentReceiver = null;
	private BroadcastReceiver cloudErrorReceiver = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    // Builds a cursor and adapter right away; onResume queries again and replaces this cursor,
	    // closing the old one.
	    populateNotificationList();
	    // Long-pressing a row then calls onCreateContextMenu with that row's position in the menu
	    // info.
	    registerForContextMenu(getListView());
	    mNotificationList = (ListView)findViewById(android.R.id.list);
	    
		//First time launch
		setDefaultPreferences();
		
		// Defaults were written just above, so this same preferences file already holds the
		// polling and delete timers.
		mSharedPrefs = this.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// The flag reads true when never written, so the alarm starter runs on the first launch
		// outside try-me mode and the flag is then stored as false; while try-me mode is active
		// the flag is left alone, so the start waits for a later normal launch.
		boolean firstStart = mSharedPrefs.getBoolean(Constants.PREFERENCES_FIRST_START, true);
		if (firstStart && !TryMe.isTryMeActive(this)) {
			AwakeIntentService.startWork(getBaseContext(), AlarmStarterService.class);
			Editor editor = mSharedPrefs.edit();
			editor.putBoolean(Constants.PREFERENCES_FIRST_START, false);
			editor.commit();
		}
		
    }
    
    /**
     * Writes a default only for keys not yet stored, so values the user chose in settings survive
     * every launch; both timers are stored as strings.
     */
    private void setDefaultPreferences(){
		SharedPreferences preferences = this.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		
		if(!preferences.contains(Constants.PREFERENCES_POLLING_TIMER)){
			editor.putString(Constants.PREFERENCES_POLLING_TIMER, Constants.PREFERENCES_POLLING_TIMER_DEFAULT);
		}
			
		if(!preferences.contains(Constants.PREFERENCES_DELETE_TIMER)){
			editor.putString(Constants.PREFERENCES_DELETE_TIMER, "1");
		}
		// One commit writes whichever defaults were added; when both keys already exist it writes
		// nothing new.
		editor.commit();
    }

    /**
     * Any changed key refreshes the title; the listener is registered only between onResume and
     * onPause, so no refresh happens while paused.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		updateHeader();
    }
    
	/**
	 * Shows the last update time in the window title, with the try-me title template while try-me
	 * mode is active; an empty time string leaves the current title unchanged.
	 */
	private void updateHeader() {
		Log.d(TAG, "UpdateHeader called");
		final String time = Constants.getUpdateTime(this);
		
		if(!time.equals("")){
			// setTitle changes the window, so the change is posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					
					//Show the updated time header, with the try-me title when try-me mode is active
					if(!TryMe.isTryMeActive(getApplicationContext())){
						setTitle(String.format(getString(R.string.notifyme_view_window_title), time));
					}else{
						setTitle(String.format(getString(R.string.notifyme_view_window_title_try_me), time));
					}
				}
			});
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Tells the application object the screen is no longer in front; paired with
		// activityResumed in onResume.
		IFSNotifyMeApplication.activityPaused();
		if(dbUpdateIntentReceiver != null) {
			unregisterReceiver(dbUpdateIntentReceiver);
			dbUpdateIntentReceiver = null;
		}
		// The field takes whatever the handler returns, matching the registration made in
		// onResume.
		cloudErrorReceiver = CloudExceptionHandler.unregisterBroadcastReceiver(this, cloudErrorReceiver);
		// Stores the visible flag as false; onResume sets it true again through setVisible.
		setNotVisible();
		
		// Unregisters from the default preferences, the same object onResume registered on; a
		// different file would leave the listener attached.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IFSNotifyMeApplication.activityResumed();
		// Broadcasts with this action, such as those fireDBUpdatedEvent sends, make the receiver
		// requery mCursor while the screen is resumed.
		IntentFilter dbUpdateFilter = new IntentFilter(Constants.NOTIFY_ME_DB_UPDATE_INTENT);
		
		dbUpdateIntentReceiver = new DBUpdateIntentReceiver();
		registerReceiver(dbUpdateIntentReceiver, dbUpdateFilter);
		cloudErrorReceiver = CloudExceptionHandler.registerBroadcastReceiver(this);
		setVisible();
		
		//Remove any notifications
		NotificationManager nMgr =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The user is now looking at the list, so the status bar notification is removed.
		nMgr.cancel(Constants.NOTIFICATION_ID);

		// Registered before updateHeader so later changes to preferences keep the title current.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		updateHeader();
		// Queries again so rows added while paused, or a change of try-me mode, appear; the
		// previous cursor is closed inside.
		populateNotificationList();
		
		//Scroll to top of list if it is the first time the activity is started
		//Otherwise, scroll to the position before going to the detail view
        if (mNotificationList != null) {
        	mNotificationList.clearFocus();
        	// Posting delays setSelection until the list has handled the new adapter set by
        	// populateNotificationList, so the saved position applies to the new rows.
        	mNotificationList.post(new Runnable() {
                public void run() {
                	mNotificationList.setSelection(scrollToPositionWhenComingBackFromDetailView);
                }
        	});
        }
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	//Get the first position at which the list view is scrolled and save it
    	//So that, when coming back from the detail view, the list view is still
    	//scrolled to the previous position
    	scrollToPositionWhenComingBackFromDetailView = l.getFirstVisiblePosition();
    	
    	//Call the DetailView with id of the item clicked
    	Intent intent = new Intent(this, DetailView.class);
    	Bundle extras = new Bundle();
    	// The id is the row's _id, supplied by the cursor adapter; DetailView gets the list
    	// position as well.
    	extras.putLong(DetailView.ROWID_REF, id);
    	extras.putInt(DetailView.POSITION_REF,position);
    	intent.putExtras(extras);
    	startActivity(intent);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Returning true makes the inflated menu show.
		inflater.inflate(R.menu.ifs_notify_me_menu, menu);
		return true;
	}

	/**
	 * Runs each time the menu is about to show, so the refresh item follows the current network
	 * state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!TryMe.isTryMeActive(this)) {
			// Outside try-me mode refresh is enabled only when CloudResourceProxy reports the
			// device online; in try-me mode refresh only creates a fake notification, so it stays
			// enabled.
			menu.findItem(R.id.menu_item_refresh).setEnabled(new CloudResourceProxy(this).isOnline());
		} else {
			menu.findItem(R.id.menu_item_refresh).setEnabled(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean result = true;
		
		//apply change based on what option was selected
		switch (item.getItemId()) {
		
			case R.id.menu_item_refresh:
				// Outside try-me mode a poll starts in the background service; in try-me mode a
				// fake notification is created instead and no poll is made.
				if (!TryMe.isTryMeActive(this)) {
					//Pollingservice is started manually
					AwakeIntentService.startWork(this, TriggeredPollService.class);
				}
				else
				{
					TryMe tryMe = new TryMe();
					tryMe.createFakeNotification(this);
				}
				break;
				
			case R.id.menu_item_settings:
				Intent myIntent = new Intent(this, PreferencesActivity.class);
				// Started for a result so onActivityResult can react when settings finish with
				// RESULT_OK.
				this.startActivityForResult(myIntent, 0);
				break;
				
			case R.id.menu_item_about:
				intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				break;
				
			default:
				// Items this screen does not handle go to the base class, and its answer is
				// returned.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	/**
	 * Populate the list of notifications for displaying in the main activity, i.e. IFSNotifyMe.
	 * 
	 * Called during activity creation and each time the activity is resumed.
	 */
	private void populateNotificationList() {
		
		Log.d(TAG, "Populating the Notification list");
		// Empty mappings: the adapter fills every row itself in getView, so no column is bound
		// automatically.
		String[] from = new String[0];
		int[] to = new int[0];
		// The try_me column separates demo rows from real ones; the parameter is "0" normally and
		// "1" in try-me mode.
		String whereQuery = "try_me=?";
		String paramQuery[] = {"0"};
		if (TryMe.isTryMeActive(this)){
			paramQuery[0] = "1";
		} 
		
		Log.d(TAG, "Querying for notifications");
		// The previous query's cursor is let go and closed before it is replaced.
		if (mCursor != null) {
			// Without this the activity would keep deactivating and requerying the closed cursor
			// as its lifecycle moves on.
			stopManagingCursor(mCursor);
			mCursor.close();
		}
		// Rows come back newest first because _id descends.
		mCursor = DbHelper.query(getApplicationContext(), Notification.TABLE, Notification.COLUMNS, whereQuery, paramQuery, "_id desc");
		
		
		Log.d(TAG, "Start managing cursor");
		// From here the activity deactivates and requeries this cursor along with its own
		// lifecycle.
		startManagingCursor(mCursor);
		
		Log.d(TAG, "Create cursor adapter");
		// A new adapter is built on every call, so mAdapter always wraps the current mCursor.
		mAdapter = new NotifyCursorAdapter(this, R.layout.notify_item, mCursor, from, to);
        setListAdapter(mAdapter);
	}

    void setVisible() {
    	// Marks the list as being in front; onResume calls this and onPause calls setNotVisible.
    	Editor editor = this.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(Constants.PREFERENCES_IS_VISIBLE, true);
		editor.commit();
    }

    void setNotVisible() {
    	Editor editor = this.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(Constants.PREFERENCES_IS_VISIBLE, false);
		editor.commit();
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.actions_context_menu, menu);	    
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

	    //Select the notification based on where the contextmenu was clicked
	    Cursor cursor = (Cursor)mNotificationList.getAdapter().getItem(info.position);
	    // The Notification is read from the adapter's cursor, which getItem has moved to the
	    // pressed position.
	    Notification currentNotification = new Notification(cursor);
	    
	    //Check if the notification has the action, 
	    //show the action in the contextmenu if it has otherwise,
	    //dont show the action
	    if (currentNotification.hasAction1()) {
	    	menu.findItem(R.id.menu_item_action1).setTitle(currentNotification.getAction1());
	    	menu.findItem(R.id.menu_item_action1).setEnabled(currentNotification.isAction1ButtonActivated());
	    } else {
	    	menu.findItem(R.id.menu_item_action1).setVisible(false);
	    }
	    
	    if (currentNotification.hasAction2()) {
	    	menu.findItem(R.id.menu_item_action2).setTitle(currentNotification.getAction2());
	    	menu.findItem(R.id.menu_item_action2).setEnabled(currentNotification.isAction2ButtonActivated());
	    }
	    else {
	    	menu.findItem(R.id.menu_item_action2).setVisible(false);
	    }

	    if (currentNotification.hasFollowUp()) {
	    	CharSequence followUp = getString(R.string.notifyme_view_ctx_menu_followup);
	    	menu.findItem(R.id.menu_item_followup).setTitle(followUp);
	    	menu.findItem(R.id.menu_item_followup).setEnabled(currentNotification.isFollowUpButtonActivated());
	    }
		else {
	    	menu.findItem(R.id.menu_item_followup).setVisible(false);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	    Cursor cursor = (Cursor)mNotificationList.getAdapter().getItem(info.position);
	    boolean result = true;
	    
	    //Change the state of the notification based on the context menu that was selected
	    Notification currentNotification = new Notification(cursor);
	    switch (item.getItemId()) {
	    	case R.id.menu_item_action1:
	    		action1(currentNotification);
	    		break;
	    	case R.id.menu_item_action2:
	    		action2(currentNotification);
	    		break;
	    	case R.id.menu_item_followup:
	    		followUp(currentNotification);
	    		break;
	    	default:
	    		result = super.onContextItemSelected(item);
	    		break;
	    }
	    
	    return result;
	}
    
	/**
	 * Used to change the state of the notification based on what action1-button that was selected
	 * @param notification
	 */
	private void action1(Notification notification) {
    	Log.d(TAG, "Action 1 triggered");
    	// The action label is lower-cased before it is put into the performed-action message.
    	String message = String.format(getString(R.string.notifyme_view_action_performed), notification.getAction1().toLowerCase());
    	makeToast(message);
    	// The notification's stored state changes first, so the broadcast below makes the list
    	// requery and show the change.
    	notification.action1(getApplicationContext());
    	
    	//Notify that the database is updated
    	fireDBUpdatedEvent();
    	
    	//Triggers a send-message
    	AwakeIntentService.startWork(getBaseContext(), TriggeredSendService.class);
    }

	/**
	 * Used to change the state of the notification based on what action2-button that was selected
	 * @param notification
	 */
    private void action2(Notification notification) {
    	Log.d(TAG, "Action 2 triggered");
    	String message = String.format(getString(R.string.notifyme_view_action_performed), notification.getAction2().toLowerCase());
    	makeToast(message);
    	notification.action2(getApplicationContext());

    	//Notify that the database is updated
    	fireDBUpdatedEvent();
    	
    	//Triggers a send-message
    	AwakeIntentService.startWork(getBaseContext(), TriggeredSendService.class);
    }
    
    /**
     * Same sequence as action1 and action2, toast, update, broadcast, start the send service, but
     * with a fixed message because follow-up has no label.
     */
    private void followUp(Notification notification) {
    	Log.d(TAG, "Follow Up triggered");
    	String message = getString(R.string.noitfyme_view_followup_performed);
    	makeToast(message);
    	notification.followUp(getApplicationContext());

    	//Notify that the database is updated
    	fireDBUpdatedEvent();
    	
    	//Triggers a send-message
    	AwakeIntentService.startWork(getBaseContext(), TriggeredSendService.class);
    }
    
    /**
     * Sends a broadcast with the DB update action; this activity's own DBUpdateIntentReceiver,
     * registered while resumed, requeries the list on it.
     */
    private void fireDBUpdatedEvent() {
    	Intent intent = new Intent();
		intent.setAction(Constants.NOTIFY_ME_DB_UPDATE_INTENT);
	    sendBroadcast(intent);
    }
    
    
    private void makeToast(CharSequence message) {
    	Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
    	toast.show();
    }

    /**
     * Every dialog gets the app label as title and the app icon; only the try-me dialog is built
     * beyond that.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        		.setTitle(getResources().getString(R.string.app_label))
        		.setIcon(R.drawable.notify_me_icon);
        
        switch (id) {
        case TRY_ME_MODE_DIALOG:
        	builder.setMessage(R.string.try_me_mode)
        	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Only the field changes here; the stored try-me preference keeps its value.
					try_me = true;
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					try_me = false;
					// The stored try-me flag is written as false along with the field.
					Editor editor = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
					editor.putBoolean(Constants.PREFERENCES_TRY_ME_MODE, false);
					editor.commit();
				}
			});
        	
        	// The dialog is created here, not returned from the builder, so its window can be
        	// adjusted before it shows.
        	AlertDialog alert = builder.create();
        	WindowManager.LayoutParams params = alert.getWindow().getAttributes();

        	// Set dim behind amount - value must be between 0.0f and 1.0f 
        	params.dimAmount = 0.9f; 
        	// setAttributes applies the changed dim amount to the window.
        	alert.getWindow().setAttributes(params); 

        	// Blur the background while the dialog is on screen
        	alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND); 
        
        	return alert;
        	
        	default:
                // Any id other than TRY_ME_MODE_DIALOG fails at once instead of returning no
                // dialog.
                throw new IllegalStateException("Dialog building not implemented for ID " + id);
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reacts to any request code; the only activity this class starts for a result is
		// settings. The list is finished after login starts, so back does not return to it.
		if (resultCode == Activity.RESULT_OK) {
			//log off - restart by asking for login
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Requeries the managed cursor in place so the adapter refreshes its rows; it receives only
	 * while registered between onResume and onPause.
	 */
	private class DBUpdateIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "DB update intent received");
			mCursor.requery();
		}
	}
	
}
