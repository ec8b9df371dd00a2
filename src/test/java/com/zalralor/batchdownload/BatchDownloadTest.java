package com.zalralor.batchdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.zalralor.StubServer;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.helpers.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatchDownloadTest {

	@Rule
	public StubServer server = new StubServer();

	private static String notificationText() {
		NotificationManager manager = ReflectionHelpers.getField(BatchDownloadManager.get(), "notificationMan");
		List<Notification> all = shadowOf(manager).getAllNotifications();
		return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void homeDownloadsAllContent() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		StubServer.await(() -> notificationText() != null, 10);
		assertEquals("Downloading all content…", notificationText());

		StubServer.await(() -> "All content downloaded".equals(notificationText()), 120);
		assertTrue(PreferenceManager.get().getBoolean("batchDownloadFinished"));
		for (String request : new String[]{"GET /categories/items", "GET /items/category/c1", "GET /news", "GET /news/n2",
				"GET /music", "GET /music/m1", "GET /photos", "GET /locations/l1", "GET /files/tweet-large.png", "GET /files/bg.png"}) {
			assertTrue(request, server.requests.contains(request));
		}
		for (String image : new String[]{"featured", "row", "thumb", "tweet-large", "header", "cover", "photo", "pin", "location", "bg"}) {
			assertTrue(image, DataAccess.isOnDisk(StubServer.BASE + "/files/" + image + ".png"));
		}
	}
}
