/*
 * A base list screen that shows the items of one feed channel from a content provider and
 * refreshes them through YouTubeService. loadFeed inserts the feed URL as a channel, reads its
 * last_update, and starts the service when forced or when the data is stale, then registers
 * responseReceiver to wait for the finished broadcast. A CursorLoader with id 1 passes the rows
 * for channelId to the list through swapCursor. The two receivers switch the refresh menu item
 * between a progress view and its normal state, and refreshing holds that state until the menu
 * exists; onPause tears the receivers and service down, and onResume registers and loads again.
 */
package com.mivorio.dev295341.app794002;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity
		implements LoaderManager.LoaderCallbacks {

	/**
	 * Supplied by the subclass; a null or empty value turns off both loadFeed and the loader.
	 */
	private String feedUrl;
	/**
	 * Stays -1 until loadFeed parses the id from the channel URI returned by the provider.
	 */
	private long channelId = -1L;
	int adId = -1;
	/**
	 * True means the progress view is owed to the refresh item once onCreateOptionsMenu finds it.
	 */
	private boolean refreshing;
	private MenuItem refreshItem;
	/**
	 * Non-null while a refresh is in flight; loadFeed returns early in that case so two refreshes
	 * never overlap.
	 */
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;

	protected abstract String getFeedUrl();

	protected abstract void showLoadingState();

	protected abstract void hideLoadingState();

	/**
	 * Puts the progress layout on the refresh item; before the menu exists it only sets refreshing
	 * so the layout is applied later.
	 */
	protected final void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	/**
	 * Restores the normal item, lets the subclass hide its loading view, and clears the pending
	 * flag.
	 */
	protected final void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
		}
		hideLoadingState();
		refreshing = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		feedUrl = getFeedUrl();
		if (adId == -1) {
			adId = AppUtils.getActivityIndex(this, getClass().getName());
		}
		registerStartReceiver();
		// Must run before initLoader, because the loader query reads the channelId that loadFeed
		// sets.
		loadFeed(false);
		if ((feedUrl != null) && (!feedUrl.equals(""))) {
			getSupportLoaderManager().initLoader(1, null, this);
		}
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id,
			Bundle args) {
		String[] projection = { "_id",
				"title", "video_id",
				"description", "pubdate",
				"thumb" };

		String channel = Long.toString(channelId);
		String selection = "channel_id = ?";
		String[] selectionArgs = { channel };

		// A date stored under the channel id limits rows to those updated on or after it; for
		// channel 7 with date D the selection becomes "channel_id = ? AND last_update >= ?" with
		// args {"7", D}.
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev295341.app794002.YouTubeRefreshDates", Context.MODE_PRIVATE);
		String dateText = null;
		if (preferences != null) {
			dateText = preferences.getString(channel, null);
		}
		if (dateText != null) {
			selection = selection + " AND last_update >= ?";
			String[] oldSelectionArgs = selectionArgs;
			// The new array has 1 + 1 = 2 slots: the channel id is copied to index 0 and the date
			// goes into the last index, 1.
			selectionArgs = new String[selectionArgs.length
					+ oldSelectionArgs.length];
			System.arraycopy(oldSelectionArgs, 0, selectionArgs, 0,
					oldSelectionArgs.length);
			selectionArgs[(selectionArgs.length - 1)] = dateText;
		}

		return new CursorLoader(this,
				FeedContract.Items.CONTENT_URI, projection, selection,
				selectionArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		// Applies a progress state that was requested before the menu existed.
		refreshItem = menu.findItem(R.id.refresh);
		if (refreshing) {
			hideRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader,
			Object objData) {
		Cursor data = (Cursor) objData;
		int id = loader.getId();
		// Rows from any loader other than id 1 are ignored.
		if (id != 1) {
			return;
		}
		swapCursor(data);

	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Releases the cursor when the loader resets.
		swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// A forced refresh skips the age check and does not call showLoadingState.
			loadFeed(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any refresh in flight is abandoned here, and clearing responseReceiver lets loadFeed in
		// onResume start a new one.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		showRefreshItem();
		Intent feedService = new Intent(this, YouTubeService.class);
		stopService(feedService);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerStartReceiver();
		loadFeed(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public final void loadFeed(boolean forceRefresh) {
		// Returns at once while a refresh is pending or when there is no feed URL.
		if ((responseReceiver != null) || (feedUrl == null)
				|| (feedUrl.equals(""))) {
			return;
		}
		boolean performRefresh = false;
		ContentResolver contentResolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("title", feedUrl);
		values.put("link", feedUrl);
		// The channel id is parsed from this returned URI with ContentUris.parseId.
		Uri channelUri = contentResolver.insert(
				FeedContract.Channels.CONTENT_URI, values);
		String now = DateParser.now();

		Cursor cursor = contentResolver.query(channelUri, null, null, null,
				null);
		// If the channel row cannot be read, performRefresh stays false and no service is started.
		if ((cursor != null) && (cursor.moveToFirst())) {
			channelId = ContentUris.parseId(channelUri);
			if (forceRefresh) {
				performRefresh = true;
			}
			if (!performRefresh) {
				int index = cursor
						.getColumnIndexOrThrow("last_update");
				String lastUpdateText = cursor.getString(index);
				// Defaults to true, so a missing, empty or unparseable last_update causes a
				// refresh.
				boolean dateTest = true;
				// Refresh only when the last update is more than five minutes old
				if ((lastUpdateText != null) && (!lastUpdateText.equals(""))) {
					Date lastUpdate = DateParser.parse(lastUpdateText);
					if (lastUpdate != null) {
						Calendar ref = Calendar.getInstance();
						ref.setTime(lastUpdate);
						ref.add(Calendar.MINUTE, 5);
						Date date5minutesLater = ref.getTime();
						Date today = DateParser.parse(now);
						// Starts at -1, so an unparseable current time also refreshes. With a last
						// update at 10:00 and now at 10:07, 10:05 is before 10:07 and a refresh
						// runs; at 10:03 it does not.
						int compareResult = -1;
						if ((date5minutesLater != null) && (today != null)) {
							compareResult = date5minutesLater
									.compareTo(today);
						}
						if (compareResult < 0) {
							dateTest = true;
						} else {
							dateTest = false;
						}
					}
				}
				performRefresh = dateTest;
			}
			cursor.close();
		}
		if (performRefresh) {
			if (!forceRefresh) {
				showLoadingState();
			}
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app794002.intent.action.FEED_PROCESSED");
			filter.addCategory("android.intent.category.DEFAULT");
			responseReceiver = new YouTubeResponseReceiver();
			registerReceiver(responseReceiver, filter);
			ContentValues updateValues = new ContentValues();
			// last_update is blanked before the service starts, so an interrupted refresh leaves
			// no timestamp and the next loadFeed refreshes again.
			updateValues.put("last_update", "");
			contentResolver.update(FeedContract.Channels.CONTENT_URI,
					updateValues, "_id=?", new String[] { "" + channelId });
			Intent feedService = new Intent(this, YouTubeService.class);
			feedService.putExtra("URL", feedUrl);
			feedService.putExtra("CHANNEL_ID", channelId);
			// The service receives the URL, the channel id and a flag to remove items missing from
			// the feed.
			feedService.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
			startService(feedService);
		} else {
			unregisterResponseReceiver();
		}
	}

	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	private void registerStartReceiver() {
		if (startReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app794002.intent.action.FEED_STARTING");
			filter.addCategory("android.intent.category.DEFAULT");
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}

	/**
	 * Handles broadcasts for the current feedUrl: a STARTING broadcast shows progress, and any
	 * other one finishes the refresh by restoring the item, unregistering itself and stamping
	 * last_update.
	 */
	public class YouTubeResponseReceiver extends BroadcastReceiver {
		public YouTubeResponseReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			String action = intent.getAction();
			if (action.equals("com.mivorio.dev295341.app794002.intent.action.FEED_STARTING")) {
				hideRefreshItem();
				return;
			} else if ((url != null) && (url.equals(feedUrl))) {
				if (starting) {
					hideRefreshItem();
					return;
				} else {
					showRefreshItem();

					unregisterResponseReceiver();
					String now = DateParser.now();
					ContentResolver contentResolver = getContentResolver();
					ContentValues updateValues = new ContentValues();
					// Stamping the current time makes loadFeed(false) skip refreshing for the next
					// five minutes.
					updateValues.put("last_update", now);
					contentResolver.update(FeedContract.Channels.CONTENT_URI,
							updateValues, "_id=?",
							new String[] { "" + channelId });

					return;
				}

			}
		}
	}

	/**
	 * Registered from onCreate or onResume until onPause; shows progress when the service
	 * announces that this feed has started.
	 */
	public class YouTubeStartReceiver extends BroadcastReceiver {
		public YouTubeStartReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if ((url == null) || (!url.equals(feedUrl))) {
				return;
			}
			hideRefreshItem();
		}
	}
}
