/*
 * Base for item detail screens, built on the MVP activity. It themes a collapsing app bar whose
 * toolbar changes style as the header scrolls away. It builds an action panel with share,
 * favorite, like and comment buttons, and feeds like counts and posted comments back into that
 * panel and the comments tab. init creates the click listeners and should run before initAppBar,
 * because each button keeps the listener field's value from the moment it is built. onStart
 * reloads the favorite and like state each time the screen becomes visible. Activity results go
 * either to TwitterHelper or onto ActivityResultBus.
 */
package com.zalralor.framework;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultEvent;
import com.zalralor.app_2540.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.ga.GAScreen;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.TwitterHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.useractions.OnFavoriteClickListener;
import com.zalralor.useractions.OnLikeClickListener;
import com.zalralor.useractions.OnShareClickListener;
import com.zalralor.useractions.OnUserActionCommentPost;
import com.zalralor.useractions.OnUserActionFavorite;
import com.zalralor.useractions.OnUserActionLiked;
import com.zalralor.views.ActionButton;
import com.zalralor.views.ActionPanel;
import com.zalralor.views.ToolbarView;

import java.util.ArrayList;

public abstract class BaseDetailMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>> extends BaseMvpActivity<V, P> implements OnUserActionLiked, OnUserActionCommentPost  {

	/**
	 * Alpha applied to the blurred header drawable, on the 0–255 scale (80/255 is about 31%
	 * opaque).
	 */
	public static final int ALPHA = 80;
	/**
	 * Alpha given to the collapsing toolbar background colour; 153/255 is 60% opaque.
	 */
	public static final int BG_ALPHA = 153;
	public static final int BLUR_RADIUS = 5;

	@BindView(R.id.toolbar_view)
	protected ToolbarView toolbar;
	protected String guid;
	/**
	 * Returned by getGuid, so it is the item key passed to the share, favorite and like listeners
	 * and used in the favorite preference key.
	 */
	protected String itemId;

	protected String title;
	protected AppBarLayout appBarLayout;
	protected CollapsingToolbarLayout collapsingToolBar;
	protected RelativeLayout itemDataLayout;
	protected LinearLayout linearLayout;
	protected ViewPager viewPager;
	protected TabLayout tabLayout;

	protected ImageView thumbnailIV;

	protected TextView titleTV;
	protected TextView descriptionTV;
	protected TextView additionalInfoTV;

	protected PreferenceManager prefMan;
	protected ConfigManager confMan;

	protected ActionPanel actionPanel;
	protected ActionButton actionShare;
	protected ActionButton actionComment;
	protected ActionButton actionFavorite;
	protected ActionButton actionLike;

	protected OnFavoriteClickListener favoriteClickListener;
	protected OnShareClickListener shareClickListener;
	protected OnLikeClickListener likeClickListener;

	protected String commentType;
	protected View buyButton;
	protected String imageUrl;

	/**
	 * Set once the title fade-in has started while collapsed, so that further offset callbacks at
	 * the collapsed position do not restart the animation.
	 */
	private boolean isToolbarTextAppearing;

	protected void initConfigManager() {
		prefMan = PreferenceManager.get();
		confMan = ConfigManager.get();
		if (confMan == null) {
			confMan = ConfigManager.get();
		}
	}

	/**
	 * Expects the toolbar to be bound already and the layout to contain appbar, collapsing_toolbar
	 * and fading_backdrop; those are used without null checks, unlike the header text views and
	 * the thumbnail.
	 */
	protected void initAppBar(boolean withTitle) {
		tabLayout = findViewById(R.id.tabs);
		appBarLayout = findViewById(R.id.appbar);
		collapsingToolBar = findViewById(R.id.collapsing_toolbar);
		int bgColor = ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR);
		// Keeps the theme colour's RGB and swaps its alpha for BG_ALPHA.
		collapsingToolBar.setBackgroundColor(Color.argb(BG_ALPHA, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)));
		itemDataLayout = findViewById(R.id.item_data_layout);
		thumbnailIV = findViewById(R.id.thumbnail_iv);
		if (thumbnailIV != null) {
			thumbnailIV.setOnClickListener(showPhotoClickListener);
		}
		titleTV = findViewById(R.id.news_title);
		descriptionTV = findViewById(R.id.news_date);
		additionalInfoTV = findViewById(R.id.add_info);

		if (titleTV != null) {
			titleTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_TITLE_COLOR));
			titleTV.setLinkTextColor(ThemeManager.get().getColor(R.string.K_ACCENT_TEXT_COLOR));
		}
		if (descriptionTV != null) {
			descriptionTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
		}
		if (additionalInfoTV != null) {
			additionalInfoTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
		}

		linearLayout = findViewById(R.id.linear_layout);

		initCollapsingEffects(withTitle);

		initActionPanel();
	}

	/**
	 * Refreshes the comments list after a post, if the pager uses a TabPagerAdapter with a tab
	 * whose upper-cased title matches the comments string; the posted text itself is not used.
	 */
	@Override
	@SuppressWarnings("squid:S1172")
	public void onCommentPostedSuccessfully(String text) {
		ViewPager viewPager = getViewPager();
		Fragment f = null;

		if (viewPager != null && viewPager.getAdapter() != null
				&& viewPager.getAdapter() instanceof TabPagerAdapter) {
			f = ((TabPagerAdapter) viewPager.getAdapter())
					.getFragmentByTitle(getString(R.string.comments)
							.toUpperCase());
		}
		if (f != null && f instanceof CommentsListFragment) {
			((CommentsListFragment) f).getComments(true, false);
		}
	}

	/**
	 * Does nothing when the layout has no action_panel, which leaves all four action buttons null.
	 */
	protected void initActionPanel() {
		actionPanel = findViewById(R.id.action_panel);
		if (actionPanel != null) {
			initGeneralButtons();
			setUpActionPanel();
		}
	}

	/**
	 * Buttons are laid out in this order: share, favorite, like, comment. Favorite and like are
	 * always added. For example, with sharing off and comments on, the panel gets [favorite, like,
	 * comment].
	 */
	protected void setUpActionPanel() {
		initConfigManager();

		ArrayList<ActionButton> actionButtonList = new ArrayList<>();
		if (confMan.isSharingFeatureEnabled()) {
			actionButtonList.add(actionShare);
		}
		actionButtonList.add(actionFavorite);
		actionButtonList.add(actionLike);

		if (confMan.isCommentFeatureEnabled()) {
			actionButtonList.add(actionComment);
		}

		actionPanel.setUpActionButtons(actionButtonList.toArray(new ActionButton[0]));
	}

	protected void initGeneralButtons() {
		actionShare = actionPanel.createDefaultActionButton(
				ActionButton.Type.SHARE, shareClickListener);

		actionFavorite = actionPanel.createDefaultActionButton(
				ActionButton.Type.FAVORITE, favoriteClickListener);

		actionLike = actionPanel.createDefaultActionButton(ActionButton.Type.LIKE, likeClickListener);

		// Tracks the tap, switches the pager and tabs to the comments tab, then asks that fragment
		// to show the keyboard. It returns early if no tab has the comments title.
		actionComment = actionPanel.createDefaultActionButton(ActionButton.Type.COMMENT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GATrackingHelper.trackComment(GATrackingHelper.getDetailScreenByController(getController()));
				ViewPager viewPager = getViewPager();

				Fragment f = null;
				if (viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter() instanceof TabPagerAdapter) {
					int commentTabIndex = ((TabPagerAdapter) viewPager.getAdapter()).getPositionByTitle(getString(R.string.comments).toUpperCase());

					if (commentTabIndex == -1) {
						return;
					}

					for (int i=0; i < tabLayout.getTabCount(); i++) {
						// Marks only the comments tab's custom view as selected; every tab is
						// assumed to have a custom view.
						tabLayout.getTabAt(i).getCustomView().setSelected(i == commentTabIndex);
					}
					tabLayout.getTabAt(commentTabIndex).select();
					viewPager.setCurrentItem(commentTabIndex);

					f = ((TabPagerAdapter) viewPager.getAdapter())
							.getFragmentByTitle(getString(R.string.comments)
									.toUpperCase());
				}
				if (f != null && f instanceof CommentsListFragment) {
					((CommentsListFragment) f).showKeyboard();
				}
			}
		});
	}

	private void initCollapsingEffects(boolean withTitle) {

		// Scrims are cleared so that fading_backdrop's alpha alone controls how opaque the bar
		// looks while scrolling.
		collapsingToolBar.setContentScrim(null);
		collapsingToolBar.setStatusBarScrim(null);

		final View fadingBackdrop = collapsingToolBar.findViewById(R.id.fading_backdrop);
		fadingBackdrop.setBackgroundColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));

		final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
		if (withTitle) {
			toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
		} else {
			// Without a title, the toolbar title starts invisible and fades in only once the bar
			// is fully collapsed.
			toolbarTitle.setAlpha(0.0f);
		}
		toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
		toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
		toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));

		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			// True while the collapsed styling is applied, so the expanded styling is reapplied
			// only once, on leaving the collapsed position.
			boolean isShow = false;
			int scrollRange = -1;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout1, int verticalOffset) {
				final int toolbarHeight = toolbar.getMeasuredHeight();
				final float maxOffset = appBarLayout1.getMeasuredHeight() - toolbarHeight;
				// Example: app bar 600px, toolbar 150px, so maxOffset = 450. At offset 0 alpha is
				// 255 and the backdrop is transparent. At −225 alpha is 127.5, rounded to 128, so
				// the backdrop alpha is 127. At −450 the backdrop is fully opaque.
				float alpha = ((maxOffset + verticalOffset) / maxOffset) * 255;
				fadingBackdrop.getBackground().setAlpha(255 - Math.round(alpha));
				fadingBackdrop.setVisibility(View.VISIBLE);

				scrollRange = appBarLayout1.getTotalScrollRange();

				// Fully collapsed: show the toolbar title and the solid bar background
				if (scrollRange + verticalOffset == 0) {
					if (withTitle) {
						isToolbarTextAppearing = false;
						toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));
					} else {
						// Starts the 500 ms fade-in only on the first collapsed callback.
						if (!isToolbarTextAppearing) {
							toolbarTitle.animate()
									.alpha(1.0f)
									.setDuration(500);
						}
						isToolbarTextAppearing = true;
					}
					toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_ICON_COLOR));
					toolbar.setBg(ThemeManager.FACTORY.newActionBarBackground(false));
					isShow = true;
				} else if (isShow) {
					isToolbarTextAppearing = false;
					if (withTitle) {
						toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
					} else {
						toolbarTitle.animate()
								.alpha(0.0f)
								.setDuration(250);
					}
					toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
					toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
					isShow = false;
				}
			}
		});
	}

	protected void init() {
		initListeners();
	}

	/**
	 * initListeners runs again here, but it only fills listener fields that are still null, so
	 * existing listeners are kept.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		initListeners();

		// The literal prefix, controller and guid, joined with "_", make the preference key read
		// below. Changing any part, including the prefix's spelling, reads a different preference.
		String preferenceKey = Strings.build("favortie", "_", getController(), "_", getGuid());

		// actionFavorite is set only by initGeneralButtons, which in this class is followed by
		// setUpActionPanel and so by initConfigManager, so prefMan is already assigned here.
		if (actionFavorite != null) {
			actionFavorite.setSelected(prefMan.getBoolean(preferenceKey));
		}
		// The like listener was given this activity as its OnUserActionLiked callback, so
		// onLikedSuccess is where like results are handled.
		likeClickListener.getLikesCount();
	}

	/**
	 * Shows the count and selection state; the counter is hidden when likes is zero.
	 */
	@Override
	public void onLikedSuccess(int likes, boolean liked) {
		if (actionLike != null) {
			actionLike.setCounterValue("" + likes);
			actionLike.setSelected(liked);
			actionLike.setCounterVisible(likes > 0);
		}
	}

	private void initListeners() {
		if (shareClickListener == null) {
			GAScreen screen = GATrackingHelper.getDetailScreenByController(getController());
			shareClickListener = new OnShareClickListener(this, getGuid(), getShareType(), screen);
		}
		if (favoriteClickListener == null) {
			// The favorite result callback updates the button's selected state.
			favoriteClickListener = new OnFavoriteClickListener(this, getGuid(), getController(), new OnUserActionFavorite() {
				@Override
				public void onFavoriteSuccess(boolean isFavorite) {
					actionFavorite.setSelected(isFavorite);
				}
			});
		}
		if (likeClickListener == null) {
			likeClickListener = new OnLikeClickListener(this, getGuid(), getController(), this);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 140 goes to TwitterHelper. Every other result is queued on
		// ActivityResultBus so it can be delivered elsewhere; super is not called.
		if (requestCode == 140) {
			TwitterHelper.proceedTwitterOperation(requestCode, resultCode, data);
		} else {
			ActivityResultBus.getInstance().postQueue(
					new ActivityResultEvent(requestCode, resultCode, data));
		}
	}

	protected void getDetail() {
	}

	public int getItemType() {
		return 0;
	}

	@SuppressWarnings("squid:S1186")
	public abstract String getController();

	/**
	 * Default share type passed to OnShareClickListener; subclasses may override it.
	 */
	protected String getShareType() {
		return "app";
	}

	/**
	 * The counter is hidden when the count is zero or negative.
	 */
	public void updateCommentsCount(int commentNumber) {
		if (actionComment != null) {
			actionComment.setCounterValue("" + commentNumber);
			actionComment.setCounterVisible(commentNumber > 0);
		}
	}

	public String getCommentType() {
		return commentType;
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	public String getGuid() {
		return itemId;
	}

	public void expandAppbarLayout(boolean isExpand) {
		appBarLayout.setExpanded(isExpand, true);
	}

	/**
	 * Reads explicit pixel heights from the layout params. Example: app bar 700 and tabs 100 gives
	 * a new app bar height of 600.
	 */
	protected void hideTabLayout() {
		int tabLayoutHeight = tabLayout.getLayoutParams().height;
		int height = appBarLayout.getLayoutParams().height - tabLayoutHeight;
		appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, height));
		tabLayout.setVisibility(View.GONE);
	}

	protected void showGradient() {
		findViewById(R.id.gradient_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * Sets a blurred copy of the image as the app bar background once the app bar
	 * has been laid out, so the blur covers the area above the tabs.
	 */
	protected void setBlurredHeaderImage(final String url) {
		// The listener removes itself on its first call, so the image is requested once, after
		// layout has settled the app bar height.
		final ViewTreeObserver viewTreeObserver = appBarLayout.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int height = appBarLayout.getLayoutParams().height;
					// Tab height is excluded only when there is more than one tab. Example: height
					// 700 and tab height 100 gives 600 and 100 with three tabs, but 700 and 0 with
					// one tab.
					final int onlyAppbarHeight = height - (tabLayout.getTabCount() > 1 ? tabLayout.getLayoutParams().height : 0);
					final int tabLayoutHeight = tabLayout.getTabCount() > 1 ? tabLayout.getLayoutParams().height : 0;
					Glide.with(App.get())
						.load(url)
						.centerCrop()
						.skipMemoryCache(true)
						.diskCacheStrategy(DiskCacheStrategy.RESULT)
						.bitmapTransform(new BitmapTransformation(App.get()) {
							@Override
							protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
								return GraphicsHelper.blur(App.get(), bitmap, BLUR_RADIUS, Utils.getDeviceWidth(), onlyAppbarHeight, 0, tabLayoutHeight);
							}

							@Override
							public String getId() {
								// Glide uses this id when caching transformed results, so with the
								// RESULT disk strategy each URL keeps its own blurred copy.
								return url;
							}
						})
						.into(new SimpleTarget<GlideDrawable>() {
							@Override
							public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
								resource.setAlpha(ALPHA);
								appBarLayout.setBackground(resource);
							}});
				}
			});
		}
	}

	/**
	 * Opens PhotoViewActivity with imageUrl and title as they are at click time, not as they were
	 * when the listener was attached.
	 */
	private View.OnClickListener showPhotoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(App.get(), PhotoViewActivity.class);
			intent.putExtra("thumbnail", imageUrl);
			intent.putExtra("id", "");
			intent.putExtra("title", title);
			startActivity(intent);
		}
	};
}
