/*
 * Downloads app content ahead of time in one background run: the feeds for each configured
 * section, then the images and detail feeds their rows point to, while an Android notification
 * shows progress. Work is queued as transactions in three levels, and each level is run and waited
 * on before the next. A finished feed's runnable appends follow-up transactions to the next level,
 * so the second and third levels fill only while the level before them runs. A runner thread
 * builds and drives the levels section by section, and a download thread started for each level
 * dispatches its transactions. Feed results return through onDataReady and onDataError, and the
 * shared counters workDone and totalWork drive both the progress bar and the final finished flag.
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
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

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

import io.rover.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * A process-wide singleton. It extends OnDataReadyAdapter so it can pass itself as the listener to
 * DataAccess.getFreshData and receive each feed's result.
 */
public class BatchDownloadManager extends OnDataReadyAdapter {
	public static final String TAG =  BatchDownloadManager.class.getName();
	/**
	 * Created eagerly when the class loads, so injection and channel setup happen on first use of
	 * the class.
	 */
	private static final BatchDownloadManager INSTANCE = new BatchDownloadManager();
	
	/**
	 * Handed to extendTimeout on every feed request so a slow feed does not fail early during a
	 * long run.
	 */
	private static final int TRANSACTION_TIMEOUT = 300000; //5 minutes
	
	/**
	 * The three dependency levels are: section feeds, the images and detail feeds their rows
	 * reference, and what the detail feeds reference. setupTransactions replaces these lists at
	 * the start of each run, and startTransactions clears them after each section.
	 */
	private volatile List<Transaction> firstLevel;
	private volatile List<Transaction> secondLevel;
	private volatile List<Transaction> thirdLevel;
	/**
	 * Points at the level now being run. The callbacks resolve request ids against this list.
	 */
	private volatile List<Transaction> activeLevel;
	/**
	 * Holds feed transactions that have been dispatched and not yet answered. It is wrapped as
	 * synchronized because the download thread adds to it and the callbacks remove from it.
	 */
	private volatile List<Transaction> running;
	/**
	 * Holds transactions that have already been retried once. A second failure ends them.
	 */
	private volatile List<Transaction> retries;
	
	private Thread runnerThread;
	/**
	 * A new download thread is created for each level run. The field holds only the latest one,
	 * and stop and checkNetwork interrupt that one.
	 */
	private Thread downloadThread;
	
	private volatile boolean isRunning;
	private long startTimeMs;
	
	private Handler handler = new Handler(Looper.getMainLooper());
	
	@Inject
	DownloadManager downloadManager;
	
	private ConfigManager confMan;
	
	/**
	 * Counts units that finished successfully. Failed images and feeds that fail twice are never
	 * counted.
	 */
	private final AtomicInteger workDone = new AtomicInteger();

	/**
	 * Counts units queued in this run. It grows during the run as finished runnables add follow-up
	 * work.
	 */
	private volatile int totalWork = 0;
	
	/**
	 * The pixel size requested for the application icon URL in prepareMiscellaneous.
	 */
	private static int IMG_WIDTH   = 80;
	private static int IMG_HEIGHT  = 80;
	
	private NotificationManager notificationMan;
	
	private static final String CHANNEL_ID = "channel_batch_download";
    /**
     * Holds the builder from the latest sendNotification call. updateProgress reuses it to change
     * only the progress bar, and it is null until the first notification.
     */
    private NotificationCompat.Builder mBuilder;
    
    /**
     * These are the states sendNotification accepts. Any other value keeps the default ticker text
     * and sets no progress.
     */
    private static final int DOWNLOAD_STARTING = 0;
    private static final int DOWNLOAD_FINISHED = 1;
    private static final int DOWNLOAD_INTERRUPTED = 2;
	
	/**********************************************************
	 * Start BatchDownloadManager section
	 **********************************************************/
	public static BatchDownloadManager get() {
		return INSTANCE;
	}
	
	/**
	 * Injection fills downloadManager. On API 26 and above the channel must exist before any
	 * notification that names CHANNEL_ID can be shown.
	 */
	private BatchDownloadManager() {
		L.i(TAG, "BatchDownloadManager() construction");
		((App) App.get()).getComponent().inject(this);
		
		confMan = ConfigManager.get();
		notificationMan = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
			CharSequence name = App.get().getResources().getString(R.string.app_name);
			NotificationChannel notificationChannel = 
			    new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
			notificationMan.createNotificationChannel(notificationChannel);
		}
		
	}
	
	/**
	 * Does nothing when the network is down or a run is going on. The whole run happens on a
	 * minimum-priority background thread, and this method returns immediately.
	 */
	public void start(Activity ctx){
		if(Utils.isNetworkUp() && !isRunning) {

			runnerThread = ThreadFactory.newThread(new Runnable() {
				@Override public void run() {
					// The start time is taken on the runner thread and read once the run ends, to
					// log the elapsed time.
					startTimeMs = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override public void run() {
							sendNotification(DOWNLOAD_STARTING);
						}
	        		});
					L.d(TAG, "Batch Download Starting");
					isRunning = true;
					// The whole run happens inside this call on the runner thread, one section
					// after another, until it returns.
					setupTransactions();
				}
			}, Strings.build(TAG, "->runnerThread.start()"));
			
			runnerThread.setPriority(Thread.MIN_PRIORITY);
			runnerThread.start();
		}
	}
	
	/**
	 * Drops any queued progress updates first, so a stale percentage cannot overwrite the
	 * interrupted notification. Clearing isRunning ends the monitor loops and makes
	 * executeTransaction skip any remaining transactions.
	 */
	public void stop(){
		if(isRunning) {
			handler.removeCallbacks(updateProgress);
			handler.post(new Runnable() {
				@Override public void run() {
					sendNotification(DOWNLOAD_INTERRUPTED);
				}
        	});
			downloadThread.interrupt();
			runnerThread.interrupt();
			isRunning = false;
		}
	}

	/**
	 * Builds and runs one section at a time. Each prepare method fills only firstLevel, and
	 * startTransactions then runs all three levels and clears them before the next section starts.
	 */
	private void setupTransactions() {
		// Each run counts from zero: a run that was stopped leaves ids and work counts behind.
		Factory.resetIdGenerator();
		workDone.set(0);
		totalWork = 0;
		firstLevel = new ArrayList<Transaction>();
		secondLevel = new ArrayList<Transaction>();
		thirdLevel = new ArrayList<Transaction>();
		running = Collections.synchronizedList(new ArrayList<Transaction>());
		retries = new ArrayList<Transaction>();
		
		// Category feeds for the configured tabs go first, and they run only if at least one tab
		// mapped to a section.
		prepareCategories();
		
		if(!firstLevel.isEmpty()){
			startTransactions();
		} 

		//These are the section that we need to handle specially.
		if(confMan.hasSection("SpeakersViewController")){
			prepareItems(5);//Item category: 5 is speakers
			startTransactions();
		}
		
		if(confMan.hasSection("DirectoryViewController")){
			prepareItems(6);//Item category: 6 is directory
			startTransactions();
		}
		
		if(confMan.hasSection("ItemsViewController")){
			prepareItems(1);
			startTransactions();
		}
		
		if(confMan.hasSection("TourBusViewController")||confMan.hasSection("SessionsViewController")){
			prepareTour();
			startTransactions();
		}
		
		if(confMan.hasSection("AttendeesViewController")){
			prepareAttendees();
			startTransactions();
		}
		
		if(confMan.hasSection("DiscViewController")){
			prepareDiscography();
			startTransactions();
		}
		
		if(confMan.hasSection("FavoritesViewController")){
			prepareFavorites();
			startTransactions();
		}
		
		if(confMan.hasSection("FeaturesViewController")){
			prepareFeatures();
			startTransactions();
		}
		
		if(confMan.hasSection("MusicViewController")){
			prepareMusic();
			startTransactions();
		}
		
		if(confMan.hasSection("NewsViewController")){
			prepareNews();
			startTransactions();
		}
		
		if(confMan.hasSection("PhotosViewController")){
			preparePhotos();
			startTransactions();
		}
		
		if(confMan.hasSection("LocationsViewController")){
			prepareLocations();
			startTransactions();
		}
		
		// The application icon and theme backgrounds are queued for every run, whatever sections
		// are configured.
		prepareMiscellaneous();
		startTransactions();
		// After a stop or a lost network, this skips the finished flag and the finished
		// notification.
		if(!isRunning) return;
		
		// The two counts are equal only if nothing failed. For example, 120 queued units with one
		// image failing give 119 of 120, so the flag is not set.
		if(workDone.get()==totalWork) PreferenceManager.get().setBoolean("batchDownloadFinished", true);
		
		long elapsedMs = System.currentTimeMillis() - startTimeMs;
		
		// Example: 125500 ms gives 125500 / 60000 = 2 minutes and (125500 % 60000) / 1000 = 5
		// seconds.
		long minutes = elapsedMs / 60000;
		long seconds = (elapsedMs % 60000) / 1000;
		
		L.i(TAG, Strings.build("Batch download has finished in -> ", String.valueOf(minutes), " minutes, ", String.valueOf(seconds), " seconds"));
			
		// Any pending progress post is removed so it cannot replace the finished notification.
		// isRunning is cleared on the main thread together with the notification.
		handler.removeCallbacks(updateProgress);
		handler.post(new Runnable() {

			@Override
			public void run() {
				sendNotification(DOWNLOAD_FINISHED);
				BatchDownloadManager.this.isRunning = false;
			}
        	
        });
		
	}


	/**
	 * The levels run strictly in order, because the second and third levels are filled by
	 * runnables of the level before. A level left empty passes at once.
	 */
	private void startTransactions() {
		activeLevel = firstLevel;
		beginLevelAndMonitor(activeLevel);
		
		activeLevel = secondLevel;
		beginLevelAndMonitor(activeLevel);

		activeLevel = thirdLevel;
		beginLevelAndMonitor(activeLevel);
		
		// Clearing here keeps a section's transactions from running again with the next section.
		clearTransactions();
	}
	
	
	private void clearTransactions() {
		firstLevel.clear();
		secondLevel.clear();
		thirdLevel.clear();
	}

	
	/**
	 * Polls every three seconds and returns only when every transaction in the list is complete,
	 * or once the run is stopped. An empty list returns at once.
	 */
	private void beginLevelAndMonitor(List<Transaction> list) {
		runTransactions(list);
		// An interrupt during the sleep is only logged, and the loop goes on until isRunning is
		// false, so a stop ends the wait through the flag.
		while(isRunning && !isLevelFinished(list)){
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				L.w(TAG, "Batch download manager interrupted", e);
			}
		}
	}


	/**
	 * Returns true for an empty list.
	 */
	private boolean isLevelFinished(List<Transaction> list) {
		for(Transaction trx:list){
			if(!trx.isComplete()) return false;
		}
		return true;
	}
	
	
	/**
	 * Returns as soon as the thread starts. beginLevelAndMonitor does the waiting by polling each
	 * transaction's complete flag.
	 */
	private void runTransactions(final List<Transaction> list) {
		Factory.resetIdGenerator();
		
		downloadThread = ThreadFactory.newThread(new Runnable() {
			@Override public void run() {
				// A copy: after a stop the runner clears the level lists while this thread may
				// still be iterating.
				Iterator<Transaction> it = new ArrayList<Transaction>(list).iterator();
				// A stop or a lost network interrupts this thread, and the loop then stops taking
				// new transactions.
				while(it.hasNext() && !downloadThread.isInterrupted()){
					
					// Waits while more than five feeds are still unanswered. Images are loaded
					// inside executeTransaction, so they never enter running.
					while(running.size()>5){ //Limit active transactions
						Utils.sleep(250);
					}
					
					Transaction trx = it.next();
					executeTransaction(trx);
					// The network is checked after each transaction, so a lost connection ends the
					// run within about five seconds of the next dispatch.
					checkNetwork();
				}
			}
		}, Strings.build(TAG, "-> runTransactions().downloadThread"));
		
		downloadThread.setPriority(Thread.MIN_PRIORITY);
		downloadThread.start();
	}
	
	
	/**
	 * Synchronized, because both the download thread and the retry path in onDataError call this
	 * method. An image finishes inside the call, while a feed finishes later in a listener
	 * callback.
	 */
	private synchronized void executeTransaction(Transaction trx) {
		if(!isRunning) return;
		String url = trx.getUrl();
		
		switch(trx.getType()) {
		case Image:
			// A failed download still marks the image complete, so its level can finish, but it
			// does not add to workDone.
			if(!DataAccess.isOnDisk(trx.getUrl())) {
				try {
					downloadManager.loadImage(trx.getUrl());
					workDone.incrementAndGet();
				} catch(Exception e) {
					L.e(TAG, e.getMessage());
				}
				trx.setComplete(true);
			}
			else {
				trx.setComplete(true);
				workDone.incrementAndGet();
				// A progress update is posted on every fifth finished unit, so the notification is
				// not rebuilt for each image.
				if(workDone.get()%5==0) handler.post(updateProgress);
			}
			break;
		case DataFeed:
			// Added before the request goes out. The matching callback removes it, which frees a
			// slot for the throttle in runTransactions.
			running.add(trx);
			
			DataAccess da = DataAccess.newInstance();
			da.setSuspendTimeoutNotifications(true);
			da.extendTimeout(TRANSACTION_TIMEOUT);
			// The transaction id is sent as the request id. The callbacks get it back and use it
			// as an index into activeLevel.
			da.getFreshData(url, trx.getFeedType(), this, Integer.valueOf(trx.getId()));
			break;
		default:
			break;
		}
		
	}
	
	
	/**
	 * A single failed check waits five seconds and checks again. Only a second failure ends the
	 * run, marking it interrupted and interrupting both threads.
	 */
	private void checkNetwork() {
		if(!Utils.isNetworkUp()) Utils.sleep(5000);
		if(!Utils.isNetworkUp()){
			handler.removeCallbacks(updateProgress);
			handler.post(new Runnable() {
				@Override public void run() {
					sendNotification(DOWNLOAD_INTERRUPTED);
					BatchDownloadManager.this.isRunning = false;
				}
        	});
			downloadThread.interrupt();
			runnerThread.interrupt();
		}
	}

    
    @SuppressLint("InlinedApi")
	private void sendNotification(int downloadType) {
    	Context ctx = App.get();
    	mBuilder = new NotificationCompat.Builder(ctx);
		mBuilder.setSmallIcon(com.zalralor.app_518.R.drawable.ic_stat_notify_download);
		
		// The app icon is scaled to the system large-icon width, so it is not cropped or
		// stretched.
		int imgSize = (int)ctx.getResources().getDimension(android.R.dimen.notification_large_icon_width);
		Bitmap b = GraphicsHelper.getScaledBitmap(com.zalralor.app_518.R.drawable.icon, imgSize);
		mBuilder.setLargeIcon(b);
		
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setContentTitle(ctx.getString(com.zalralor.app_518.R.string.content_download));
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
			mBuilder.setChannelId(CHANNEL_ID);
		}
    	
        String tickerText          = ctx.getString(com.zalralor.app_518.R.string.downloading_all_content);
        
        // The starting state is ongoing and shows an indeterminate bar until updateProgress sets a
        // real percentage.
        if(downloadType==DOWNLOAD_STARTING) {
        	mBuilder.setOngoing(true);
        	mBuilder.setPriority(Notification.PRIORITY_HIGH);
	        mBuilder.setProgress(100, 0, true);
        } else if(downloadType==DOWNLOAD_FINISHED) {
        	tickerText = ctx.getString(com.zalralor.app_518.R.string.downloading_content_finished);
        	mBuilder.setAutoCancel(true);
        	// setProgress(0, 0, false) removes the progress bar from the notification.
        	mBuilder.setProgress(0, 0, false);
    	} else if(downloadType==DOWNLOAD_INTERRUPTED) {
    		tickerText = ctx.getString(com.zalralor.app_518.R.string.downloading_content_interrupted);
    		mBuilder.setAutoCancel(true);
    		mBuilder.setProgress(0, 0, false);
    	}
        mBuilder.setTicker(tickerText);
        
        mBuilder.setContentText(tickerText);
        
        Intent homeIntent = new Intent(ctx, HomeActivity.class);
        // Tapping brings up HomeActivity, and these flags reuse an existing instance instead of
        // stacking a new one.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, homeIntent, 0);
        mBuilder.setContentIntent(contentIntent );
        
        // Using TAG.hashCode() as the id lets updateProgress update this same notification.
        notificationMan.notify(TAG.hashCode(), mBuilder.build());
    }
	
	/**
	 * Each tab's controller is mapped to a section, and tabs with no section are dropped. One
	 * categories feed is queued per section.
	 */
	private void prepareCategories() {
		List<DataRow> list = confMan.getTabData();
		ArrayList<String> sections = new ArrayList<String>();
		for(DataRow tab:list){
			String s = ConfigManager.getSectionForCategory(tab.getValue(com.zalralor.app_518.R.string.K_TAB_CONTROLLER));
			if(!Utils.isEmpty(s)) sections.add(s);
		}
		
		for(final String section:sections){
			final Transaction trx = Factory.newTransaction(confMan.getCategoriesUrl(section), AppSections.CATEGORIES);
			firstLevel.add(trx);
			totalWork++;
			
			trx.setFinishedRunnable(new Runnable() {
				@Override public void run() {
					List<DataRow> data = trx.getResults();
					for(DataRow r:data){
						String url;
						// The featured image is queued only when present. The row image and the
						// items feed are then handled separately, and the items feed needs both a
						// category id and a URL.
						url = r.getValue(com.zalralor.app_518.R.string.K_FEATURED_IMAGE);
						if(!Utils.isEmpty(url)) {
							secondLevel.add(Factory.newTransaction(url, Type.Image));
							totalWork++;
						}
						url = r.getValue(com.zalralor.app_518.R.string.K_ROW_IMAGE);
						secondLevel.add(Factory.newTransaction(url, Type.Image));
						totalWork++;
						
						String categoryId = r.getValue(com.zalralor.app_518.R.string.K_ID);
						String itemsUrl = confMan.getCategorizedSectionUrl(section, categoryId);
						if(!Utils.isEmpty(categoryId) && !Utils.isEmpty(itemsUrl)){
							Transaction t = Factory.newTransaction(itemsUrl, "Items");
							secondLevel.add(t);
							totalWork++;
						}
					}
					
				}
				
			});
		}
	}
	
	/**
	 * A single attendees feed is queued. Its runnable adds each row's list image and, when a
	 * country is set, that country's flag image.
	 */
	private void prepareAttendees() {
		final Transaction trx = Factory.newTransaction(confMan.getAttendeesUrl("0"), AppSections.ATTENDEES);
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override public void run() {
				List<DataRow> data = trx.getResults();
				for(DataRow r:data){
					final String url = UrlUtils.getListImageUrl(r);
					Transaction t = Factory.newTransaction(url, Type.Image);
					secondLevel.add(t);
					totalWork++;
					
					String country = r.getValue(com.zalralor.app_518.R.string.K_COUNTRY);
					if(!Utils.isEmpty(country)) {
						country = confMan.getFlagUrl(country);
						t = Factory.newTransaction(country, Type.Image);
						secondLevel.add(t);
						totalWork++;
					}
				}
			}
		});
	}
	
	
	/**
	 * For every news row the runnable queues the model's featured image if present, an image
	 * chosen by row type, and a NEWS_DETAIL feed.
	 */
	private void prepareNews() {
		final Transaction trx = Factory.newTransaction(confMan.getNewsUrl(1, "0"), AppSections.NEWS);
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override public void run() {
				NewsModel model = (NewsModel) trx.getDataModel();
				List<DataRow> data = trx.getResults();
				for(DataRow r:data){
					String url = model.getFeaturedImageUrl();
					if(!Utils.isEmpty(url)){
						Transaction t = Factory.newTransaction(url, Type.Image);
						secondLevel.add(t);
						totalWork++;
					}
					
					// Twitter rows use the detail image URL, and all other rows use the list image
					// URL.
					boolean isTwitter = NewsModel.NewsTypes.twitter.toString().equals(model.getType(r));
					
					url = isTwitter ? UrlUtils.getDetailImageUrl(r) : UrlUtils.getListImageUrl(r);
					Transaction t = Factory.newTransaction(url, Type.Image);
					secondLevel.add(t);
					totalWork++;
					
					url = confMan.getNewsDetailUrl(r.getValue(com.zalralor.app_518.R.string.K_GUID));
					final Transaction detail = Factory.newTransaction(url, AppSections.NEWS_DETAIL);
					secondLevel.add(detail);
					totalWork++;
					
					// Only Twitter details get a runnable, which queues the list image of the
					// first detail row on the third level.
					if(isTwitter){
						detail.setFinishedRunnable(new Runnable() {
							@Override public void run() {
								DataRow data = detail.getResults().get(0);
								String url = UrlUtils.getListImageUrl(data);
								
								Transaction t = Factory.newTransaction(url, Type.Image);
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
	 * Each photo row adds its detail and list images. A row with no detail image adds neither.
	 */
	private void preparePhotos() {
		final Transaction trx = Factory.newTransaction(confMan.getPhotosUrl("0"), AppSections.PHOTOS);
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override public void run() {
				List<DataRow> data = trx.getResults();
				for(DataRow r:data){
					String url = UrlUtils.getDetailImageUrl(r);
					if(Utils.isEmpty(url)) continue;
					
					Transaction t = Factory.newTransaction(url, Type.Image);
					secondLevel.add(t);
					totalWork++;
					
					t =  Factory.newTransaction(UrlUtils.getListImageUrl(r), Type.Image);
					secondLevel.add(t);
					totalWork++;
				}
			}
		});
	}
	
	
	/**
	 * Queues one image per feature row, taken from its image URL field.
	 */
	private void prepareFeatures() {
		final Transaction trx = Factory.newTransaction(confMan.getFeaturesUrl("0"), AppSections.FEATURES);
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override public void run() {
				List<DataRow> data = trx.getResults();
				for(DataRow r:data){
					String url = r.getValue(com.zalralor.app_518.R.string.K_IMGURL);
				
					Transaction t = Factory.newTransaction(url, Type.Image);
					secondLevel.add(t);
					totalWork++;
				}
			}
		});
	}
	
	/**
	 * Each location adds its icon and a detail feed on the second level. The detail's first row
	 * then adds its image on the third level.
	 */
	private void prepareLocations() {
		final Transaction trx = Factory.newTransaction(confMan.getLocationsUrl(null,null,"0",null), AppSections.LOCATIONS);
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override public void run() {
				List<DataRow> data = trx.getResults();
				for(DataRow r:data){
					String url = r.getValue(com.zalralor.app_518.R.string.K_ICON_IMGURL);
					Transaction t = Factory.newTransaction(url, Type.Image);
					secondLevel.add(t);
					totalWork++;
					
					url = confMan.getLocationsDetailUrl(r.getValue(com.zalralor.app_518.R.string.K_ID));
					final Transaction t2 = Factory.newTransaction(url, AppSections.LOCATIONS_DETAIL);
					secondLevel.add(t2);
					totalWork++;
					
					t2.setFinishedRunnable(new Runnable() {
						@Override public void run() {
							DataRow d = t2.getResults().get(0);
							String img = d.getValue(com.zalralor.app_518.R.string.K_IMGURL);
							Transaction t3 = Factory.newTransaction(img, Type.Image);
							thirdLevel.add(t3);
							totalWork++;
						}
					});
				}
			}
		});
	}

	/**
	 * Queues one image per favorites row.
	 */
	private void prepareFavorites() {
		final Transaction trx = Factory.newTransaction(confMan.getFavoritesUrl("index", null), AppSections.FAVORITES);
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				List<DataRow> data = trx.getResults();
				for(DataRow r:data){
					String url = r.getValue(com.zalralor.app_518.R.string.K_IMGURL);
					Transaction t = Factory.newTransaction(url, Type.Image);
					secondLevel.add(t);
					totalWork++;
				}
			}
		});
	}	
	
	/**
	 * Each tour row adds a detail feed. The detail's runnable adds the flyer image of its first
	 * row on the third level.
	 */
	private void prepareTour() {
		final Transaction trx = Factory.newTransaction(confMan.getToursUrl("0", 1, "", ""), AppSections.TOUR);
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override public void run() {
				List<DataRow> data = trx.getResults();
				for(DataRow r:data){
					String guid = r.getValue(com.zalralor.app_518.R.string.K_GUID);
					final Transaction detail = Factory.newTransaction(confMan.getToursDetailUrl(guid), AppSections.TOUR_DETAIL);
					secondLevel.add(detail);
					totalWork++;
					
					detail.setFinishedRunnable(new Runnable() {
						@Override public void run() {
							DataRow r = detail.getResults().get(0);
							String flyerUrl = r.getValue(com.zalralor.app_518.R.string.K_FLYER_IMAGE);
							Transaction t    = Factory.newTransaction(flyerUrl, Type.Image);
							thirdLevel.add(t);
							totalWork++;
						}
					});
				}
			}
		});
	}
	
	@SuppressWarnings("unused")
	private void prepareRoster() {
		final Transaction trx = Factory.newTransaction(confMan.getRosterUrl("0"), AppSections.ROSTER);
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override public void run() {
				List<DataRow> data = trx.getResults();
				for(DataRow r:data){
					String url = r.getValue(com.zalralor.app_518.R.string.K_HEADSHOT);
					Transaction t = Factory.newTransaction(url, Type.Image);
					secondLevel.add(t);
					totalWork++;
				}
			}
		});
	}
	
	/**
	 * Each discography row adds its cover image and a detail feed. The detail's first row then
	 * adds its cover image on the third level.
	 */
	private void prepareDiscography() {
		final Transaction trx = Factory.newTransaction(confMan.getDiscographyUrl("0"), AppSections.DISCOGRAPHY);
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override public void run() {
				List<DataRow> data = trx.getResults();
				for(DataRow r:data){
					String url = r.getValue(com.zalralor.app_518.R.string.K_CFIMAGE);
					Transaction t = Factory.newTransaction(url, Type.Image);
					secondLevel.add(t);
					totalWork++;
					
					url = confMan.getDiscographyDetailUrl(r.getValue(com.zalralor.app_518.R.string.K_GUID));
					final Transaction detail = Factory.newTransaction(url, "DiscographyDetailActivity");					
					secondLevel.add(detail);
					totalWork++;
					
					detail.setFinishedRunnable(new Runnable() {
						@Override public void run() {
							String cfi = detail.getResults().get(0).getValue(com.zalralor.app_518.R.string.K_CFIMAGE);
							Transaction t = Factory.newTransaction(cfi, Type.Image);
							thirdLevel.add(t);
							totalWork++;
						}
					});
				}
			}
		});
	}
	

	/**
	 * Item categories 1, 5, 6
	 * 
	 * @param itemCategory
	 */
	private void prepareItems(final int itemCategory) {
		// Each item row adds its image and a detail feed. The detail's first row adds its image
		// plus every image embedded in its description HTML on the third level.
		final Transaction trx = Factory.newTransaction(confMan.getItemsUrl(itemCategory, "0"), "Items");
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override public void run() {
				List<DataRow> data = trx.getResults();
				
				for(DataRow r:data){
					String url = r.getValue(com.zalralor.app_518.R.string.K_IMG);
					Transaction t = Factory.newTransaction(url, Type.Image);
					secondLevel.add(t);
					totalWork++;
					
					url = confMan.getItemsDetailUrl(r.getValue(com.zalralor.app_518.R.string.K_GUID));
					final Transaction detail = Factory.newTransaction(url, AppSections.ITEMS_DETAIL);					
					secondLevel.add(detail);
					totalWork++;
					
					detail.setFinishedRunnable(new Runnable() {
						@Override public void run() {
							String img = detail.getResults().get(0).getValue(com.zalralor.app_518.R.string.K_IMG);
							Transaction t = Factory.newTransaction(img, Type.Image);
							thirdLevel.add(t);
							totalWork++;
							
							// Also fetch images embedded in the description HTML
							String desc = detail.getResults().get(0).getValue(com.zalralor.app_518.R.string.K_DESCRIPTION);
							if(TextUtils.isEmpty(desc)) return;
							// Group 1 captures the src value in single or double quotes. For
							// example, <img class="a" src='pic.png'> yields pic.png.
							Pattern tag = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*(?:>.*?</img>|>)");
							Matcher m = tag.matcher(desc);
							// Each match queues another image, so one description can add several
							// units of work.
							while(m.find()){
								if(!TextUtils.isEmpty(m.group(1))){
									Transaction t2 = Factory.newTransaction(m.group(1), Type.Image);
									thirdLevel.add(t2);
									totalWork++;
								}
							}
						}
					});
				}
			}
		});
	}
	
	
	@SuppressWarnings("unused")
	private void prepareMenus() {
		final Transaction trx = Factory.newTransaction(confMan.getMenusUrl("index", null), AppSections.MENUS);
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override public void run() {
				List<DataRow> data = trx.getResults();
				for(DataRow r:data){
					String url = confMan.getMenusUrl("section", r.getValue(com.zalralor.app_518.R.string.K_GUID));
					final Transaction detail = Factory.newTransaction(url, AppSections.MENUS_SECTION);
					firstLevel.add(detail);
					totalWork++;
					
					detail.setFinishedRunnable(new Runnable() {
						@Override public void run() {
							List<DataRow> data = trx.getResults();
							for(DataRow r:data){
								Transaction t = new Transaction();
								t.setFeedType(AppSections.MENUS_ITEM_DETAIL);
								String url = confMan.getMenusUrl("itemDetail", r.getValue(com.zalralor.app_518.R.string.K_GUID));
								t.setUrl(url);
								firstLevel.add(t);
								totalWork++;
							}
						}
					});
				}
			}
		});
	}
	
	
	@SuppressWarnings("unused")
	private void prepareTopUsers() {
		prepareTopUserFiltered(com.zalralor.app_518.R.string.ALL);
		prepareTopUserFiltered(com.zalralor.app_518.R.string.MONTHLY);
		prepareTopUserFiltered(com.zalralor.app_518.R.string.WEEKLY);
		prepareTopUserFiltered(com.zalralor.app_518.R.string.DAILY);
	}
	
	
	private void prepareTopUserFiltered(final int periodId) {
		final Transaction trx = Factory.newTransaction(confMan.getTopUsersUrl(Keys.get(periodId), 1), AppSections.TOP_USERS);
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override public void run() {
				List<DataRow> data = trx.getResults();
				
				for(DataRow r:data){
					String url = r.getValue(com.zalralor.app_518.R.string.K_PROFILE_IMAGE);
					Transaction t = Factory.newTransaction(url, Type.Image);
					secondLevel.add(t);
					totalWork++;
				}
			}
		});
	}
	
	
	/**
	 * Queues the model header image when the model has one. Each row then adds a music detail feed
	 * whose first row gives a list image on the third level.
	 */
	private void prepareMusic() {
		final Transaction trx = Factory.newTransaction(confMan.getMusicUrl("0"), AppSections.MUSIC);
		firstLevel.add(trx);
		totalWork++;
		
		trx.setFinishedRunnable(new Runnable() {
			@Override public void run() {
				MusicModel model = (MusicModel) trx.getDataModel();
				if(model!=null && !Utils.isEmpty(model.getHeader())) {
					Transaction t = Factory.newTransaction(model.getHeader(), Type.Image);
					secondLevel.add(t);
					totalWork++;
				}
				
				List<DataRow> data = trx.getResults();
				for(DataRow r:data){
					String url = confMan.getMusicDetailUrl(r.getValue(com.zalralor.app_518.R.string.K_GUID));
					final Transaction detail = Factory.newTransaction(url, AppSections.MUSIC_DETAIL);					
					secondLevel.add(detail);
					totalWork++;
					
					detail.setFinishedRunnable(new Runnable() {
						@Override public void run() {
							DataRow data = detail.getResults().get(0);
							String url = UrlUtils.getListImageUrl(data);
							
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
	 * App icon and any other images 
	 * 
	 **/
	private void prepareMiscellaneous() {
		// Every entry here goes straight to the first level, since none of them depends on another
		// feed.
		String appIcon = confMan.getApplicationImageUrl(IMG_WIDTH, IMG_HEIGHT);
		Transaction t = Factory.newTransaction(appIcon, Type.Image);
		firstLevel.add(t);
		totalWork++;
		
		List<String> urls = ThemeManager.get().getBackgroundUrls();
		for(String url:urls){
			t = Factory.newTransaction(url, Type.Image);
			
			firstLevel.add(t);
			totalWork++;
		}
	}


	/**
	 * Compares by identity, so only the level lists of the current run match. Any other value logs
	 * just the prefix.
	 */
	private String buildLevelLogString() {
		StringBuilder sb = new StringBuilder("Active Level: ");
		if(activeLevel==firstLevel) sb.append("1st level");
		else if(activeLevel==secondLevel) sb.append("2nd level");
		else if(activeLevel==thirdLevel) sb.append("3rd level");
		return sb.toString();
	}

	/**
	 * Log work performed.
	 */
	private void logWork() {
		L.d(TAG, Strings.build("Batch work done: ", String.valueOf(workDone.get()), " of ", String.valueOf(totalWork)));
	}


	/**********************************************************
	 * Handler section
	 **********************************************************/
	private Runnable updateProgress = new Runnable(){
		@Override public void run() {
			// Example: 37 done of 120 gives 37 / 120 ≈ 0.3083. Rounded half-up to two places that
			// is 0.31, times 100 gives 31.
			BigDecimal bdn = new BigDecimal(workDone.get());
			BigDecimal bddenom  = new BigDecimal(totalWork);
			BigDecimal percent = bdn.divide(bddenom, 2, BigDecimal.ROUND_HALF_UP);
			percent = percent.multiply(new BigDecimal(100));
			int p = percent.intValue();
			
			// Values above 95 are dropped, so the bar stays at its last value until the finished
			// notification replaces it.
			if(p>95) return;
			
			if(mBuilder!=null){
				mBuilder.setProgress(100, p, false);
				notificationMan.notify(TAG.hashCode(), mBuilder.build());
			}
		}
	};

	
	/**********************************************************
	 * Start OnDataReadyListener section
	 **********************************************************/
	@Override public void onDataError(Exception e, String feedType, Object requestId) {
		// The request id is read as a position in the active level list. A bad id or cast is
		// caught below and only logged.
		int id = 0;
		try {
			id  = (Integer)requestId;
			Transaction t = activeLevel.get(id);
			running.remove(t);
			// The first failure sends the transaction again. A second failure marks it complete
			// without counting it as done.
			if(!retries.contains(t)) {
				L.w(TAG, "Retrying batch transaction: " + t.getUrl());
				retries.add(t);
				executeTransaction(t);
			} else {
				L.e(TAG, "Batch transaction failed: " + t.getUrl());
				
				logWork();
				t.setComplete(true);
				L.e(TAG, buildLevelLogString(), e);
				if(workDone.get()%5==0) handler.post(updateProgress);
			}
		} catch (Exception e2){
			// The transaction is not marked complete here, so the monitor waits on its level until
			// the run stops.
			L.e(TAG, buildLevelLogString(), e2);
		}
	}

	
	/**
	 * Counts the unit and stores its rows and model, then runs its finished runnable so follow-up
	 * work joins the next level before this transaction is marked complete.
	 */
	@Override
	public void onDataReady(Object dataModel, String feedType, Object requestId) {
		try {
			workDone.incrementAndGet();
			logWork();
			
			int id = (Integer) requestId;
			// Resolved the same way as in onDataError, using the request id as a position in
			// activeLevel.
			Transaction t = activeLevel.get(id);
			running.remove(t);
			
			
			// Only row-based models add to the results. Other models leave the list as it was, so
			// runnables that read it see it empty.
			if(dataModel instanceof AbstractDataRowModel){
				AbstractDataRowModel model = (AbstractDataRowModel)dataModel;
				t.getResults().addAll(model.getData());
				L.v(TAG, "Model count: type=" + feedType + ", count=" + t.getResults().size());
			}
			
			// Stored before the runnable runs, because the news and music runnables read it
			// through getDataModel.
			t.setDataModel(dataModel);
	
			Runnable r = t.getFinishedRunnable();
			try {
				if(r!=null) r.run();
			} finally {
				// A runnable that throws, such as on a detail feed without rows, still ends the
				// transaction, so its level can finish.
				t.setComplete(true);
			}
			// A progress update is posted only when the done count lands on a multiple of five.
			if(workDone.get()%5==0) handler.post(updateProgress);
			
		} catch(Exception e){
			L.e(TAG, buildLevelLogString(), e);
		}
	}


}
