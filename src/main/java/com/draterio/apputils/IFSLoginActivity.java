package com.draterio.apputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.AccountHelper.AccountFilter;
import com.draterio.apputils.AccountHelper.AccountSelectionMode;

import java.util.List;

/**
 * Abstract login screen: subclasses supply getMainActivityIntent() and may override the
 * initialize, access and filter hooks. Every click disables the three controls, and each path that
 * stops without leaving the screen turns them back on.
 */
public abstract class IFSLoginActivity extends Activity implements View.OnClickListener {

	private static final String TAG = IFSLoginActivity.class.getSimpleName();

	private ImageButton btnLogon;
	private TextView tapText;
	private Button btnTryMe;
	private static final int DOWNLOAD_ACCT_MANAGER = 3;
	private static final int CREATE_ACCOUNT = 4;
	protected static final String SELECT_ACCOUNT_FROM_OPTIONS = "select.account.from.options";
	private static final String PLAY_NAME_OLD = "com.google.market";
	private static final String PLAY_NAME_NEW = "com.android.vending";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_in_layout);

		btnLogon = (ImageButton) findViewById(R.id.log_in_image_button);
		tapText = (TextView) findViewById(R.id.log_in_tap_text);
		btnTryMe = (Button) findViewById(R.id.log_in_try_it_button);
		btnLogon.setOnClickListener(this);
		btnTryMe.setOnClickListener(this);
		tapText.setOnClickListener(this);

		IFSApplication app = (IFSApplication) getApplication();
		
		// The try-me flag is passed as the mode. An initialized app in try mode stays on this
		// screen with the keep-trying label. Otherwise the account is checked silently, and a
		// failed check sets first run so the next click goes through initialize().
		if (isInitialized(app.isTrying()))
		{
			// application has already been initialized, perform common login
			// operations
			if (app.isTrying())
			{
				btnTryMe.setText(R.string.login_activity_keep_trying);
			}
			else
			{
				// verify that there is an account set
				if (verifyAccount(true))
				{
					// application has been initialized and has a valid account, perform login
					login(app);
				}
				else
				{
					// application needs to display the view that will prompt user either to go to
					// play or to go to account manager, do not perform login
					app.setFirstRun(true);
				}
			}
		}
		else
		{
			// application has not yet been initialized, subclass implementation
			// to perform post initialization
			// operations.
			app.setCloseASAP(false);
		}
	}
	
	/**
	 * Try mode skips checkClearAccess(). When access is refused the controls are re-enabled,
	 * because onClick() disabled them and no activity is started.
	 */
	public void login(IFSApplication app)
	{
		// perform any additional login steps if app is not in trying mode
		if (!app.isTrying())
		{
			if (checkClearAccess(app)){
				startScheduledTasks();
				startActivity(getMainActivityIntent());
				finish();
			} else {
				enableButtons();
			}
		}
		else
		{							
			startScheduledTasks();
			startActivity(getMainActivityIntent());
			finish();
		}
	}
	
	protected boolean checkClearAccess(){
		return true;
	}
	/**
	 * Both overloads allow access by default. A subclass may override either one, since this one
	 * only delegates to the no-argument form.
	 */
	protected boolean checkClearAccess(IFSApplication app) {
		return checkClearAccess();
	}

	/**
	 * Callback that gets called when user has chosen one of the login buttons and has been verified in order to continue with initialization
	 * and then login to application. The method will call initialize() if application has not been initialized and finally call login() if
	 * application has been initialized.
	 * 
	 * @param tryMeMode
	 *            true if Try Me mode has been chosen, false otherwise
	 */
	protected void onApplicationLogin(boolean tryMeMode) {
		IFSApplication app = (IFSApplication) getApplication();

		// The intro activity is only used for try mode when the app declares it. For account mode
		// the check is not silent, so a failure shows one of the dialogs. If initialize() returns
		// true, a subclass activity is running and the controls stay disabled until its result
		// arrives.
		if (isInitialized(tryMeMode)) {
			login(app);
		} else {
			// verify that there is an account set, this is not done for try me
			if (tryMeMode && app.isTryMeIntroActivityDeclared())
			{
				// app is going into try mode and the app developer has defined a try me intro activity
				Intent tryMeIntro = new Intent(this, TryMeIntroActivity.class);
				startActivityForResult(tryMeIntro, TryMeIntroActivity.REQUEST_CODE);
			}
			else if (!tryMeMode && !verifyAccount(false))
			{
				// user is not in try me mode and the account verification failed
				enableButtons();
			}
			else if (!initialize(tryMeMode))
			{
				// application is not initialized and there is no need to show start trying intro, perform app specific 
				// initialization and if there are no app specific initialization steps needed then login
				login(app);
			}
			// do not enable the buttons if initialize returned true, enable will occur onActivityResult
		}
	}

	/**
	 * The base implementation will return true if the app has been initialized for usage. Sub classes can implement
	 * application specific checks such making sure the application and/or server meets certain requirements.
	 * 
	 * @param tryMeMode
	 *            true if app is trying to go into try me mode, false if first run
	 */
	protected boolean isInitialized(boolean tryMeMode)
	{
		// The base check ignores tryMeMode and depends only on the application's first-run flag.
		return !((IFSApplication) getApplication()).isFirstRun();
	}

	/**
	 * Base implementation will mark it as not first run and return false. Sub classes can then prompt user for tryMe mode and display an activity
	 * to get credentials for non try me mode. Sub classes needs to store results in app.
	 * 
	 * If a sub classes starts an activity through startActivityForResult with Activity.RESULT_OK as result code you can then call login(app)
	 * from onActivityResult
	 * 
	 * @param tryMeMode
	 *            true if application is going into TryMeMode, false otherwise
	 * @return true if an activity is being performed and subclasses need to call login from onActivityResult instead, false if login
	 *         can continue right away
	 */
	protected boolean initialize(boolean tryMeMode)
	{
		((IFSApplication) getApplication()).setFirstRun(false);
		// False lets the caller go on to login() at once.
		return false;
	}
	
	/**
	 * Implement in app specific subclass to start scheduled tasks after login has occurred successfully.
	 */
	protected void startScheduledTasks()
	{
	}

	/**
	 * This method returns the intent of the activity that has to be started at the end of log in process.
	 * 
	 * @return Returns the main activity intent.
	 */
	protected abstract Intent getMainActivityIntent();

	/**
	 * This method handles the verification of the user's account, ensuring that the account manager install is of the correct version, and that
	 * there is currently an account selected/set.
	 *  
	 * @param isSilent If silent, there will be no message displayed to the user.
	 * @return True, if the account is verified, or false.
	 */
	protected boolean verifyAccount(boolean isSilent)
	{
		// Both failures return false. A manager below version 8 is reported before a missing
		// account, and with isSilent no dialog is shown.
		boolean verified = false;
		// the account manager must be at least version 8
		if (AccountHelper.getInstalledManagerVersion(this) < 8)
		{
			if (!isSilent)
			{
				showDialog(DOWNLOAD_ACCT_MANAGER);				
			}
		}
		else if (AccountHelper.getCurrentAccount(this) == null)
		{
			if (!isSilent)
			{
				showDialog(CREATE_ACCOUNT);				
			}
		}
		else
		{
			verified = true;
		}
		return verified;
	}

	/**
	 * Calls the Account Manager to display the account selection UI.
	 * 
	 * Defaults to single select.
	 * 
	 * @param extra
	 *            May be null.
	 * 
	 */
	protected void selectAccount(Bundle extra)
	{
		selectAccount(AccountSelectionMode.SINGLE, extra);
	}

	/**
	 * Calls the Account Manager to display the account selection UI. All filters passed into this method are combined with the filters returned
	 * by getAccountFilters().
	 * 
	 * @param selectionMode
	 *            May not be null.
	 * @param extra
	 *            May be null.
	 * @param filter
	 *            May be null.
	 * 
	 */
	protected final void selectAccount(AccountSelectionMode selectionMode, Bundle extra, AccountFilter... filter)
	{
		// arrays must not be null when combining them
		AccountFilter[] f1 = filter == null ? new AccountFilter[] {} : filter;
		// Caller filters come first, then the subclass filters. For example, 2 passed filters plus
		// 1 from getAccountFilters() give an array of length 3, with the subclass filter at index
		// 2. A null from either source counts as an empty array.
		AccountFilter[] accountFilters = getAccountFilters();
		AccountFilter[] f2 = accountFilters == null ? new AccountFilter[] {} : accountFilters;
		
		AccountFilter[] combinedFilters = new AccountFilter[f1.length + f2.length];
		
		// combine the two filter arrays
		if (f1.length > 0)
		{
			System.arraycopy(f1, 0, combinedFilters, 0, f1.length);
		}
		
		if (f2.length > 0)
		{
			System.arraycopy(f2, 0, combinedFilters, f1.length, f2.length);
		}

		AccountHelper.showAccountSelectionUI(this, AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID, extra, selectionMode, combinedFilters);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// verify that the result came from the account helper call
		if (requestCode == AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID) {
			// the return result is the one we want, if it was okay then continue
			// with initializing the application and login, otherwise
			// cancel the whole process.
			if (resultCode == Activity.RESULT_OK) {
				IFSApplication app = (IFSApplication) getApplication();
				// if the user selected an account then set it and leave try me mode
				if (AccountHelper.processAccountSelectionResult(this, data))
				{
					// Try mode is cleared before onAccountChanged() so that the application sees
					// account mode. In the notify app this decides whether polling is scheduled.
					app.setTryMe(false);
					app.onAccountChanged();
				}
				Bundle b = data.getBundleExtra(AccountHelper.EXTRA_HELPER);
				if (b != null && b.containsKey(SELECT_ACCOUNT_FROM_OPTIONS)
						&& b.getBoolean(SELECT_ACCOUNT_FROM_OPTIONS)) {
					// Called account selection from the options menu, stay on
					// this screen
					app.setFirstRun(true);
					btnTryMe.setText(R.string.login_try_me);
				}
				else if (!initialize(false))
				{
					// application is not initialized and there is no need to show start trying intro, perform app specific 
					// initialization and if there are no app specific initialization steps needed then login
					app.setFirstRun(false);
					login(app);
				}
			}
			else
			{
				enableButtons();
			}
		}

		// This is a separate check rather than an else, so each request code is handled on its
		// own.
		if (requestCode == TryMeIntroActivity.REQUEST_CODE) {
			// check whether the user decided to try the app or go back to login options
			if (resultCode == Activity.RESULT_OK) {
				// user decided to continue without account
				if (!initialize(true))
				{
					login((IFSApplication) getApplication());
				}
			}
			else
			{
				enableButtons();
			}
		}

	}
	
	/**
	 * This is the event handler method which handles onclick events raised by
	 * login screen.
	 * 
	 * @param v
	 *            - handle of current view
	 */
	@Override
	public void onClick(View v) {
		// Disabling first keeps a second tap from starting a second login flow while the first is
		// still running.
		disableButtons();
		IFSApplication app = (IFSApplication) getApplication();
		if (v == btnLogon || v == tapText) {
			// Try mode is set before onApplicationLogin() because the application's first-run flag
			// is read per mode.
			app.setTryMe(false);
			onApplicationLogin(false);
		} else if (v == btnTryMe) {
			app.setTryMe(true);
			onApplicationLogin(true);
		}
	}

	/**
	 * Disables the buttons until the verification procedures are complete.
	 */
	protected void disableButtons() {
		btnLogon.setEnabled(false);
		btnTryMe.setEnabled(false);
		tapText.setEnabled(false);
	}

	/**
	 * Enables the buttons after the verify/retrieve/login procedures are complete.
	 */
	protected void enableButtons() {
		btnLogon.setEnabled(true);
		btnTryMe.setEnabled(true);
		tapText.setEnabled(true);
	}

	/**
	 * This method is called once, the first time the user presses the options key (button).
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.login_activity_options_menu, menu);
		// The About item only appears when the application declares an about activity.
		if (!((IFSApplication) getApplication()).isAboutActivityDeclared()) {
			// Application has not declared its about activity class,
			// hide this menu item
			MenuItem aboutMenu = menu.findItem(R.id.menu_about_item);
			aboutMenu.setVisible(false);
		}
		return true;
	}

	/**
	 * This method is called each time the user presses the options key (button).
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * This method is called each time the user selects an options menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		if (item.getItemId() == R.id.menu_about_item) {
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
		} else if (item.getItemId() == R.id.menu_select_account_item) {
			// Mark the selection as coming from the options menu so that
			// the result returns to this screen
			Bundle bundle = new Bundle();
			bundle.putBoolean(SELECT_ACCOUNT_FROM_OPTIONS, true);
			selectAccount(bundle);
		} else {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/**
	 * Creates the dialogs shown through showDialog().
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case DOWNLOAD_ACCT_MANAGER:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.login_activity_install_acct_manager)).setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Check for presence of package.
							boolean isPlayInstalled = false;
							// Checks both store package names before firing the market: link.
							// Without a store no activity could handle that link, so a toast is
							// shown instead.
							List<PackageInfo> packages = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
							for (PackageInfo packageInfo : packages) {
								// Check if market or play is installed.
								if (packageInfo.packageName.equals(PLAY_NAME_OLD) || packageInfo.packageName.equals(PLAY_NAME_NEW)) {
									isPlayInstalled = true;
									break;
								}
							}
							if (isPlayInstalled) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=com.draterio.accountmanager"));
								startActivity(intent);
							} else
							{
								// Display message.
								Toast.makeText(IFSLoginActivity.this, getString(R.string.login_activity_play_not_installed), Toast.LENGTH_LONG).show();
								
							}
							// Dialogs made by onCreateDialog() are cached per id. Dismissing them,
							// rather than removing them, lets later showDialog() calls reuse the
							// same instance.
							dismissDialog(DOWNLOAD_ACCT_MANAGER);
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dismissDialog(DOWNLOAD_ACCT_MANAGER);
				}
			});
			dialog = builder.create();
			break;
		case CREATE_ACCOUNT:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.login_activity_create_account).setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// A null extra means the result is not marked as coming from the
							// options menu, so onActivityResult() goes on to initialize and log
							// in.
							selectAccount(null);
							dismissDialog(CREATE_ACCOUNT);
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dismissDialog(CREATE_ACCOUNT);
				}
			});
			dialog = builder.create();
			break;
		}
		// Any other id yields null.
		return dialog;
	}
	
	/**
	 * Implement in app subclass to add account filters that should be applied when selecting an account in the account manager.
	 * 
	 * @return An array of AccountFilters to apply to the account list when selecting an account.
	 */
	protected AccountFilter[] getAccountFilters(){
		// Null means no extra filters; selectAccount() treats it as an empty array.
		return null;
	}

}
