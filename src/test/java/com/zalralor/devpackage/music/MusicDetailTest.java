/*
 * Robolectric tests of MusicDetailActivity against the stub server. Each starts the screen for
 * track m1, waits for its description to load, then drives the action panel, header, tabs and
 * activity results. It checks the intents, selection states, counters and requests that follow.
 * Buttons are found by their action_label text, so the tests follow whatever buttons, and order,
 * the configuration gives.
 */
package com.zalralor.devpackage.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.squareup.otto.Subscribe;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultEvent;
import com.zalralor.StubServer;
import com.zalralor.app_2540.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.framework.TabPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MusicDetailTest {

	@Rule
	public StubServer server = new StubServer();

	private static MusicDetailActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicDetailActivity.class)
				.putExtra("guid", "m1").putExtra("song", "First Song").putExtra("artist", "The Band");
		MusicDetailActivity activity = Robolectric.buildActivity(MusicDetailActivity.class, intent).setup().get();
		// The description appears only after the detail feed has loaded, so tests start from a
		// loaded screen.
		StubServer.await(() -> text(activity, R.id.add_info).equals("Opening track of the record."), 10);
		return activity;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(MusicDetailActivity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * The panel's buttons by their words, in order.
	 */
	private static List<View> panel(MusicDetailActivity activity, List<String> words) {
		// Fills words in step with the returned buttons, so index i of each list describes the
		// same child.
		ViewGroup panel = activity.findViewById(R.id.action_panel);
		List<View> buttons = new ArrayList<>();
		for (int i = 0; i < panel.getChildCount(); i++) {
			buttons.add(panel.getChildAt(i));
			words.add(text(panel.getChildAt(i), R.id.action_label));
		}
		return buttons;
	}

	private static View button(MusicDetailActivity activity, String word) {
		List<String> words = new ArrayList<>();
		List<View> buttons = panel(activity, words);
		// indexOf gives -1 for a missing word, and get(-1) then throws.
		return buttons.get(words.indexOf(word));
	}

	private static CommentsListFragment comments(MusicDetailActivity activity) {
		// Found by the tab title "COMMENTS", which must match exactly.
		return (CommentsListFragment) ((TabPagerAdapter) activity.getViewPager().getAdapter()).getFragmentByTitle("COMMENTS");
	}

	@Test
	public void screenShowsTheTrackAndItsActions() {
		MusicDetailActivity activity = start();
		assertEquals("First Song", text(activity, R.id.news_title));
		assertEquals("The Band", text(activity, R.id.news_date));
		List<String> words = new ArrayList<>();
		panel(activity, words);
		// Default order with sharing on: Share, Favorite, Like, Comment.
		assertEquals(List.of("Share", "Favorite", "Like", "Comment"), words);

		button(activity, "Share").performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the real share intent in EXTRA_INTENT. Its text is the share URL for
		// m1.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(StubServer.BASE + "/share/app/m1", share.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.thumbnail_iv).performClick();
		Intent photo = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
		// Tapping the cover opens the photo viewer with the cover URL and the song as title.
		assertEquals(StubServer.BASE + "/files/cover.png", photo.getStringExtra("thumbnail"));
		assertEquals("First Song", photo.getStringExtra("title"));
	}

	@Test
	public void scrollingTheHeaderFadesInTheBarColour() {
		MusicDetailActivity activity = start();
		AppBarLayout appBar = activity.findViewById(R.id.appbar);
		View backdrop = activity.findViewById(R.id.fading_backdrop);
		// Simulates scrolling the bar halfway. Example: a scroll range of 400 sends offset -200,
		// so the backdrop alpha should lie strictly between 0 and 255.
		ReflectionHelpers.callInstanceMethod(appBar, "dispatchOffsetUpdates", ClassParameter.from(int.class, -appBar.getTotalScrollRange() / 2));
		assertEquals(View.VISIBLE, backdrop.getVisibility());
		assertTrue(backdrop.getBackground().getAlpha() > 0);
		assertTrue(backdrop.getBackground().getAlpha() < 255);
	}

	@Test
	public void withSharingOffThePanelHasNoShareButton() throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("config.json")) {
			// Replaces the loaded configuration with sharing off before start(), so the panel is
			// built without Share.
			ConfigManager.load(new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("\"sharing\": true", "\"sharing\": false"));
		}
		List<String> words = new ArrayList<>();
		panel(start(), words);
		assertEquals(List.of("Favorite", "Like", "Comment"), words);
	}

	@Test
	public void favoriteTogglesAndIsRememberedOnTheNextStart() {
		MusicDetailActivity activity = start();
		View favorite = button(activity, "Favorite");
		assertFalse(favorite.isSelected());
		favorite.performClick();
		StubServer.await(favorite::isSelected, 10);
		// A fresh screen reads the stored favorite state, so it starts selected after the toggle.
		assertTrue(button(start(), "Favorite").isSelected());
		favorite.performClick();
		StubServer.await(() -> !favorite.isSelected(), 10);
		assertFalse(button(start(), "Favorite").isSelected());
	}

	@Test
	public void likeCountComesFromTheServerOnEveryStart() {
		View like = button(start(), "Like");
		like.performClick();
		// Waits for both the selected state and the counter "1" from the toggle reply.
		StubServer.await(() -> like.isSelected() && text(like, R.id.action_counter).equals("1"), 10);
		View again = button(start(), "Like");
		// A second screen shows the same count and state, fetched again from the server.
		StubServer.await(() -> again.isSelected() && text(again, R.id.action_counter).equals("1"), 10);
		assertEquals(View.VISIBLE, again.findViewById(R.id.action_counter).getVisibility());
	}

	@Test
	public void commentsArePostedListedAndCounted() {
		MusicDetailActivity activity = start();
		button(activity, "Comment").performClick();
		TabLayout tabs = activity.findViewById(R.id.tabs);
		// Comment switches to the first tab and focuses the comment input.
		assertTrue(tabs.getTabAt(0).getCustomView().isSelected());
		View page = comments(activity).getView();
		EditText input = page.findViewById(R.id.comment_input);
		assertTrue(input.hasFocus());

		ListView list = page.findViewById(R.id.comments_list);
		for (String comment : new String[]{"First!", "Second"}) {
			input.setText(comment);
			page.findViewById(R.id.comment_send).performClick();
			String posted = comment;
			// Waits until the list's last item is the comment just sent.
			StubServer.await(() -> list.getCount() > 0 && posted.equals(list.getAdapter().getItem(list.getCount() - 1)), 10);
		}
		assertEquals(2, list.getCount());
		// After two posts the Comment button's counter reads 2.
		StubServer.await(() -> text(button(activity, "Comment"), R.id.action_counter).equals("2"), 10);

		input.setText("   ");
		page.findViewById(R.id.comment_send).performClick();
		StubServer.await(() -> true, 1);
		// A whitespace-only comment sends no request, so exactly two comment POSTs reach the
		// server.
		assertEquals(2, server.requests.stream().filter(r -> r.startsWith("POST /comments")).count());
	}

	@Test
	public void activityResultsOtherThanTwitterGoToTheBus() {
		List<ActivityResultEvent> received = new ArrayList<>();
		Object subscriber = new Object() {
			@Subscribe
			public void onResult(ActivityResultEvent event) {
				received.add(event);
			}
		};
		ActivityResultBus.getInstance().register(subscriber);
		MusicDetailActivity activity = start();
		// Two results are delivered, and exactly one of them should reach the bus subscriber.
		activity.onActivityResult(140, 0, null);
		activity.onActivityResult(7, 0, null);
		StubServer.await(() -> !received.isEmpty(), 5);
		StubServer.await(() -> true, 1);
		assertEquals(1, received.size());
		ActivityResultBus.getInstance().unregister(subscriber);
	}

	@Test
	public void tabsAreFoundByTitle() {
		// A fresh adapter, so only the two fragments added here are looked up.
		TabPagerAdapter adapter = new TabPagerAdapter(start().getSupportFragmentManager());
		Fragment first = new Fragment();
		adapter.addFragment(first, "INFO");
		adapter.addFragment(new Fragment(), "COMMENTS");
		assertEquals(1, adapter.getPositionByTitle("COMMENTS"));
		assertSame(first, adapter.getFragmentByTitle("INFO"));
		// Title lookup is case-sensitive: "Comments" does not match "COMMENTS". An unknown title
		// gives -1 for the position and null for the fragment.
		assertEquals(-1, adapter.getPositionByTitle("Comments"));
		assertNull(adapter.getFragmentByTitle("PHOTOS"));
	}
}
