/*
 * Checks NotificationActionSender and NotificationDeleter on real rows. Queued actions are sent to
 * the server, whose reply either updates the state or is stored as a refusal. Sent notifications
 * older than the delete timer are removed together with their cached documents. actedOn back-dates
 * a row's action-1 time by whole days, so the age rules can be tested without waiting.
 */
package com.draterio.notifyme.logic;

import static com.draterio.notifyme.TestSupport.app;
import static com.draterio.notifyme.TestSupport.column;
import static com.draterio.notifyme.TestSupport.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.document.Document;
import com.draterio.notifyme.TestSupport;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cloudstub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionSenderTest {

	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static void actedOn(long id, long daysAgo) {
		TestSupport.update(id, Notification.ACTION_1_DATE, System.currentTimeMillis() - daysAgo * DAY);
	}

	@Test
	public void queuedActionsReachTheServerRefusedOnesKeepItsErrorAndOldSentOnesGoWithTheirDocuments() throws Exception {
		CloudServer server = TestSupport.startServer();
		try {
			TestSupport.logOn(server.getUrl(), TestSupport.PASSWORD);
			// Running the services after logging on performs the first poll, which saves the
			// server's notifications so they can be found by ifs id.
			TestSupport.runStartedServices();
			Notification.getWithId(app(), id("PO1001")).action1(app());
			Notification.getWithId(app(), id("2002")).action1(app());
			// the expense offers no action 2
			Notification.getWithId(app(), id("EX3003")).action2(app());
			// Nothing reaches the server until the send service runs.
			AwakeIntentService.startWork(app(), TriggeredSendService.class);
			TestSupport.runStartedServices();

			// The accepted action changes the state both in the local row and on the server, while
			// the refused one keeps the server's message in ERROR_FROM_IFS.
			assertEquals("8", column(id("PO1001"), Notification.ACTION_1_SENT));
			assertEquals("Authorized", column(id("PO1001"), Notification.STATE));
			JsonObject onServer = server.getNotifications().get(0);
			assertEquals("Authorized", onServer.get("state").getAsString());
			assertEquals("2", column(id("EX3003"), Notification.ACTION_2_SENT));
			assertEquals("Action 2 is not offered on notification EX3003", column(id("EX3003"), Notification.ERROR_FROM_IFS));

			File cached = new Document("invoice-2002.pdf", null, app()).getFile();
			assertTrue(cached.createNewFile());
			// Back-dated by two days, row 2002 is deleted by sendActions together with its cached
			// document, while PO1001, acted on today, stays.
			actedOn(id("2002"), 2);
			NotificationActionSender.sendActions(app());
			assertEquals(0, id("2002"));
			assertFalse(cached.exists());
			assertTrue("sent today, it stays", id("PO1001") > 0);
		} finally {
			server.stop();
		}
	}

	@Test
	public void theDeleteTimerOfAWeekKeepsWhatWasSentDaysAgo() throws Exception {
		// The unreachable URL only gives the app a current account, and nothing is sent in this
		// test.
		TestSupport.logOn("http://127.0.0.1:1", TestSupport.PASSWORD);
		TryMe.setTryMeActive(app(), false);
		String json = "{type:'Expense', ifsId:'%s', ifsDate:'2026-12-01T09:30:00', state:'Approved', action1:'Authorize', action1StateName:'Authorized'}";
		long recent = TestSupport.save(String.format(json, "EX1"));
		long old = TestSupport.save(String.format(json, "EX2"));
		for (long id : new long[] { recent, old }) {
			Notification.getWithId(app(), id).action1(app());
			// Both rows are marked as transferred with success, so the deleter counts them as
			// sent.
			TestSupport.update(id, Notification.TRANSFER_STATUS, Notification.STATE_XFER_TRANSFERED_WITH_SUCCESS);
		}
		actedOn(recent, 2);
		actedOn(old, 8);
		// With the delete timer set to "2", the row acted on 8 days ago is deleted and the one
		// from 2 days ago is kept.
		PropertyUtils.set(app(), Constants.PREFERENCES_DELETE_TIMER, "2");
		NotificationDeleter.deleteNotifications(app());
		assertEquals(recent, id("EX1"));
		assertEquals(0, id("EX2"));
	}
}
