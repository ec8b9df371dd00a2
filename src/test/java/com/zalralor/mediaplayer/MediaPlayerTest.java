package com.zalralor.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.zalralor.StubServer;
import com.zalralor.app_2540.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.MediaPlayerTask;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.models.DataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

	@Rule
	public StubServer server = new StubServer();

	private final Context context = RuntimeEnvironment.getApplication();
	private ServiceController<MediaPlayerNotificationService> service;
	private MediaPlayerHelper helper;
	private final DataRow first = track("m1", "First Song", "/files/m1.mp3");
	private final DataRow second = track("m2", "Second Song", "/files/m2.mp3");

	private static DataRow track(String guid, String title, String path) {
		return new DataRow(JsonParser.parseString("{\"guid\":\"" + guid + "\",\"title\":\"" + title + "\",\"artist\":\"The Band\","
				+ "\"thumbnail\":\"" + StubServer.BASE + "/files/cover.png\",\"musicUrl\":\"" + StubServer.BASE + path + "\"}").getAsJsonObject());
	}

	@Before
	public void setUp() {
		// The device's decoder is the host's part: every source plays for a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ReflectionHelpers.setStaticField(MediaPlayerTask.class, "mediaStreamer", null);
		service = Robolectric.buildService(MediaPlayerNotificationService.class).create();
		helper = new MediaPlayerHelper();
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(MediaPlayerNotificationService.TAG.hashCode());
	}

	private View notificationView() {
		return notification() == null ? null : notification().bigContentView.apply(context, new FrameLayout(context));
	}

	private String text(int id) {
		return ((TextView) notificationView().findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return notificationView().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void send(String action) {
		service.withIntent(new Intent(context, MediaPlayerNotificationService.class).setAction(action)).startCommand(0, 1);
	}

	private void awaitPlaying(DataRow row) {
		StubServer.await(() -> helper.isPlaying() && helper.getCurrentPlayingItem() == row
				&& notificationView() != null && row.getValue(R.string.K_TITLE).equals(text(R.id.track)), 30);
	}

	@Test
	public void playlistPlaysWithNotificationControls() {
		helper.startStreamingList(Arrays.asList(first, second));
		awaitPlaying(first);
		assertTrue(new File(context.getCacheDir(), "livestream/m1.mp3").length() >= DownloadThread.BUFFER_BEFORE_PLAY);
		DownloadThread download = ReflectionHelpers.getField(MediaPlayerTask.getMediaStreamer(), "downloadThread");
		assertTrue(download.getFd().valid());
		assertEquals("The Band", text(R.id.artist));
		assertTrue(visible(R.id.next_button));
		assertTrue(visible(R.id.pause_button));
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(MusicDetailActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("m1", tap.getStringExtra("guid"));

		send(MediaPlayerNotificationService.ACTION_NEXT);
		awaitPlaying(second);
		StubServer.await(() -> !visible(R.id.next_button), 5);

		send(MediaPlayerNotificationService.ACTION_PAUSE);
		StubServer.await(() -> visible(R.id.play_button), 5);
		assertTrue(helper.isPaused());

		send(MediaPlayerNotificationService.ACTION_PLAY);
		StubServer.await(() -> visible(R.id.pause_button), 5);
		assertTrue(helper.isPlaying());

		int position = helper.getProgress();
		send(MediaPlayerNotificationService.ACTION_REWIND_PLUS);
		assertTrue(helper.getProgress() >= position + 10000);
		send(MediaPlayerNotificationService.ACTION_REWIND_MINUS);
		assertTrue(helper.getProgress() < position + 10000);

		send(MediaPlayerNotificationService.ACTION_CANCEL);
		assertNull(notificationView());
		assertFalse(helper.isPlaying());
		// The next button's state arriving after the cancel leaves the notification removed.
		ReflectionHelpers.callInstanceMethod(MediaPlayerTask.getMediaStreamer(), "tell", ClassParameter.from(MediaPlayerStates.class, MediaPlayerStates.HIDE_NEXT));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notificationView());
		send(MediaPlayerNotificationService.ACTION_PLAY);
		StubServer.await(() -> notificationView() != null, 5);
		assertFalse(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void liveStreamReportsItsAnnouncedTitle() {
		helper.startStreaming(track("live", "Stub Radio", "/stream"));
		StubServer.await(() -> "Live Song Title".equals(helper.getCurrentTitle()), 30);
		assertEquals(0, helper.getProgress(42));
	}

	@Test
	public void togglePlayStartsPausesAndResumes() {
		helper.addPlaylist(Arrays.asList(first));
		helper.togglePlay();
		awaitPlaying(first);
		helper.togglePlay();
		assertTrue(helper.isPaused());
		helper.togglePlay();
		assertTrue(helper.isPlaying());
	}

	@Test
	public void aTrackShorterThanTheBufferPlaysOnceWhole() {
		DataRow jingle = track("short", "Jingle", "/files/short.mp3");
		helper.startStreaming(jingle);
		awaitPlaying(jingle);
		assertEquals(40000, new File(context.getCacheDir(), "livestream/short.mp3").length());
	}

	@Test
	public void nextAtTheEndOfTheListKeepsTheLastItem() {
		helper.startStreamingList(Arrays.asList(first));
		awaitPlaying(first);
		helper.playNextItem();
		assertSame(first, helper.getCurrentPlayingItem());
		assertTrue(helper.isPlaying());
	}

	@Test
	public void playAndPauseActionsDoNotReverseTheState() {
		helper.startStreamingList(Arrays.asList(first));
		awaitPlaying(first);
		send(MediaPlayerNotificationService.ACTION_PLAY);
		assertTrue(helper.isPlaying());
		send(MediaPlayerNotificationService.ACTION_PAUSE);
		send(MediaPlayerNotificationService.ACTION_PAUSE);
		assertTrue(helper.isPaused());
	}
}
