/*
 * Walks every section the app is configured with and fetches its data feeds and images in the
 * background, so they are cached before the user opens them. start() launches a low-priority
 * runner thread that calls setupTransactions(). For each present section, that method seeds
 * firstLevel and then runs the three levels one after another through startTransactions(). Each
 * level gets a fresh download thread that fires the requests, while the runner thread polls until
 * the level is complete. Feed replies arrive through onDataReady/onDataError, whose finished
 * runnables queue child transactions into the next level, and workDone/totalWork drive one
 * progress notification posted on the main looper.
 */
package com.zalralor.batchdownload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalralor.app_2540.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicModel;
import com.zalralor.devpackage.news.NewsModel;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.App;
import com.zalralor.helpers.DownloadManager;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.L;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * Initiates download of all app data.  This occurs on a background thread while the user uses the app.
 * This class uses ConfigManager.getTabData() to discover the sections used by the app.
 * The approach is to build a tree of Transaction objects that have a 'first level'
 * of calls to categories urls.  Each level is run on its own download thread.
 */
public class BatchDownloadManager extends OnDataReadyAdapter {

	/**
	 * Shared by the channel created in the constructor and by sendNotification on Android O and
	 * later.
	 */
	private static final String CHANNEL_ID = "channel_batch_download";
	/**
	 * Its hashCode is also the notification id, so every status and progress update replaces the
	 * same notification.
	 */
	public static final String TAG = BatchDownloadManager.class.getName();
	/**
	 * Eager singleton: the constructor runs when the class loads and reaches into App for
	 * injection and services, so App must already be initialised.
	 */
	private static final BatchDownloadManager INSTANCE = new BatchDownloadManager();
	/**
	 * Passed to DataAccess.extendTimeout for every feed request; 300000 ms is 5 minutes.
	 */
	private static final int TRANSACTION_TIMEOUT = 300000;//5 minutes.
	/**
	 * Status codes understood only by sendNotification.
	 */
	private static final int DOWNLOAD_STARTING = 0, DOWNLOAD_FINISHED = 1, DOWNLOAD_INTERRUPTED = 2;

	/**
	 * Size requested for the app icon URL in prepareMiscellaneous.
	 */
	private static int IMG_WIDTH = 80, IMG_HEIGHT = 80;//used for list icons of images.

	/**
	 * Used only for Image transactions whose URL is not yet on disk.
	 */
	@Inject			DownloadManager downloadManager;

	/**
	 * Main-looper handler; notification work from the runner and download threads is always posted
	 * here.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private ConfigManager confMan;
	/**
	 * Walks the sections and blocks while each level runs; stop() and checkNetwork() interrupt it
	 * to abandon the remaining levels and sections.
	 */
	private Thread runnerThread;
	/**
	 * Replaced on every runTransactions call, so only the thread of the most recently started
	 * level can be interrupted.
	 */
	private Thread downloadThread;
	/**
	 * totalWork keeps growing during the run because finished runnables add child transactions;
	 * workDone counts only transactions that succeeded.
	 */
	private volatile int totalWork = 0, workDone;
	/**
	 * Holds the builder from the last sendNotification call; updateProgress reuses it and does
	 * nothing while it is still null.
	 */
	private NotificationCompat.Builder mBuilder;
	private NotificationManager notificationMan;
	private long startTimeMs;//time in milliseconds that batch download was started.
	/**
	 * Level lists are rebuilt in setupTransactions and cleared after each section; running holds
	 * DataFeed transactions still awaiting a reply and throttles the download thread; retries
	 * remembers transactions that have already failed once.
	 */
	private volatile List<Transaction> firstLevel, secondLevel, thirdLevel, running, retries;

	/**
	 * Level currently being run; both callbacks resolve their transaction by indexing into this
	 * list.
	 */
	private volatile List<Transaction> activeLevel;

	/**
	 * Set on the runner thread, cleared on the main thread once the finished or interrupted
	 * notification is posted, and checked by stop().
	 */
	private boolean isRunning;




	private BatchDownloadManager(){
		L.i(TAG, "BatchDownloadManager() construction");
		// Fills downloadManager; this must happen before any Image transaction executes.
		App.get().getComponent().inject(this);
		confMan = ConfigManager.get();
		notificationMan = (NotificationManager)App.get().getSystemService(Context.NOTIFICATION_SERVICE);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Resources res = App.get().getResources();
			String appName = res.getString(R.string.app_name);

			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					appName,
					NotificationManager.IMPORTANCE_DEFAULT);

			notificationMan.createNotificationChannel(channel);
		}

	}




	public static BatchDownloadManager get() {
		return INSTANCE;
	}




	/**
	 * Does nothing when the network is down. Otherwise it returns at once and the whole batch runs
	 * on a minimum-priority thread, leaving the UI thread free.
	 */
	public void start(Activity activity) {
		if(!Utils.isNetworkUp()){
			return;
		}
		runnerThread = ThreadFactory.newThread(new Runnable(){
			public void run() {
				// Read at the end of setupTransactions to log the elapsed time.
				startTimeMs = System.currentTimeMillis();

				handler.post(new Runnable() {
					@Override
					public void run() {
						sendNotification(DOWNLOAD_STARTING);
					}
				});
				L.d(TAG, "Batch Download Starting");
				isRunning = true;
				setupTransactions();
			}
		}, Strings.build(TAG, "->runnerThread.start()"));

		runnerThread.setPriority(Thread.MIN_PRIORITY);
		runnerThread.start();
	}



	/**
	 * Acts only while a run is active. Pending progress posts are removed so none can follow the
	 * interrupted notification. Interrupting runnerThread wakes its 3-second level poll, which
	 * re-sets the interrupt flag so the remaining beginLevelAndMonitor calls and the final check
	 * in setupTransactions return early. The download thread sees its own flag at the top of its
	 * loop.
	 */
	public void stop(){
		if(isRunning){
			handler.removeCallbacks(updateProgress);
			handler.post(new Runnable() {
				@Override
				public void run() {
					sendNotification(DOWNLOAD_INTERRUPTED);
				}
			});

			if(downloadThread != null){
				downloadThread.interrupt();
			}
			runnerThread.interrupt();
			isRunning = false;
		}
	}



	/**
	 * Runs entirely on the runner thread. For each section a prepareX call seeds firstLevel, then
	 * startTransactions blocks until all three levels finish, so sections are fetched strictly one
	 * after another. totalWork is not reset between sections, so progress covers the whole batch.
	 */
	private void setupTransactions(){
		firstLevel = new ArrayList<Transaction>();
		secondLevel = new ArrayList<Transaction>();
		thirdLevel = new ArrayList<Transaction>();
		running = Collections.synchronizedList(new ArrayList<Transaction>());//added on the download thread, removed on the main thread.
		retries = new ArrayList<Transaction>();
		totalWork = 0;
		workDone = 0;
		Factory.resetIdGenerator();

		//categories, items, items/detail, speakers/items, directory/items
		prepareCategories();
		// No tab may map to a category section, in which case there is nothing to run.
		if(!firstLevel.isEmpty()){
			startTransactions();
		}

		if(confMan.hasSection("SpeakersViewController")){
			this.prepareItems(5);
			startTransactions();
		}

		if(confMan.hasSection("DirectoryViewController")){
			this.prepareItems(6);
			startTransactions();
		}

		if(confMan.hasSection("ItemsViewController")){
			this.prepareItems(1);
			startTransactions();
		}

		//tour, tourDetail
		if(confMan.hasSection("TourBusViewController") || confMan.hasSection("SessionsViewController")){
			prepareTour();
			startTransactions();
		}


		//attendees
		if(confMan.hasSection("AttendeesViewController")){
			prepareAttendees();
			startTransactions();
		}


		//discography, discographyDetail
		if(confMan.hasSection("DiscViewController")){
			prepareDiscography();
			startTransactions();
		}


		//favorites
		if(confMan.hasSection("FavoritesViewController")){
			prepareFavorites();
			startTransactions();
		}


		//features
		if(confMan.hasSection("FeaturesViewController")){
			prepareFeatures();
			startTransactions();
		}

		//music, music detail
		if(confMan.hasSection("MusicViewController")){
			prepareMusic();
			startTransactions();
		}



		//News, News_Detail
		if(confMan.hasSection("NewsViewController")){
			prepareNews();
			startTransactions();
		}


		//photos
		if(confMan.hasSection("PhotosViewController")){
			preparePhotos();
			startTransactions();
		}


		//locations, locations detail
		if(confMan.hasSection("LocationsViewController")){
			prepareLocations();
			startTransactions();
		}


		//miscellaneous
		prepareMiscellaneous();
		startTransactions();
		// Set by stop() or checkNetwork(); the interrupted notification has already been posted,
		// so the finished flag and finished notification are skipped.
		if(Thread.currentThread().isInterrupted()){
			return;
		}


		// A failed image load, or a feed that fails twice, is marked complete without incrementing
		// workDone, so 79 of 80, for example, leaves the flag unset.
		if (workDone == totalWork) {
			PreferenceManager.get().setBoolean("batchDownloadFinished", true);
		}


		// For example, 125000 ms gives 125000/60000 = 2 minutes and (125000%60000)/1000 = 5
		// seconds.
		long totalTimeMs = System.currentTimeMillis()-startTimeMs;
		long minutes = totalTimeMs/60000;
		long seconds = (totalTimeMs%60000)/1000;
		L.i(TAG, Strings.build("Batch download has finished in -> ", String.valueOf(minutes), " minutes, ", String.valueOf(seconds), " seconds"));

		// After the finished notification, mBuilder is the finished builder, so a queued progress
		// update would put a bar back on it.
		handler.removeCallbacks(updateProgress);
		handler.post(new Runnable() {
			@Override
			public void run() {
				sendNotification(DOWNLOAD_FINISHED);
				isRunning = false;
			}
		});
	}




	/**
	 * The levels must run in order: the second level is filled only by finished runnables of
	 * first-level transactions, and the third by those of the second. activeLevel is assigned
	 * before each run because the callbacks index into it.
	 */
	private void startTransactions(){
		activeLevel = firstLevel;
		this.beginLevelAndMonitor(activeLevel);
		activeLevel = secondLevel;
		this.beginLevelAndMonitor(activeLevel);
		activeLevel = thirdLevel;
		this.beginLevelAndMonitor(activeLevel);
		// Empties the lists so the next section starts with fresh levels.
		clearTransactions();
	}




	private void clearTransactions(){
		firstLevel.clear();
		secondLevel.clear();
		thirdLevel.clear();
	}




	/**
	 * Blocks the runner thread until every transaction in the list is complete, checking every 3
	 * seconds. If the thread is already interrupted it returns at once, so after stop() the
	 * remaining levels and sections are skipped without waiting.
	 */
	private void beginLevelAndMonitor(List<Transaction> list){
		if(Thread.currentThread().isInterrupted()){
			return;
		}
		this.runTransactions(list);
		while(!this.isLevelFinished(list)){
			try{
				Thread.sleep(3000);
			}catch(InterruptedException e){
				L.w(TAG, "Batch download manager interrupted", e);
				// Restores the flag that sleep cleared, so that later calls and setupTransactions
				// still see the interruption.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}




	/**
	 * Return true if all Transactions have been marked complete.
	 */
	private boolean isLevelFinished(List<Transaction> list){
		// An empty list yields true, so a level that received no child transactions passes
		// immediately.
		for(Transaction t : list){
			if(!t.isComplete()){
				return false;
			}
		}
		return true;
	}




	/**
	 * Starts a new download thread for the level and returns at once, leaving the runner thread to
	 * poll. Resetting the id generator per level pairs with the activeLevel.get(id) lookups in the
	 * callbacks, which treat the id as the transaction's position in the level.
	 */
	private void runTransactions(final List<Transaction> list){
		Factory.resetIdGenerator();
		downloadThread = ThreadFactory.newThread(new Runnable(){
			public void run() {
				for(Transaction t : list) {
					// Set by stop() or checkNetwork(); it stops the thread before the next
					// transaction starts.
					if(downloadThread.isInterrupted()){//allow us to stop this rogue thread.
						break;
					}

					// Only DataFeed transactions enter running, and images execute synchronously
					// on this thread. With six feeds outstanding, the loop waits in 250 ms steps
					// until a reply removes one.
					while(running.size() > 5){//try to throttle the transactions.
						Utils.sleep(250);
					}
					executeTransaction(t);
					// Checked after every transaction, so a lost connection can end the batch
					// midway through a level.
					checkNetwork();
				}
			}
		}, Strings.build(TAG, "-> runTransactions().downloadThread"));
		downloadThread.setPriority(Thread.MIN_PRIORITY);
		downloadThread.start();
	}




	/**
	 * Synchronized because it is called from the download thread and, for retries, from
	 * onDataError. Images download on the calling thread; a failed load is logged and still marked
	 * complete, so the level can finish, but it is not counted in workDone. Feeds are
	 * asynchronous, and their completion comes through the callbacks.
	 */
	private synchronized void executeTransaction(Transaction t){
		String url = t.getUrl();
		Type txnType = t.getType();
		switch(txnType){
		case Image:
			if(!DataAccess.isOnDisk(t.getUrl())){
				try{
					downloadManager.loadImage(t.getUrl());
					workDone++;
				}catch(Exception e){
					L.e(TAG, e.getMessage());
				}
				t.setComplete(true);
			}else{
				t.setComplete(true);
				workDone++;
				// Progress is posted on every fifth counted transaction to limit notification
				// updates; workDone 10 posts, 11 does not.
				if (workDone % 5 == 0) {
					handler.post(updateProgress);
				}
			}
			break;

		case DataFeed:
			running.add(t);
			DataAccess da = DataAccess.newInstance();
			// Timeout notifications are suppressed, so a slow background request does not surface
			// to the user.
			da.setSuspendTimeoutNotifications(true);
			da.extendTimeout(TRANSACTION_TIMEOUT);//5 minutes.
			// This object is the listener, and t.getId() comes back as requestedObject in
			// onDataReady/onDataError.
			da.getFreshData(url, t.getFeedType(), this, t.getId());
			break;
		}
	}




	/**
	 * Rounds workDone/totalWork to two decimals and converts it to a percentage. For example, 37
	 * of 80 is 0.4625, which becomes 0.46 and is shown as 46. Because totalWork grows as children
	 * are discovered, the percentage can move backwards.
	 */
	private Runnable updateProgress = new Runnable() {
		public void run() {
			BigDecimal progress = new BigDecimal(workDone).divide(new BigDecimal(totalWork), 2, BigDecimal.ROUND_HALF_UP);
			int progressInt = progress.multiply(new BigDecimal(100)).intValue();

			// For example, 77 of 80 is 0.9625, which becomes 0.96, or 96, and is not shown; the
			// bar stays at its last value until the finished notification replaces it.
			if(progressInt <= 95 && mBuilder != null){//ignore the crawl from 95 to 100%.
				mBuilder.setProgress(100, progressInt, false);
				notificationMan.notify(TAG.hashCode(), mBuilder.build());
			}
		}
	};




	/**
	 * Runs on the download thread after each transaction. A first failed check waits 5 seconds,
	 * and only a second failure ends the batch, posting the interrupted notification and
	 * interrupting both threads.
	 */
	private void checkNetwork(){
		if(!Utils.isNetworkUp()){
			Utils.sleep(5000);
		}
		if(!Utils.isNetworkUp()){//network may need time to get back up, give it 5 seconds to do so.
			handler.removeCallbacks(updateProgress);
			handler.post(new Runnable() {
				@Override
				public void run() {
					sendNotification(DOWNLOAD_INTERRUPTED);
					isRunning = false;
				}
			});

			downloadThread.interrupt();
			runnerThread.interrupt();
		}
	}




	/**
	 * Always reached through the main handler. It builds a fresh builder each call and stores it
	 * in mBuilder for later progress updates. The large icon is scaled to the platform's
	 * large-icon width.
	 */
	@SuppressLint("InlinedApi")
	private void sendNotification(int status){
		Context context = App.get();
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.drawable.ic_stat_notify_download);
		int height = (int)context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
		Bitmap largeIcon = GraphicsHelper.getScaledBitmap(R.drawable.icon, height);
		mBuilder.setLargeIcon(largeIcon);
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setContentTitle(context.getString(R.string.content_download));
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setPriority(Notification.PRIORITY_DEFAULT);




		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId(CHANNEL_ID);
		}







		String text = context.getString(R.string.downloading_all_content);
		// The starting state is ongoing, so it cannot be swiped away, and shows an indeterminate
		// bar until the first progress update. The finished and interrupted states remove the bar
		// with setProgress(0, 0, false) and dismiss themselves when tapped.
		if(status == DOWNLOAD_STARTING){
			mBuilder.setOngoing(true);
			mBuilder.setPriority(Notification.PRIORITY_HIGH);
			mBuilder.setProgress(100, 0, true);
		}else if(status == DOWNLOAD_FINISHED){
			text = context.getString(R.string.downloading_content_finished);
			mBuilder.setAutoCancel(true);
			mBuilder.setProgress(0, 0, false);
		}else if(status == DOWNLOAD_INTERRUPTED){
			text = context.getString(R.string.downloading_content_interrupted);
			mBuilder.setAutoCancel(true);
			mBuilder.setProgress(0, 0, false);
		}
		mBuilder.setTicker(text);
		mBuilder.setContentText(text);

		Intent notificationIntent = new Intent(context, HomeActivity.class);
		// Tapping opens HomeActivity and reuses an existing instance at the top instead of
		// stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		mBuilder.setContentIntent(contentIntent);

		notificationMan.notify(TAG.hashCode(), mBuilder.build());




	}




	/**
	 * Resolves a category section from each tab's controller, skipping tabs without one, and
	 * queues one categories feed per section. Each categories reply queues, per category row, its
	 * featured image (when present), its row image and its items feed into the second level.
	 */
	private void prepareCategories(){
		List<DataRow> tabData = confMan.getTabData();
		ArrayList<String> sections = new ArrayList<String>();
		for(DataRow row : tabData){
			String tabController = row.getValue(R.string.K_TAB_CONTROLLER);
			String section = ConfigManager.getSectionForCategory(tabController);
			if(!Utils.isEmpty(section)){
				sections.add(section);
			}
		}

		for(final String section: sections){
			String url = confMan.getCategoriesUrl(section);

			final Transaction trx = Factory.newTransaction(url, AppSections.CATEGORIES);
			firstLevel.add(trx);
			totalWork++;
			trx.setFinishedRunnable(new Runnable(){
				public void run() {
					List<DataRow> results = trx.getResults();
					for(DataRow row : results){
						//featured image
						String url = row.getValue(R.string.K_FEATURED_IMAGE);
						if(!Utils.isEmpty(url)){
							Transaction t = Factory.newTransaction(url, Type.Image);
							secondLevel.add(t);
							totalWork++;
						}
						//row image
						String rowImageUrl = row.getValue(R.string.K_ROW_IMAGE);
						Transaction t = Factory.newTransaction(rowImageUrl, Type.Image);
						secondLevel.add(t);
						totalWork++;

						//items in category
						String categoryId = row.getValue(R.string.K_ID);
						String categoryUrl = confMan.getCategorizedSectionUrl(section, categoryId);
						// The items feed is queued only when both the category id and the resolved
						// URL are non-empty.
						if(!Utils.isEmpty(categoryId) && !Utils.isEmpty(categoryUrl)){
							Transaction category = Factory.newTransaction(categoryUrl, "Items");
							secondLevel.add(category);
							totalWork++;
						}
					}
				}
			});
		}
	}




	/**
	 * Queues the first-page attendees feed; its reply queues each attendee's list image and, when
	 * a country is present, that country's flag image, all into the second level.
	 */
	private void prepareAttendees(){
		String url = confMan.getAttendeesUrl("0");

		final Transaction trx = Factory.newTransaction(url, AppSections.ATTENDEES);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				ArrayList<DataRow> results = trx.getResults();

				for(DataRow row : results){
					String headshotUrl = UrlUtils.getListImageUrl(row);
					Transaction t = Factory.newTransaction(headshotUrl, Type.Image);
					secondLevel.add(t);
					totalWork++;

					//flag of origin
					String country = row.getValue(R.string.K_COUNTRY);
					if(!Utils.isEmpty(country)){
						String flagUrl = confMan.getFlagUrl(country);
						Transaction flag = Factory.newTransaction(flagUrl, Type.Image);
						secondLevel.add(flag);
						totalWork++;
					}
				}
			}
		});
	}




	/**
	 * NOTE: ignoring embedded thumbnails that may be tied to tweets or instagram posts.
	 */
	private void prepareNews(){
		// Queues the first-page news feed. Per news row, its reply queues a featured image taken
		// from the model rather than the row, a lead image and the detail feed.
		String url = confMan.getNewsUrl(1, "0");

		final Transaction trx = Factory.newTransaction(url, AppSections.NEWS);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				final NewsModel model = (NewsModel)trx.getDataModel();
				ArrayList<DataRow> news = trx.getResults();

				for(DataRow row : news){

					//featured image
					String url = model.getFeaturedImageUrl();
					if(!Utils.isEmpty(url)){
						Transaction t = Factory.newTransaction(url, Type.Image);
						secondLevel.add(t);
						totalWork++;
					}


					//lead image
					String imageUrl = null;
					String type = model.getType(row);
					boolean isTwitter = NewsModel.NewsTypes.twitter.toString().equals(type);
					// Twitter rows use the detail image URL as their lead image; the other rows
					// use the list image URL.
					if(!isTwitter){
						imageUrl = UrlUtils.getListImageUrl(row);
					}else{
						imageUrl = UrlUtils.getDetailImageUrl(row);
					}
					Transaction t = Factory.newTransaction(imageUrl, Type.Image);
					secondLevel.add(t);
					totalWork++;


					//detail news
					String guid = row.getValue(R.string.K_GUID);
					String detailUrl = confMan.getNewsDetailUrl(guid);
					final Transaction detail = Factory.newTransaction(detailUrl, AppSections.NEWS_DETAIL);
					secondLevel.add(detail);
					totalWork++;


					//if twitter, larger resolution image for detail news screen.
					if(isTwitter){
						// Only Twitter details get a runnable. An empty detail result makes get(0)
						// throw, which onDataReady catches while still marking the detail
						// complete.
						detail.setFinishedRunnable(new Runnable(){
							public void run() {
								DataRow detailRow = detail.getResults().get(0);
								String imageUrl = UrlUtils.getListImageUrl(detailRow);
								Transaction t = Factory.newTransaction(imageUrl, Type.Image);
								thirdLevel.add(t);
								totalWork++;
							}
						});
					}
				}
			}
		});
	}




	/**
	 * Queues the first-page photos feed. Each photo yields both its thumbnail and its full-size
	 * image; rows with no detail image contribute nothing, not even the thumbnail.
	 */
	private void preparePhotos(){
		String url = confMan.getPhotosUrl("0");

		final Transaction trx = Factory.newTransaction(url, AppSections.PHOTOS);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				ArrayList<DataRow> results = trx.getResults();

				for(DataRow row : results){
					String imageUrl = UrlUtils.getDetailImageUrl(row);
					if(Utils.isEmpty(imageUrl)){
						continue;
					}
					Transaction photo = Factory.newTransaction(UrlUtils.getListImageUrl(row), Type.Image);
					secondLevel.add(photo);
					totalWork++;

					Transaction photoDetail = Factory.newTransaction(imageUrl, Type.Image);
					secondLevel.add(photoDetail);
					totalWork++;
				}
			}
		});
	}




	/**
	 * Queues the first-page features feed; its reply queues one image per feature row into the
	 * second level.
	 */
	private void prepareFeatures(){
		String url = confMan.getFeaturesUrl("0");

		final Transaction trx = Factory.newTransaction(url, AppSections.FEATURES);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				ArrayList<DataRow> results = trx.getResults();

				for(DataRow row : results){
					String imageUrl = row.getValue(R.string.K_IMGURL);
					Transaction feature = Factory.newTransaction(imageUrl, Type.Image);
					secondLevel.add(feature);
					totalWork++;
				}
			}
		});
	}




	/**
	 * Queues the first-page locations feed. Each location queues its icon and its detail feed, and
	 * the first row of that detail supplies one third-level image.
	 */
	private void prepareLocations(){
		String url = confMan.getLocationsUrl(null, null, "0", null);

		final Transaction trx = Factory.newTransaction(url, AppSections.LOCATIONS);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				ArrayList<DataRow> results = trx.getResults();

				for(DataRow row : results){
					Transaction t = Factory.newTransaction(row.getValue(R.string.K_ICON_IMGURL), Type.Image);
					secondLevel.add(t);
					totalWork++;

					//detail location
					String detailUrl = confMan.getLocationsDetailUrl(row.getValue(R.string.K_ID));
					final Transaction detailLoc = Factory.newTransaction(detailUrl, AppSections.LOCATIONS_DETAIL);
					secondLevel.add(detailLoc);
					totalWork++;
					detailLoc.setFinishedRunnable(new Runnable(){
						public void run() {
							DataRow detailRow = detailLoc.getResults().get(0);
							String url = detailRow.getValue(R.string.K_IMGURL);
							Transaction t = Factory.newTransaction(url, Type.Image);
							thirdLevel.add(t);
							totalWork++;
						}
					});
				}
			}
		});
	}




	/**
	 * Queues the favorites index feed; its reply queues one image per favorite into the second
	 * level.
	 */
	private void prepareFavorites(){
		String url = confMan.getFavoritesUrl("index", null);

		final Transaction trx = Factory.newTransaction(url, AppSections.FAVORITES);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				ArrayList<DataRow> results = trx.getResults();

				for(DataRow row : results){
					String imageUrl = row.getValue(R.string.K_IMGURL);
					Transaction t = Factory.newTransaction(imageUrl, Type.Image);
					secondLevel.add(t);
					totalWork++;
				}
			}
		});
	}




	/**
	 * Queues the first-page tours feed. Each tour queues only its detail feed, and the detail's
	 * first row supplies the flyer image for the third level.
	 */
	private void prepareTour(){
		String url = confMan.getToursUrl("0", 1, "", "");
		final Transaction trx = Factory.newTransaction(url, AppSections.TOUR);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				ArrayList<DataRow> tourResults = trx.getResults();
				for(DataRow item : tourResults){
					String tourId = item.getValue(R.string.K_GUID);
					String detailTourUrl = confMan.getToursDetailUrl(tourId);
					final Transaction detailTour = Factory.newTransaction(detailTourUrl, AppSections.TOUR_DETAIL);

					secondLevel.add(detailTour);
					totalWork++;
					detailTour.setFinishedRunnable(new Runnable(){
						public void run() {
							DataRow detailRow = detailTour.getResults().get(0);
							String url = detailRow.getValue(R.string.K_FLYER_IMAGE);
							Transaction t = Factory.newTransaction(url, Type.Image);
							thirdLevel.add(t);
							totalWork++;
						}
					});
				}
			}
		});
	}




	/**
	 * Queues the first-page roster feed; its reply queues each member's headshot into the second
	 * level.
	 */
	private void prepareRoster(){
		String url = confMan.getRosterUrl("0");
		final Transaction trx = Factory.newTransaction(url, AppSections.ROSTER);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				ArrayList<DataRow> rosterResults = trx.getResults();
				for(final DataRow item : rosterResults){
					Transaction t = Factory.newTransaction(item.getValue(R.string.K_HEADSHOT), Type.Image);
					secondLevel.add(t);
					totalWork++;
				}
			}
		});
	}




	/**
	 * Queues the first-page discography feed. Each disc queues its artwork and its detail feed,
	 * and the detail's first row supplies one third-level image.
	 */
	private void prepareDiscography(){
		String url = confMan.getDiscographyUrl("0");
		final Transaction trx = Factory.newTransaction(url, AppSections.DISCOGRAPHY);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				ArrayList<DataRow> discResults = trx.getResults();

				for(DataRow discRow : discResults){
					//disc artwork image
					String discImageUrl = discRow.getValue(R.string.K_CFIMAGE);
					Transaction disc = Factory.newTransaction(discImageUrl, Type.Image);
					secondLevel.add(disc);
					totalWork++;


					//disc details
					String discDetailUrl = confMan.getDiscographyDetailUrl(discRow.getValue(R.string.K_GUID));
					final Transaction discDetail = Factory.newTransaction(discDetailUrl, "DiscographyDetailActivity");
					secondLevel.add(discDetail);
					totalWork++;
					discDetail.setFinishedRunnable(new Runnable(){
						public void run() {
							DataRow detailRow = discDetail.getResults().get(0);

							//disc details, song catalog image.
							String url = detailRow.getValue(R.string.K_CFIMAGE);
							Transaction t = Factory.newTransaction(url, Type.Image);
							thirdLevel.add(t);
							totalWork++;
						}
					});
				}
			}
		});
	}




	/**
	 * sectionId: 5 for speakers, 6 for directory, 1 for items.
	 */
	private void prepareItems(int sectionId){
		// Shared by the speakers, directory and items sections. Each item queues its image and its
		// detail feed. The detail's first row adds a larger image plus every image embedded in its
		// description, all into the third level.
		String url = confMan.getItemsUrl(sectionId, "0");
		final Transaction trx = Factory.newTransaction(url, "Items");
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				ArrayList<DataRow> dirResults = trx.getResults();

				for(final DataRow item : dirResults){
					//item image
					String dirImageUrl = item.getValue(R.string.K_IMG);
					Transaction t = Factory.newTransaction(dirImageUrl, Type.Image);
					secondLevel.add(t);
					totalWork++;


					//item details
					String dirDetailUrl = confMan.getItemsDetailUrl(item.getValue(R.string.K_GUID));
					final Transaction dirDetail = Factory.newTransaction(dirDetailUrl, AppSections.ITEMS_DETAIL);
					secondLevel.add(dirDetail);
					totalWork++;
					dirDetail.setFinishedRunnable(new Runnable(){
						public void run() {
							DataRow detailRow = dirDetail.getResults().get(0);

							//details, larger image for featured image in details screen for directory and speakers.
							String dirDetailImageUrl = detailRow.getValue(R.string.K_IMG);
							Transaction t = Factory.newTransaction(dirDetailImageUrl, Type.Image);
							thirdLevel.add(t);
							totalWork++;


							//details, images embedded in description.
							String description = detailRow.getValue(R.string.K_DESCRIPTION);
							if(!TextUtils.isEmpty(description)){
								// Captures the src of an img tag quoted with either quote style;
								// for example, <img class="x" src='a.png'> yields a.png. Tags
								// without a quoted src do not match.
								Pattern p = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*(?:>.*?</img>|>)");
								Matcher m = p.matcher(description);
								while(m.find()){
									if(!TextUtils.isEmpty(m.group(1))){
										Transaction embeddedImg = Factory.newTransaction(m.group(1), Type.Image);
										thirdLevel.add(embeddedImg);
										totalWork++;
									}
								}
							}
						}
					});
				}
			}
		});
	}




	/**
	 * The menu index reply queues one section feed per menu, and each section reply queues
	 * item-detail transactions. All of them are appended to firstLevel rather than to a later
	 * level.
	 */
	private void prepareMenus(){
		String url = confMan.getMenusUrl("index", null);
		final Transaction trx = Factory.newTransaction(url, AppSections.MENUS);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				for(DataRow menu : trx.getResults()){
					String sectionUrl = confMan.getMenusUrl("section", menu.getValue(R.string.K_GUID));
					final Transaction trxMenuSection = Factory.newTransaction(sectionUrl, AppSections.MENUS_SECTION);
					firstLevel.add(trxMenuSection);
					totalWork++;
					trxMenuSection.setFinishedRunnable(new Runnable(){
						public void run() {
							for(DataRow section : trx.getResults()){
								Transaction trxMenuItemDetail = new Transaction();
								trxMenuItemDetail.setFeedType(AppSections.MENUS_ITEM_DETAIL);
								trxMenuItemDetail.setUrl(confMan.getMenusUrl("itemDetail", section.getValue(R.string.K_GUID)));
								firstLevel.add(trxMenuItemDetail);
								totalWork++;
							}
						}
					});
				}
			}
		});
	}




	/**
	 * One first-page feed for each of the four time filters.
	 */
	private void prepareTopUsers(){
		prepareTopUserFiltered(R.string.ALL);
		prepareTopUserFiltered(R.string.MONTHLY);
		prepareTopUserFiltered(R.string.WEEKLY);
		prepareTopUserFiltered(R.string.DAILY);
	}




	/**
	 * Each user in the reply contributes an avatar image to the second level.
	 */
	private void prepareTopUserFiltered(int filterId){
		String url = confMan.getTopUsersUrl(Keys.get(filterId), 1);
		final Transaction trx = Factory.newTransaction(url, AppSections.TOP_USERS);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				for(DataRow user : trx.getResults()){

					//user avatar
					String avatarUrl = user.getValue(R.string.K_PROFILE_IMAGE);
					Transaction trxAvatar = Factory.newTransaction(avatarUrl, Type.Image);
					secondLevel.add(trxAvatar);
					totalWork++;

				}
			}
		});
	}




	/**
	 * The reply queues the model's banner image when present and one detail feed per album; the
	 * first row of each detail supplies a third-level list image.
	 */
	private void prepareMusic(){
		String url = confMan.getMusicUrl("0");
		final Transaction trx = Factory.newTransaction(url, AppSections.MUSIC);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable(){
			public void run() {
				MusicModel model = (MusicModel)trx.getDataModel();

				//banner image.
				if(model != null && !Utils.isEmpty(model.getHeader())){
					Transaction t = Factory.newTransaction(model.getHeader(), Type.Image);
					secondLevel.add(t);
					totalWork++;
				}

				//albums/songs for music section.
				ArrayList<DataRow> musicResults = trx.getResults();
				for(final DataRow album : musicResults){
					String musicDetailUrl = confMan.getMusicDetailUrl(album.getValue(R.string.K_GUID));
					final Transaction musicDetail = Factory.newTransaction(musicDetailUrl, AppSections.MUSIC_DETAIL);
					secondLevel.add(musicDetail);
					totalWork++;
					musicDetail.setFinishedRunnable(new Runnable(){
						public void run() {
							DataRow detailRow = musicDetail.getResults().get(0);
							String imageUrl = UrlUtils.getListImageUrl(detailRow);
							Transaction t = Factory.newTransaction(imageUrl, Type.Image);
							thirdLevel.add(t);
							totalWork++;
						}
					});
				}
			}
		});
	}




	/**
	 * Adds only first-level images and no feeds, so no child transactions follow.
	 */
	private void prepareMiscellaneous(){

		//appIcon.
		String appIconUrl = confMan.getApplicationImageUrl(IMG_WIDTH, IMG_HEIGHT);
		Transaction t = Factory.newTransaction(appIconUrl, Type.Image);
		firstLevel.add(t);
		totalWork++;


		//theme manager background images.
		List<String> bgUrls = ThemeManager.get().getBackgroundUrls();
		for(String bgUrl : bgUrls){
			Transaction background = Factory.newTransaction(bgUrl, Type.Image);
			firstLevel.add(background);
			totalWork++;
		}
	}




	/**
	 * Compares by identity, because two levels can be equal in content (for example, both empty).
	 */
	private String buildLevelLogString(){
		StringBuilder builder = new StringBuilder("Active Level: ");

		if(activeLevel == firstLevel){
			builder.append("1st level");
		}else if(activeLevel == secondLevel){
			builder.append("2nd level");
		}else if(activeLevel == thirdLevel){
			builder.append("3rd level");
		}

		return builder.toString();
	}




	private void logWork(){
		L.d(TAG, Strings.build("Batch work done: ", String.valueOf(workDone), " of ", String.valueOf(totalWork)));
	}




	/**
	 * requestedObject is the id passed to getFreshData and is used as an index into activeLevel.
	 * The first failure re-executes the transaction at once on the callback thread. A second
	 * failure marks it complete without counting it, so the level can still finish. Exceptions
	 * from the lookup are logged and swallowed.
	 */
	@Override
	public void onDataError(Exception e, String type, Object requestedObject) {
		try{
			int id = (Integer)requestedObject;
			Transaction transaction = activeLevel.get(id);
			running.remove(transaction);

			if(!retries.contains(transaction)){//want to try this one more time, subsequently, we'll accept the loss.
				L.w(TAG, Strings.build("Retrying batch transaction: ", transaction.getUrl()));
				retries.add(transaction);
				executeTransaction(transaction);
			}else{
				L.e(TAG, Strings.build("Batch transaction failed: ", transaction.getUrl()));
				logWork();
				transaction.setComplete(true);
				L.e(TAG, buildLevelLogString(), e);
				// workDone is unchanged here, so this posts only when the current count happens to
				// be a multiple of five.
				if(workDone % 5 == 0){
					handler.post(updateProgress);
				}
			}

		}catch(Exception ex){
			L.e(TAG, buildLevelLogString(), ex);
		}
	}




	/**
	 * Counts the success before anything else, so a later exception does not undo it. The finished
	 * runnable runs before setComplete, so child transactions are already in the next level when
	 * the monitor sees this level finished.
	 */
	@Override
	public void onDataReady(Object result, String type, Object requestedObject) {
		Transaction t = null;
		try{
			workDone++;
			logWork();
			int id = (Integer)requestedObject;
			t = activeLevel.get(id);
			running.remove(t);

			if(result instanceof AbstractDataRowModel){
				AbstractDataRowModel model = (AbstractDataRowModel)result;
				ArrayList<DataRow> data = model.getData();
				// Only row models contribute rows; any other result leaves results empty, and only
				// the stored model is available to the runnable.
				t.getResults().addAll(data);
				L.v(TAG, Strings.build("Model count: type=", type, ", count=", String.valueOf(t.getResults().size())));
			}
			t.setDataModel(result);

			Runnable r = t.getFinishedRunnable();
			if(r != null){
				r.run();
			}

			t.setComplete(true);
			if(workDone % 5 == 0){
				handler.post(updateProgress);
			}
		}catch(Exception e){
			L.e(TAG, buildLevelLogString(), e);
			if(t != null){//e.g. an empty detail feed: the level must still finish.
				t.setComplete(true);
			}
		}
	}


}
