/*
 * Checks how CloudResourceProxy turns the server's answers into results or exceptions. A logged-on
 * get returns the requested page, while an unknown resource, an unknown app and a wrong password
 * each raise their own exception. Once the server is stopped, or the network is gone, calls raise
 * OfflineException.
 */
package com.draterio.apputils;

import static com.draterio.notifyme.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.draterio.notifyme.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceProxyTest {

	@Test
	public void statusCodesMapToTheirExceptionsAndAnUnreachableServerIsOffline() throws Exception {
		final CloudResourceProxy proxy = new CloudResourceProxy(app());
		final CloudRecord record = new CloudRecord();
		CloudServer server = TestSupport.startServer();
		try {
			TestSupport.logOn(server.getUrl(), TestSupport.PASSWORD);
			// Page 0 with a page size of 2 asks for the first two records, and the assertion below
			// expects exactly that count.
			proxy.setURLParameter("page", "0");
			proxy.setURLParameter("pageSize", "2");
			assertEquals(2, proxy.get("IFSNotifyMe.Notifications", record).length);
			assertThrows(AppResourceNotFoundException.class, () -> proxy.get("IFSNotifyMe.Unknown", record));
			assertThrows(AppNotFoundException.class, () -> proxy.get("Other.Notifications", record));
			// Logging on again with a wrong password replaces the stored credentials, so the next
			// call on the same proxy is refused as unauthorized.
			TestSupport.logOn(server.getUrl(), "wrong");
			assertThrows(UnauthorizedException.class, () -> proxy.get("IFSNotifyMe.Notifications", record));
		} finally {
			server.stop();
		}
		// Runs after the finally block has stopped the server, so the same proxy now finds nothing
		// answering at its address.
		assertThrows("the server is down", OfflineException.class, () -> proxy.get("IFSNotifyMe.Notifications", record));

		// With no active network reported, isOnline turns false and put fails as offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(proxy.isOnline());
		assertThrows("no network", OfflineException.class, () -> proxy.put("IFSNotifyMe.PerformAction", record));
	}
}
