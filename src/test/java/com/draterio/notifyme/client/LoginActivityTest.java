/*
 * Checks LoginActivity: its first screen and About entry, the Try Me path into the list of sample
 * notifications, and logging on through an account manager up to a polled list. The log-on test
 * runs first with no account manager installed. It then installs one through AccountManagerStandIn
 * and selects an account on a running CloudServer. Before the list opens, it checks that the
 * database is valid for that account, the document cache is emptied and the poll service is
 * queued.
 */
package com.draterio.notifyme.client;

import static com.draterio.notifyme.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draterio.apputils.AboutActivity;
import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.document.Document;
import com.draterio.notifyme.R;
import com.draterio.notifyme.TestSupport;
import com.draterio.notifyme.logic.TriggeredPollService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cloudstub.AccountManagerStandIn;
import cloudstub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private static LoginActivity start() {
		// setup() runs create, start and resume, so the views and the options menu exist when this
		// returns.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@Test
	public void startShowsTheLogInScreenAndItsMenu() {
		LoginActivity login = start();
		assertTrue(login.findViewById(R.id.log_in_image_button).isShown());
		assertEquals("Tap to log on", ((TextView) login.findViewById(R.id.log_in_tap_text)).getText().toString());
		assertEquals("Try Me", ((Button) login.findViewById(R.id.log_in_try_it_button)).getText().toString());
		assertTrue(shadowOf(login).getOptionsMenu().findItem(R.id.menu_select_account_item).isVisible());

		// About, from the menu, shows the app's name and version
		assertTrue(shadowOf(login).clickMenuItem(R.id.menu_about_item));
		Intent about = shadowOf(login).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		ViewGroup content = (ViewGroup) Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(android.R.id.content);
		TextView shown = (TextView) content.getChildAt(0);
		assertEquals("Notify Me\nVersion 1.0", shown.getText().toString());
	}

	@Test
	public void tryMeListsFourSampleNotificationsAndALaterStartKeepsTrying() {
		LoginActivity login = start();
		// Try Me starts the list and finishes the log-in screen.
		login.findViewById(R.id.log_in_try_it_button).performClick();

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(IFSNotifyMe.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		IFSNotifyMe list = Robolectric.buildActivity(IFSNotifyMe.class, next).setup().get();
		// In try-me mode the list holds four sample notifications and its title is marked "(Try
		// Me)".
		assertEquals(4, list.getListAdapter().getCount());
		assertTrue(list.getTitle().toString().startsWith("Notify Me (Try Me)"));

		// A fresh log-in screen, built after try-me was chosen, offers to keep trying instead.
		assertEquals("Keep trying", ((Button) start().findViewById(R.id.log_in_try_it_button)).getText().toString());
	}

	@Test
	public void logOnInstallsTheManagerThenSelectsAnAccountAndOpensTheList() throws Exception {
		LoginActivity login = start();
		// With no account manager, tapping the log-on image asks to install one, and confirming
		// ends in the play_not_installed toast.
		login.findViewById(R.id.log_in_image_button).performClick();
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.login_activity_install_acct_manager), shadowOf(install).getMessage().toString());
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so the work posted by the confirming click has run before the
		// toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.login_activity_play_not_installed), ShadowToast.getTextOfLatestToast());

		CloudServer server = TestSupport.startServer();
		try {
			AccountManagerStandIn.install(8);
			// A file put into the document cache before the account change, to show that the
			// change deletes it.
			File cached = new Document("old.pdf", null, app()).getFile();
			assertTrue(cached.createNewFile());
			// With a manager installed, tapping the text now offers to create an account instead.
			login.findViewById(R.id.log_in_tap_text).performClick();
			AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(login.getString(R.string.login_activity_create_account), shadowOf(create).getMessage().toString());
			create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			// Selecting the account makes it current, makes the database valid for it, empties the
			// cache, queues the poll service and starts the list.
			AccountManagerStandIn.selectAccount(login, "demo@cloud", server.getUrl(), TestSupport.USER, TestSupport.PASSWORD);
			assertEquals("demo@cloud", AccountHelper.getCurrentAccount(app()).getName());
			assertTrue(DbHelper.isDbValidForAccount(app(), AccountHelper.getCurrentAccount(app())));
			assertFalse("the account change empties the document cache", cached.exists());
			// peek leaves the service in the queue, so runStartedServices below still runs it.
			assertEquals(TriggeredPollService.class.getName(), shadowOf(app()).peekNextStartedService().getComponent().getClassName());
			Intent next = shadowOf(login).getNextStartedActivity();
			assertEquals(IFSNotifyMe.class.getName(), next.getComponent().getClassName());

			// The poll fills the database before the list is built, so the list shows the three
			// notifications the server has.
			TestSupport.runStartedServices();
			IFSNotifyMe list = Robolectric.buildActivity(IFSNotifyMe.class, next).setup().get();
			assertNotNull(list.getTitle());
			assertEquals(3, list.getListAdapter().getCount());
		} finally {
			server.stop();
		}
	}
}
