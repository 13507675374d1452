/*
 * Checks how saving a notification that is already stored changes that stored row when it comes
 * back from a sync. TestSupport.save writes the JSON and returns the row id, TestSupport.update
 * sets single columns, and Notification.getWithId reads the row back. A changed state is stored,
 * action 1 becomes active again and the row turns unread, while a second save with the same state
 * keeps the read flag.
 */
package com.draterio.notifyme.logic;

import static com.draterio.notifyme.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draterio.notifyme.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	/**
	 * Template whose %s takes the state; the ifsId stays PO1, so each save targets the same
	 * notification.
	 */
	private static final String ORDER = "{type:'PurchaseOrder', ifsId:'PO1', ifsDate:'2026-12-01T09:30:00', state:'%s',"
			+ " action1:'Authorize', action1StateName:'Authorized', action2:'Reject', action2StateName:'Rejected'}";

	@Test
	public void aSyncWithANewStateStoresItReopensAction1AndMarksItUnreadUntilReadAgain() {
		long id = TestSupport.save(String.format(ORDER, "Planned"));
		// Marks action 1 as sent and transferred, so the later sync has an action to reopen.
		TestSupport.update(id, Notification.ACTION_1_SENT, Notification.STATE_XFER_TRANSFERED_WITH_SUCCESS);
		TestSupport.update(id, Notification.READ, 1);

		TestSupport.save(String.format(ORDER, "Released"));
		Notification synced = Notification.getWithId(app(), id);
		assertEquals("Released", synced.getState());
		assertTrue(synced.isAction1ButtonActivated());
		assertFalse(synced.isRead());

		TestSupport.update(id, Notification.READ, 1);
		// Saves the same state again; the assertion below shows that an unchanged state leaves the
		// row read.
		TestSupport.save(String.format(ORDER, "Released"));
		assertTrue(Notification.getWithId(app(), id).isRead());
	}
}
