/*
 * Robolectric tests of the batch download that starting HomeActivity sets off, run against a fresh
 * stub server. They check the server's request log, the manager's notification text and log lines,
 * and the stored batchDownloadFinished flag. The helpers read the manager's private notification
 * manager and threads by reflection. The last two tests check helpers directly: transaction id
 * numbering and ConfigManager's category-to-section mapping.
 */
package com.zalralor.batchdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zalralor.StubServer;
import com.zalralor.config.ConfigManager;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.helpers.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatchDownloadTest {

	@Rule
	public StubServer server = new StubServer();

	private static NotificationManager notificationManager() {
		// Read by reflection, so the field name must match BatchDownloadManager's.
		return ReflectionHelpers.getField(BatchDownloadManager.get(), "notificationMan");
	}

	private static String notificationText() {
		List<Notification> all = shadowOf(notificationManager()).getAllNotifications();
		// Text of the first posted notification, or null when none is showing.
		return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static long logCount(String message) {
		// Counts Robolectric-captured log entries under the manager's tag whose message starts
		// with the prefix.
		return ShadowLog.getLogsForTag(BatchDownloadManager.TAG).stream().filter(log -> log.msg.startsWith(message)).count();
	}

	@Before
	public void clearNotifications() {
		// Clears notifications so notificationText() reflects only this test.
		notificationManager().cancelAll();
	}

	@Test
	public void homeDownloadsAllContent() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		// First waits for any notification, then checks that it is the start text.
		StubServer.await(() -> notificationText() != null, 10);
		assertEquals("Downloading all content…", notificationText());

		// The whole download may take up to 120 s.
		StubServer.await(() -> "All content downloaded".equals(notificationText()), 120);
		assertTrue(PreferenceManager.get().getBoolean("batchDownloadFinished"));
		// Each expected request must appear in the server's printed log, e.g. "GET /news".
		for (String request : new String[]{"GET /categories/items", "GET /items/category/c1", "GET /news", "GET /news/n2",
				"GET /music", "GET /music/m1", "GET /photos", "GET /locations/l1", "GET /locations/l2", "GET /files/tweet-large.png", "GET /files/bg.png"}) {
			assertTrue(request, server.requests.contains(request));
		}
		for (String image : new String[]{"featured", "row", "thumb", "tweet-large", "header", "cover", "photo", "pin", "location", "bg"}) {
			// Each image must be stored locally under its full server URL.
			assertTrue(image, DataAccess.isOnDisk(StubServer.BASE + "/files/" + image + ".png"));
		}
	}

	@Test
	public void withTheNetworkDownNothingStarts() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app's network check report down.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(HomeActivity.class).setup();
		StubServer.await(() -> true, 1);
		assertTrue(server.requests.isEmpty());
		assertNull(notificationText());
	}

	@Test
	public void failedFeedsAreRetriedOnceAndTheDownloadIsNotFinished() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		StubServer.await(() -> server.requests.contains("GET /items/category/c1"), 30);
		// Stops the server once the c1 category feed has been requested, so the later feeds fail.
		server.after();
		// Waits for exactly one finish log line before checking the failure counts.
		StubServer.await(() -> logCount("Batch download has finished") == 1, 120);

		String music = ConfigManager.get().getMusicUrl("0");
		// The music feed is retried once and then reported failed once.
		assertEquals(1, logCount("Retrying batch transaction: " + music));
		assertEquals(1, logCount("Batch transaction failed: " + music));
		// The server never saw the music feed, because it was stopped before that request.
		assertFalse(server.requests.contains("GET /music"));
		assertFalse(PreferenceManager.get().getBoolean("batchDownloadFinished"));
	}

	@Test
	public void closingHomeStopsTheDownload() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		StubServer.await(() -> !server.requests.isEmpty(), 10);
		home.destroy();
		// Both background threads are read by reflection and must both end after the activity is
		// destroyed.
		Thread runner = ReflectionHelpers.getField(BatchDownloadManager.get(), "runnerThread");
		StubServer.await(() -> !runner.isAlive(), 10);
		Thread download = ReflectionHelpers.getField(BatchDownloadManager.get(), "downloadThread");
		StubServer.await(() -> !download.isAlive(), 10);

		int fetched = server.requests.size();
		// Waits a further 3.5 s, running the looper all the while, then checks that no new
		// requests arrived.
		long levelCheck = System.currentTimeMillis() + 3500;
		StubServer.await(() -> System.currentTimeMillis() > levelCheck, 5);
		assertEquals(fetched, server.requests.size());
		assertEquals("Content download interrupted", notificationText());
		assertFalse(PreferenceManager.get().getBoolean("batchDownloadFinished"));
	}

	@Test
	public void idsAreLevelPositionsCountedFromEachReset() {
		// After each reset, ids start again at 0 and count up per transaction, whatever the type.
		Factory.resetIdGenerator();
		assertEquals(0, Factory.newTransaction("a", Type.Image).getId());
		assertEquals(1, Factory.newTransaction("b", "News").getId());
		Factory.resetIdGenerator();
		assertEquals(0, Factory.newTransaction("c", Type.Image).getId());
	}

	@Test
	public void onlyCategoriesControllersNameASection() {
		// Example: "ItemsCategoriesViewController" yields "items". A controller without
		// "Categories", or with nothing before it, yields null.
		assertEquals("items", ConfigManager.getSectionForCategory("ItemsCategoriesViewController"));
		assertNull(ConfigManager.getSectionForCategory("NewsViewController"));
		assertNull(ConfigManager.getSectionForCategory("CategoriesViewController"));
	}
}
