/*
 * Checks DetailView on notifications saved through TestSupport. It covers which fields are shown
 * or hidden, the see-more screen, swiping to the neighbouring notification, the action button
 * queuing a send, and the document icon opening a bundled or downloaded PDF. Each test opens the
 * activity with a row id and a list position, and open() builds it fully through setup(). The
 * document tests run AsyncTask work on the calling thread and then idle the main looper, so the
 * activity the click starts can be read at once.
 */
package com.draterio.notifyme.client;

import static com.draterio.notifyme.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.draterio.notifyme.R;
import com.draterio.notifyme.TestSupport;
import com.draterio.notifyme.logic.Notification;
import com.draterio.notifyme.logic.TriggeredSendService;
import com.draterio.notifyme.logic.TryMe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import cloudstub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class DetailViewTest {

	/**
	 * The order fills most fields: one person with phone and mail, an amount, nine information
	 * lines for the see-more screen, a follow-up, and an error that the view shows in a dialog.
	 */
	private static final String ORDER = "{type:'PurchaseOrder', typeDescription:'Purchase Order', ifsId:'PO1001', ifsDate:'2026-12-01T09:30:00',"
			+ " person1:'Ann Berg', person1Role:'Buyer', person1Phone:'+00 11', person1Email:'ann@sample.example', value:5500.0, valueUnit:'USD',"
			+ " purposeHeader:'Ordered for', purpose:'Line 2', informationHeader:'Lines', information:'1\\n2\\n3\\n4\\n5\\n6\\n7\\n8\\n9',"
			+ " state:'Planned', action1:'Authorize', action1StateName:'Authorized', hasFollowUp:true, orgCode:'ADM', errorFromIFS:'Budget exceeded'}";
	/**
	 * The expense has no amount, no follow-up and a single action; it serves the action-button
	 * test and, with its earlier date, is the neighbour after the order.
	 */
	private static final String EXPENSE = "{type:'Expense', typeDescription:'Expense', ifsId:'EX3003', ifsDate:'2026-12-10T14:00:00',"
			+ " person1:'Joe Grant', person1Role:'Employee', state:'Approved', action1:'Authorize', action1StateName:'Authorized', hasFollowUp:false}";
	/**
	 * The format arguments are the ifs id, the tryMe flag and the document names, and %1$s reuses
	 * the id in the presentation id, so an id of "2003" gives "SI 2003".
	 */
	private static final String INVOICE = "{type:'SupplierInvoice', typeDescription:'Supplier Invoice', ifsId:'%s', presentationId:'SI %1$s',"
			+ " ifsDate:'2026-12-20T00:00:00', person1:'Magnatech', person1Role:'Supplier', state:'AwaitAuth', tryMe:%s, documentNames:'%s'}";

	private static DetailView open(long id, int position) {
		Intent intent = new Intent(app(), DetailView.class).putExtra(DetailView.ROWID_REF, id).putExtra(DetailView.POSITION_REF, position);
		return Robolectric.buildActivity(DetailView.class, intent).setup().get();
	}

	/**
	 * Builds a one-stroke horizontal gesture of 20 points spaced 14 pixels apart at a fixed
	 * height. A positive step runs from x 120 up to 120 + 19 * 14 = 386, and any other step runs
	 * the same points back.
	 */
	private static Gesture swipe(int step) {
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i < 20; i++) {
			points.add(new GesturePoint(120 + (step > 0 ? i : 19 - i) * 14, 310, 2000 + i * 10));
		}
		Gesture swipe = new Gesture();
		swipe.addStroke(new GestureStroke(points));
		return swipe;
	}

	private static String text(DetailView detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	private static boolean shown(DetailView detail, int id) {
		return detail.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void showsTheFieldsHidesEmptyOnesOpensSeeMoreAndSwipesToTheNeighbour() {
		TryMe.setTryMeActive(app(), false);
		long older = TestSupport.save(EXPENSE);
		long newer = TestSupport.save(ORDER);
		// The newer order is opened at position 0, so nothing comes before it and the expense
		// follows it.
		DetailView detail = open(newer, 0);

		assertEquals("Purchase Order PO1001", text(detail, R.id.header_text));
		assertEquals("Buyer", text(detail, R.id.associatedPerson1Role));
		assertEquals("Ann Berg", text(detail, R.id.associatedPerson1));
		assertTrue(shown(detail, R.id.associatedPerson1Call) && shown(detail, R.id.associatedPerson1Mail));
		// Only person 1 is given, so the second person's fields stay hidden instead of being shown
		// blank.
		assertFalse(shown(detail, R.id.associatedPerson2) || shown(detail, R.id.associatedPerson2Mail));
		assertEquals("Line 2", text(detail, R.id.purposeDescription));
		// The value 5500.0 is shown with two decimals followed by its unit.
		assertEquals("5500.00 USD", text(detail, R.id.associatedValue));
		assertEquals("Planned", text(detail, R.id.associatedStatus));
		assertEquals("ADM", text(detail, R.id.orgCode));
		assertFalse(shown(detail, R.id.document) || shown(detail, R.id.documentCount));
		assertFalse(shown(detail, R.id.buttonAction2));
		// The errorFromIFS text is shown in an alert as soon as the view opens.
		assertEquals("The server answered: Budget exceeded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Opening the detail marks the row as read.
		assertEquals("1", TestSupport.column(newer, "read"));

		detail.findViewById(R.id.seeMoreAction).performClick();
		Intent more = shadowOf(detail).getNextStartedActivity();
		InfoView info = Robolectric.buildActivity(InfoView.class, more).setup().get();
		assertEquals("Purchase Order PO1001", ((TextView) info.findViewById(R.id.header_text)).getText().toString());
		assertEquals("1\n2\n3\n4\n5\n6\n7\n8\n9", ((TextView) info.findViewById(R.id.information)).getText().toString());

		// past the start of the list the view stays, and keeps managing no cursor that it closed
		detail.onGesturePerformed(null, swipe(-1));
		assertEquals(detail.getString(R.string.swipe_nomore_detail), ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		assertTrue(shadowOf(detail).getManagedCursors().isEmpty());

		// Swiping the other way starts DetailView on the next row at position 1 and finishes this
		// one.
		detail.onGesturePerformed(null, swipe(1));
		Intent neighbour = shadowOf(detail).getNextStartedActivity();
		assertEquals(older, neighbour.getLongExtra(DetailView.ROWID_REF, 0));
		assertEquals(1, neighbour.getIntExtra(DetailView.POSITION_REF, -1));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void actionButtonQueuesTheNotificationAndStartsTheSendService() {
		TryMe.setTryMeActive(app(), false);
		long id = TestSupport.save(EXPENSE);
		DetailView detail = open(id, 0);
		// The expense has hasFollowUp false, so follow-up is disabled while action 1 is offered.
		assertFalse(detail.findViewById(R.id.buttonFollowUp).isEnabled());
		assertTrue(detail.findViewById(R.id.buttonAction1).isEnabled());

		detail.findViewById(R.id.buttonAction1).performClick();
		// The click queues the row for transfer and marks action 1 as sent, then starts the send
		// service and closes the view.
		assertEquals("1", TestSupport.column(id, "transfer_status"));
		assertEquals("1", TestSupport.column(id, "action_1_sent"));
		assertEquals(TriggeredSendService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertTrue(detail.isFinishing());
		// Reopened, the same row no longer offers action 1.
		assertFalse(open(id, 0).findViewById(R.id.buttonAction1).isEnabled());
	}

	private static Intent clickDocument(DetailView detail) {
		// The executor override lasts for the rest of the test, so every later click on the
		// document runs its task synchronously too.
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		detail.findViewById(R.id.document).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(detail).getNextStartedActivity();
	}

	@Test
	public void documentIconOpensTheBundledInvoiceInTryModeAndTheDownloadedOneLoggedOn() throws Exception {
		// In try-me mode a notification flagged tryMe opens the invoice bundled as a raw resource,
		// and its bytes are compared with the file that the view intent points at.
		TryMe.setTryMeActive(app(), true);
		DetailView detail = open(TestSupport.save(String.format(INVOICE, "1", true, "invoice.pdf")), 0);
		assertEquals("1", text(detail, R.id.documentCount));
		Intent view = clickDocument(detail);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		InputStream invoice = app().getResources().openRawResource(R.raw.invoice);
		byte[] bundled = new byte[invoice.available()];
		invoice.read(bundled);
		assertArrayEquals(bundled, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

		CloudServer server = TestSupport.startServer();
		try {
			// Once logged on, a notification without the try-me flag gets the named document from
			// the server's documents folder.
			TestSupport.logOn(server.getUrl(), TestSupport.PASSWORD);
			view = clickDocument(open(TestSupport.save(String.format(INVOICE, "2002", false, "invoice-2002.pdf")), 0));
			assertEquals("application/pdf", view.getType());
			assertArrayEquals(Files.readAllBytes(new File("stubs/cloudstub/documents/invoice-2002.pdf").toPath()),
					Files.readAllBytes(new File(view.getData().getPath()).toPath()));

			// A document name the server does not have starts no activity. The error lands in the
			// notification that the view holds, which is read here by reflection on its
			// notification field.
			detail = open(TestSupport.save(String.format(INVOICE, "2003", false, "missing.pdf")), 0);
			assertEquals(null, clickDocument(detail));
			Field shown = DetailView.class.getDeclaredField("notification");
			shown.setAccessible(true);
			String error = ((Notification) shown.get(detail)).getErrorFromIFS();
			assertEquals("Document missing.pdf of SI 2003 is not found", error);
			// The toast ends with the same message, so the user sees the reason the download
			// failed.
			assertTrue(ShadowToast.getTextOfLatestToast().endsWith(error));
		} finally {
			server.stop();
		}
	}
}
