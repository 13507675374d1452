/*
 * Checks the IFSNotifyMe list: how a row shows a saved purchase order, and how the context-menu
 * action sends it and changes the row. It also checks that returning to the list closes the
 * earlier cursor, and how the settings screen sets polling and its alarm and then logs off into
 * try-me mode. The @Before method saves one notification with try-me off, shows the list and
 * clears the started services, so each test sees exactly one row and only the services it starts
 * itself.
 */
package com.draterio.notifyme.client;

import static com.draterio.notifyme.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.draterio.apputils.PropertyUtils;
import com.draterio.notifyme.R;
import com.draterio.notifyme.TestSupport;
import com.draterio.notifyme.logic.Constants;
import com.draterio.notifyme.logic.TriggeredSendService;
import com.draterio.notifyme.logic.TryMe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class IFSNotifyMeTest {

	static final String PURCHASE_ORDER = "{type:'PurchaseOrder', typeDescription:'Purchase Order', ifsId:'PO1001', ifsDate:'2026-12-01T09:30:00',"
			+ " identifierHeader:'Site', identifier:'GBG-1', person1:'Ann Berg', person1Role:'Buyer', value:5500.0, valueUnit:'USD',"
			+ " purposeHeader:'Ordered for', purpose:'Line 2', state:'Planned', action1:'Authorize', action1StateName:'Authorized',"
			+ " hasFollowUp:true}";

	private long id;
	private IFSNotifyMe list;

	@Before
	public void showOneNotification() {
		TryMe.setTryMeActive(app(), false);
		id = TestSupport.save(PURCHASE_ORDER);
		list = Robolectric.buildActivity(IFSNotifyMe.class).setup().get();
		// Services started by the list's own start-up are dropped, so later getNextStartedService
		// calls see only what the test triggers.
		shadowOf(app()).clearStartedServices();
	}

	private View row() {
		// Builds row 0 afresh from the adapter on each call, so a second call shows the row as it
		// stands after the action.
		return list.getListAdapter().getView(0, null, list.getListView());
	}

	@Test
	public void rowShowsTypeAndIdPersonAmountAndStateIconBoldWhileUnread() {
		View row = row();
		TextView typeAndId = (TextView) row.findViewById(R.id.notifyItemTypeAndID);
		assertEquals("Purchase Order PO1001", typeAndId.getText().toString());
		assertEquals("Ann Berg, Site GBG-1", ((TextView) row.findViewById(R.id.notifyItemPerson)).getText().toString());
		assertEquals("Ordered for: Line 2", ((TextView) row.findViewById(R.id.notifyItemPurpose)).getText().toString());
		assertEquals("5500.00 USD", ((TextView) row.findViewById(R.id.notifyItemCostAndCurrency)).getText().toString());
		assertEquals(R.drawable.notification_default,
				shadowOf(((ImageView) row.findViewById(R.id.notifyItemIcon)).getDrawable()).getCreatedFromResId());
		// Bold marks a row that has not been read yet.
		assertEquals(Typeface.BOLD, typeAndId.getTypeface().getStyle());

		// acted on, the row is read and shows the pending icon
		ContextMenuBuilder menu = contextMenu();
		assertEquals("Authorize", menu.findItem(R.id.menu_item_action1).getTitle().toString());
		assertFalse(menu.findItem(R.id.menu_item_action2).isVisible());
		// The context action works like the detail view's button: the row is queued for transfer
		// with action 1 marked sent, and the send service is started.
		assertTrue(list.onContextItemSelected(menu.findItem(R.id.menu_item_action1)));
		// The main looper is idled so that work posted by the action has finished before the row
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", TestSupport.column(id, "transfer_status"));
		assertEquals("1", TestSupport.column(id, "action_1_sent"));
		assertEquals(TriggeredSendService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertFalse(contextMenu().findItem(R.id.menu_item_action1).isEnabled());
		row = row();
		Typeface read = ((TextView) row.findViewById(R.id.notifyItemTypeAndID)).getTypeface();
		// A read row loses the bold style, and a null typeface counts as normal here.
		assertTrue(read == null || read.getStyle() == Typeface.NORMAL);
		assertEquals(R.drawable.notification_pending,
				shadowOf(((ImageView) row.findViewById(R.id.notifyItemIcon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aReturnToTheListClosesThePreviousQuery() {
		ActivityController<IFSNotifyMe> shown = Robolectric.buildActivity(IFSNotifyMe.class).setup();
		Cursor first = ((CursorAdapter) shown.get().getListAdapter()).getCursor();
		// Taking the activity through pause, stop, restart, start and resume must close the first
		// cursor while a new query still shows the one row.
		shown.pause().stop().restart().start().resume();
		assertTrue(first.isClosed());
		assertEquals(1, shown.get().getListAdapter().getCount());
	}

	private ContextMenuBuilder contextMenu() {
		// Builds the menu a long press on row 0 would show, with menu info that carries the row
		// view, position 0 and the saved row id.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(row(), 0, id);
		menu.setCurrentMenuInfo(info);
		list.onCreateContextMenu(menu, list.getListView(), info);
		return menu;
	}

	@Test
	public void settingsSetPollingAndItsAlarmAndTheTryMeBoxLogsOff() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowActivity shadowList = shadowOf(list);
		// Settings is opened for a result. Its intent is used to build the preferences screen here
		// and later to hand the result back to the list.
		assertTrue(shadowList.clickMenuItem(R.id.menu_item_settings));
		ShadowActivity.IntentForResult settings = shadowList.getNextStartedActivityForResult();
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, settings.intent).setup().get();
		ListPreference polling = (ListPreference) preferences.findPreference(Constants.PREFERENCES_POLLING_TIMER);

		// A timer of "60" gives a repeating alarm of 60 * 60 * 1000 = 3,600,000 ms, so the value
		// is read as minutes.
		polling.setValue("60");
		// The running flag and the alarm are checked only after the services started by the change
		// have run.
		TestSupport.runStartedServices();
		assertTrue(PropertyUtils.get(app(), Constants.PREFERENCES_POLLING_RUNNING, false));
		assertEquals(60 * 60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());

		// The off value stops polling: the flag turns false and no alarm stays scheduled.
		polling.setValue(Constants.PREFERENCES_POLLING_TIMER_OFF);
		TestSupport.runStartedServices();
		assertFalse(PropertyUtils.get(app(), Constants.PREFERENCES_POLLING_RUNNING, true));
		assertNull(alarms.peekNextScheduledAlarm());

		CheckBoxPreference tryMe = (CheckBoxPreference) preferences.findPreference(Constants.PREFERENCES_TRY_ME_MODE);
		// Clicking the try-me box turns try-me on and finishes the settings with RESULT_OK. The
		// list, given that result, starts LoginActivity and finishes.
		tryMe.getOnPreferenceClickListener().onPreferenceClick(tryMe);
		assertTrue(TryMe.isTryMeActive(app()));
		assertTrue(preferences.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(preferences).getResultCode());
		shadowList.receiveResult(settings.intent, Activity.RESULT_OK, null);
		Intent next = shadowList.getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(list.isFinishing());
	}

}
