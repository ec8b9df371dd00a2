/*
 * Shows a track: the song and artist extras fill the header at once, the pager gets one comments
 * tab, and then the detail feed overwrites the header and adds the description and images. itemId,
 * commentType, title, imageUrl and the views are inherited fields set here. Layout and init must
 * come before anything that uses those views.
 */
package com.zalralor.devpackage.music;

import android.os.Bundle;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.zalralor.app_2540.R;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.framework.BaseMvpPresenter;
import com.zalralor.framework.BaseMvpView;
import com.zalralor.framework.TabPagerAdapter;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.models.DataRow;

/**
 * A track's detail screen (extras guid, artist, song), with its comments in a tab.
 */
public class MusicDetailActivity extends BaseDetailMvpActivity<BaseMvpView, BaseMvpPresenter<BaseMvpView>> {

	@Override
	protected BaseMvpPresenter<BaseMvpView> createPresenter() {
		// A plain presenter with no logic of its own for this screen.
		return new BaseMvpPresenter<>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseMvpActivity's setContentView also binds the annotated views, so it must come before
		// init and the view fields.
		setContentView(R.layout.activity_detail);
		// The guid is stored before anything reads it through getGuid.
		itemId = getIntent().getStringExtra("guid");
		commentType = "music";
		init();
		initAppBar(true);
		// Extras fill the header first so it is not blank while the detail loads: the song is the
		// title, the artist the description.
		showItem(getIntent().getStringExtra("song"), getIntent().getStringExtra("artist"));

		viewPager = findViewById(R.id.view_pager);
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		// The tab title is upper-cased, so lookups by title in TabPagerAdapter must use the same
		// upper-cased text.
		adapter.addFragment(new CommentsListFragment(), getString(R.string.comments).toUpperCase());
		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
		// Runs after setupWithViewPager, which creates the tabs; each one gets a plain TextView as
		// its custom view.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TextView tabView = new TextView(this);
			tabView.setText(adapter.getPageTitle(i));
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			tab.setCustomView(tabView);
		}
		getDetail();
	}

	private void showItem(String song, String artist) {
		title = song;
		titleTV.setText(song);
		descriptionTV.setText(artist);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(song);
	}

	@Override
	protected void getDetail() {
		DataAccess.newInstance().getFreshData(confMan.getMusicDetailUrl(getGuid()), AppSections.MUSIC_DETAIL, new OnDataReadyAdapter() {
			@Override
			public void onDataReady(Object result, String type, Object requestedObject) {
				// The feed must carry at least one row; only the first is used.
				DataRow row = ((AbstractDataRowModel) result).getData().get(0);
				showItem(row.getValue(R.string.K_TITLE), row.getValue(R.string.K_ARTIST));
				additionalInfoTV.setText(row.getValue(R.string.K_DESCRIPTION));
				// The detail-size image feeds the blurred header, while the list-size image fills
				// the thumbnail.
				imageUrl = UrlUtils.getDetailImageUrl(row);
				Glide.with(MusicDetailActivity.this).load(UrlUtils.getListImageUrl(row)).into(thumbnailIV);
				setBlurredHeaderImage(imageUrl);
			}
		}, null);
	}

	@Override
	public String getController() {
		// The same name that GATrackingHelper maps to the music detail screen and that
		// ConfigManager looks for among the tabs.
		return "MusicViewController";
	}
}
