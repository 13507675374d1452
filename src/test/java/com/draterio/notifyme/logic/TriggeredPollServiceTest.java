package com.draterio.notifyme.logic;

import static com.draterio.notifyme.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.draterio.apputils.AppNotFoundException;
import com.draterio.apputils.AwakeIntentService;
import com.draterio.notifyme.IFSNotifyMeApplication;
import com.draterio.notifyme.R;
import com.draterio.notifyme.TestSupport;
import com.draterio.notifyme.client.CloudErrorActivity;
import com.draterio.notifyme.client.IFSNotifyMe;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import cloudstub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class TriggeredPollServiceTest {

	private static final int CLOUD_ERROR_NOTICE = 36975841;

	/**
	 * Writes count Expense notifications with ifsIds EX0 to EX(count-1) as a JSON array; a comma
	 * goes before every item but the first, so a count of 0 yields "[]".
	 */
	private static File data(int count) throws IOException {
		File file = File.createTempFile("notifications", ".json");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		out.write("[");
		for (int i = 0; i < count; i++) {
			out.write((i == 0 ? "" : ",") + "{type:'Expense', ifsId:'EX" + i + "', ifsDate:'2026-12-01T09:30:00', person1:'Joe Grant',"
					+ " state:'Approved', action1:'Authorize', action1StateName:'Authorized'}");
		}
		out.write("]");
		out.close();
		return file;
	}

	/**
	 * Shadow of the system NotificationManager, read by notice id to check what was posted.
	 */
	private static ShadowNotificationManager notices() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static void poll() throws Exception {
		AwakeIntentService.startWork(app(), TriggeredPollService.class);
		TestSupport.runStartedServices();
	}

	/**
	 * Sixty rows take three requests: CloudServer.page gives 50 for page 0 and 10 for page 1, and
	 * page 2 gives nothing because its range runs from 100 to min(60, 150).
	 */
	@Test
	public void pollFetchesEveryPagePrunesWhatTheServerDropsAndTellsOfNewNotifications() throws Exception {
		CloudServer server = TestSupport.startServer("IFSNotifyMe", data(60));
		try {
			TestSupport.logOn(server.getUrl(), TestSupport.PASSWORD);
			// the list was shown and left
			Robolectric.buildActivity(IFSNotifyMe.class).setup().pause();
			TestSupport.runStartedServices();
			assertEquals(60, TestSupport.count(null));
			List<String> pages = new ArrayList<String>();
			for (String request : server.getRequests()) {
				if (request.startsWith("GET IFSNotifyMe.Notifications")) {
					pages.add(request);
				}
			}
			assertEquals("three pages of 50, the last one empty", 3, pages.size());
			assertTrue(pages.get(2).endsWith("page=2"));
			assertEquals("You have 60 new notifications", shadowOf(notices().getNotification(1)).getContentText().toString());

			// getNotifications returns the server's live list, so dropping EX0 here changes what
			// the next poll fetches.
			server.getNotifications().remove(0);
			poll();
			assertEquals(59, TestSupport.count(null));
			assertEquals(0, TestSupport.count("ifs_id = ?", "EX0"));
			// No notification is new on this poll, so the summary uses the waiting wording with
			// the 59 rows that remain.
			assertEquals("59 notifications are waiting for you", shadowOf(notices().getNotification(1)).getContentText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aFirstPageWithoutAnAnswerEndsThePollAndKeepsTheRows() throws Exception {
		HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		silent.createContext("/", exchange -> {
			// A length of -1 sends the 200 with no body, so the first page has no answer at all.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		silent.start();
		try {
			TestSupport.logOn("http://127.0.0.1:" + silent.getAddress().getPort(), TestSupport.PASSWORD);
			TestSupport.save("{type:'Expense', ifsId:'EX1', ifsDate:'2026-12-01T09:30:00', state:'Approved'}");
			TestSupport.runStartedServices();
			// The saved EX1 is still there after the empty answer, so nothing was pruned.
			assertEquals(1, TestSupport.count(null));
		} finally {
			silent.stop(0);
		}
	}

	/**
	 * Moves the stored update timestamp back by hours × 3,600,000 ms; for example, 4 hours is
	 * 14,400,000 ms. The long literal keeps the product from overflowing int.
	 */
	private static void passHours(int hours) {
		long made = PreferenceManager.getDefaultSharedPreferences(app()).getLong(Constants.PREFERENCES_UPDATED_TIMESTAMP, 0);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong(Constants.PREFERENCES_UPDATED_TIMESTAMP, made - hours * 3600000L).commit();
	}

	@Test
	public void aTryModePollMakesASampleAtMostEveryFiveHours() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// the local hour is noon, within the hours that samples are made
		TimeZone.setDefault(new SimpleTimeZone((12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) * 3600000, "Noon"));
		try {
			TryMe.setTryMeActive(app(), true);
			poll();
			assertEquals(1, TestSupport.count("try_me = 1"));
			passHours(4);
			poll();
			// Only 4 hours have passed, which is under five, so no second sample is made.
			assertEquals(1, TestSupport.count("try_me = 1"));
			passHours(2);
			// samples of one type made within 64 ms share an id
			Thread.sleep(70);
			poll();
			// Now 6 hours have passed in total, so a second sample is made.
			assertEquals(2, TestSupport.count("try_me = 1"));
		} finally {
			// Restores the default zone so that later tests see the real one.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void cloudErrorsOpenTheErrorScreenByNoticeOrBroadcastAndAWrongPasswordIsOnlyLogged() throws Exception {
		// The server serves OtherApp, so the requests for IFSNotifyMe get 410; the broadcast below
		// reports this as AppNotFoundException.
		CloudServer server = TestSupport.startServer("OtherApp", new File("stubs/cloudstub/notifications.json"));
		try {
			TestSupport.logOn(server.getUrl(), TestSupport.PASSWORD);
			// With the app in the background, the error comes as a notice whose content intent
			// opens CloudErrorActivity.
			IFSNotifyMeApplication.activityPaused();
			TestSupport.runStartedServices();
			Intent open = shadowOf(notices().getNotification(CLOUD_ERROR_NOTICE).contentIntent).getSavedIntent();
			assertEquals(CloudErrorActivity.class.getName(), app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
			CloudErrorActivity error = Robolectric.buildActivity(CloudErrorActivity.class, open).setup().get();
			assertEquals("Notify Me is not found", ((TextView) error.findViewById(R.id.cloud_error_message_title)).getText().toString());
			// Opening the error screen removed the notice.
			assertNull(notices().getNotification(CLOUD_ERROR_NOTICE));
			error.findViewById(R.id.cloud_error_view_try_me_button).performClick();
			assertTrue(TryMe.isTryMeActive(app()));
			assertTrue(error.isFinishing());

			TryMe.setTryMeActive(app(), false);
			IFSNotifyMe list = Robolectric.buildActivity(IFSNotifyMe.class).setup().get();
			// Android hands a receiver that an activity registered that activity; Robolectric the sender's context
			final IFSNotifyMe registrant = list;
			for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
				final BroadcastReceiver registered = receiver.broadcastReceiver;
				// Only receivers declared inside CloudExceptionHandler are wrapped, so the
				// activity is passed to them as their context.
				if (registered.getClass().getEnclosingClass() == CloudExceptionHandler.class) {
					receiver.broadcastReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							registered.onReceive(registrant, intent);
						}
					};
				}
			}
			poll();
			// In the foreground the error arrives by broadcast, and the receiver starts an
			// activity from the list, which is recorded on the list's shadow.
			Intent broadcast = shadowOf(list).getNextStartedActivity();
			assertEquals("com.draterio.notifyme.HANDLE_CLOUD_APP_EXCEPTION", broadcast.getAction());
			assertEquals(AppNotFoundException.class.getName(), broadcast.getStringExtra("com.draterio.CLOUD_EXCEPTION_TYPE"));
		} finally {
			server.stop();
		}

		server = TestSupport.startServer();
		try {
			// With a wrong password, CloudServer answers 401; the assertions show that this posts
			// no notice and stores no row.
			TestSupport.logOn(server.getUrl(), "wrong");
			IFSNotifyMeApplication.activityPaused();
			TestSupport.runStartedServices();
			assertTrue(notices().getAllNotifications().isEmpty());
			assertEquals(0, TestSupport.count(null));
		} finally {
			server.stop();
		}
	}
}
