package com.zalralor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonParser;
import com.zalralor.StubServer;
import com.zalralor.app_2540.R;
import com.zalralor.mediaplayer.MediaPlayerBuilder;
import com.zalralor.models.DataRow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapViewsAndDrawablesTest {

	@Rule
	public StubServer server = new StubServer();

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/** The map's side of the marker. */
	private final zzt map = mock(zzt.class);

	private Marker marker(String title, String snippet) throws Exception {
		when(map.getTitle()).thenReturn(title);
		when(map.getSnippet()).thenReturn(snippet);
		return new Marker(map);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void balloonShowsTheMarkerAndTheRowsAvatar() throws Exception {
		DataRow row = new DataRow(JsonParser.parseString("{\"profileImage\":\"" + StubServer.BASE
				+ "/files/avatar.png\",\"deviceId\":\"d1\",\"nickname\":\"Ann\"}").getAsJsonObject());
		BalloonOverlayView balloon = new BalloonOverlayView(activity, 20);
		balloon.setData(marker("Cafe", "Open late"), row);
		assertEquals("Cafe", text(balloon, R.id.balloon_item_title));
		assertEquals("Open late", text(balloon, R.id.balloon_item_snippet));

		ImageView avatar = balloon.findViewById(R.id.avatar);
		StubServer.await(() -> avatar.getDrawable() != null, 10);
		verify(map).showInfoWindow();
		avatar.performClick();
		assertEquals("Ann", ShadowToast.getTextOfLatestToast());

		balloon.setData(marker("Cafe", ""), row);
		assertEquals(View.GONE, balloon.findViewById(R.id.balloon_item_snippet).getVisibility());
	}

	@Test
	public void locationsBalloonReadsTheSnippetAsJson() throws Exception {
		LocationsBalloonOverlayView balloon = new LocationsBalloonOverlayView(activity, 20, false);
		balloon.setData(marker(null, "{\"title\":\"Hall A\",\"imgUrl\":\"0\"}"));
		assertEquals("Hall A", text(balloon, R.id.balloon_item_title));
		assertEquals(View.GONE, balloon.findViewById(R.id.avatar).getVisibility());
		assertEquals(View.GONE, balloon.findViewById(R.id.balloon_item_snippet).getVisibility());

		Marker withImage = marker(null, "{\"title\":\"Hall A\",\"imgUrl\":\"" + StubServer.BASE + "/files/location.png\"}");
		for (int i = 0; i < 2; i++) {
			balloon.setData(withImage);
			StubServer.await(() -> ((ImageView) balloon.findViewById(R.id.avatar)).getDrawable() != null, 10);
		}
		assertEquals(View.VISIBLE, balloon.findViewById(R.id.avatar).getVisibility());
		verify(map, times(1)).showInfoWindow();
	}

	@Test
	public void playerDrawablesTakeTheirColoursFromTheFooterColour() {
		// The configured footer is #212121: no saturation, value 33/255.
		float value = 0x21 / 255f;
		int light = Color.HSVToColor(new float[]{0, .3f, value + .3f});

		assertEquals(170, MediaPlayerBuilder.newMediaPlayerHandle().getAlpha());
		for (ShapeDrawable button : new ShapeDrawable[]{MediaPlayerBuilder.newProMediaPlayerButtonBackground(), MediaPlayerBuilder.newProPlainBackground()}) {
			assertEquals(light, button.getPaint().getColor());
			assertTrue(button.getPaint().getShader() instanceof LinearGradient);
		}
		ShapeDrawable textured = MediaPlayerBuilder.newProTexturedBackground();
		assertEquals(Color.HSVToColor(new float[]{0, 0, value - .1f}), textured.getPaint().getColor());
		assertTrue(textured.getPaint().getShader() instanceof BitmapShader);
	}
}
