/*
 * Keeps a per-file audio cache index and runs the jobs that fill it, answering every CacheIndex
 * query by forwarding to the current cache object. It returns a neutral default whenever that
 * object is null. Downloads, cache saves and cache loads run in other services. Their result
 * broadcasts come back through three receivers, which update the index and re-broadcast under this
 * service's own AudioCache actions. Switching cache files is a chain: save the current file, and
 * when the saver reports back, load the pending one. The loader then swaps in a new cache object,
 * so the status listener has to be attached again after every load.
 */
package com.mivorio.dev295341.app794002;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev295341.app794002.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * The CacheIndex methods below all forward to cache. When cache is null (after onDestroy), they
 * fall back to false, NONE, an empty string, CacheItem.empty() or -1.
 */
public class AudioCacheService extends Service implements CacheIndex {

	/**
	 * Replaced wholesale by the parcel in each LOADED broadcast, and set to null in onDestroy.
	 * Code that holds a reference to it can go stale.
	 */
	private CacheIndex cache = new AudioCacheMap();

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Only savingFile is read by the code. It lets a receiver match a saver result to the save in
	 * progress and blocks a second save of the same file.
	 */
	private boolean saving;
	private String savingFile;

	/**
	 * Same role as the saving pair, for loads. A loader result whose filename differs from
	 * loadingFile is ignored.
	 */
	private boolean loading;
	private String loadingFile;

	/**
	 * Name of the cache file that cache was last loaded from. It stays empty until the first
	 * LOADED, so onDestroy saves nothing before that.
	 */
	private String currentFile = "";

	// Cache file to load once the current save has finished.
	private String pendingFile = "";

	public AudioCacheService() {
	}

	/**
	 * Outside observer. It gets every status change after the broadcast for that change has been
	 * sent.
	 */
	private CacheListener listener;

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setHasFile(String file, boolean hasFile) {
		if (cache != null) {
			cache.setHasFile(file, hasFile);
		}
	}

	@Override
	public final void setStatus(String file, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(file, status);
		}
	}

	@Override
	public final boolean contains(String file) {
		if (cache != null) {
			return cache.contains(file);
		}
		return false;
	}

	@Override
	public final boolean hasFile(String file) {
		if (cache != null) {
			return cache.hasFile(file);
		}
		return false;
	}

	@Override
	public final CacheStatus getStatus(String file) {
		if (cache != null) {
			return cache.getStatus(file);
		}
		return CacheStatus.NONE;
	}

	@Override
	public final String getLocalPath(String file) {
		if (cache != null) {
			return cache.getLocalPath(file);
		}
		return "";
	}

	@Override
	public final String createFilename(String file) {
		if (cache != null) {
			return cache.createFilename(file);
		}
		return "";
	}

	@Override
	public final String getFilename(String file) {
		if (cache != null) {
			return cache.getFilename(file);
		}
		return "";
	}

	@Override
	public final String getCacheDirPath() {
		if (cache != null) {
			return cache.getCacheDirPath();
		}
		return "";
	}

	@Override
	public final void setFilename(String path, String filename) {
		if (cache != null) {
			cache.setFilename(path, filename);
		}
	}

	@Override
	public final CacheItem getItem(String path) {
		if (cache != null) {
			return cache.getItem(path);
		}
		return CacheItem.empty();
	}

	@Override
	public final void setSize(String file, int size) {
		if (cache != null) {
			cache.setSize(file, size);
		}
	}

	@Override
	public final void setSizeAndStatus(String file, int size, CacheStatus status) {
		if (cache != null) {
			cache.setSizeAndStatus(file, size, status);
		}
	}

	@Override
	public final int getSize(String path) {
		if (cache != null) {
			return cache.getSize(path);
		}
		// -1 rather than 0, so callers can tell "no cache" apart from a zero-length entry.
		return -1;
	}

	private final Handler handler = new Handler();

	/**
	 * Turns FileDownloader broadcasts into index updates and AudioCache broadcasts. A URI that is
	 * missing, empty or not already in the index is ignored, so downloads started outside this
	 * service leave no trace.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileFrom = i.getStringExtra(extra.FROM_URI);
				if ((fileFrom != null) && (fileFrom.length() > 0) && cache.contains(fileFrom)) {
					String fileTo = i.getStringExtra(extra.TO_PATH);

					// setStatus goes through the cache listener, so a STATUS_CHANGE broadcast goes
					// out before the DOWNLOADING one below.
					cache.setStatus(fileFrom, CacheStatus.DOWNLOADING);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_DOWNLOADING);
					intent.addCategory(AudioCacheService.CATEGORY_NONE);
					intent.putExtra(extra.FROM_URI, fileFrom);
					intent.putExtra(extra.TO_PATH, fileTo);

					sendBroadcast(intent);
				}
			}
			// This test starts a new if chain, separate from the DOWNLOADING check above. The
			// CANCELLED and ERROR branches hang off it.
			if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fileFrom = i.getStringExtra(extra.FROM_URI);
				if ((fileFrom != null) && (fileFrom.length() > 0) && cache.contains(fileFrom)) {
					String fileTo = i.getStringExtra(extra.TO_PATH);

					// hasFile is set before the status, so a listener that reacts to DOWNLOADED
					// already sees the file as present.
					cache.setHasFile(fileFrom, true);
					cache.setStatus(fileFrom, CacheStatus.DOWNLOADED);

					// The autoplay flag is passed through from the download request. download()
					// put it on the FileDownloader intent.
					boolean autoplay = i.getBooleanExtra(AudioCacheService.extra.AUTOPLAY, false);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_DOWNLOADED);
					intent.addCategory(AudioCacheService.CATEGORY_NONE);
					intent.putExtra(extra.FROM_URI, fileFrom);
					intent.putExtra(extra.TO_PATH, fileTo);
					intent.putExtra(AudioCacheService.extra.AUTOPLAY, autoplay);

					sendBroadcast(intent);
				}
			} else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileFrom = i.getStringExtra(extra.FROM_URI);
				if ((fileFrom != null) && (fileFrom.length() > 0) && cache.contains(fileFrom)) {
					cache.setStatus(fileFrom, CacheStatus.CANCELLED);
				}
			} else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileFrom = i.getStringExtra(extra.FROM_URI);
				if ((fileFrom != null) && (fileFrom.length() > 0) && cache.contains(fileFrom)) {
					cache.setStatus(fileFrom, CacheStatus.ERROR);

					// When the downloader gave a message, it goes out with the URI. Without one,
					// only a generic error without a URI is sent.
					String errorMessage = i.getStringExtra(extra.ERROR_MESSAGE);
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						Intent intent = new Intent();
						intent.setAction(BROADCAST_ERROR);
						intent.addCategory(AudioCacheService.CATEGORY_NONE);
						intent.putExtra(extra.ERROR_MESSAGE, errorMessage);
						intent.putExtra(extra.FROM_URI, fileFrom);

						sendBroadcast(intent);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Completes a save started by startSave. Each of the three outcomes ends the same way: clear
	 * the saving state, then start any load queued by switchCacheFile. A failed or cancelled save
	 * still lets the switch go ahead.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			if ("com.mivorio.dev295341.app794002.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = i.getStringExtra(extra.FILENAME);
				// Matching on savingFile drops results from saves this service did not start, or
				// from an earlier save it has stopped tracking.
				if ((file != null) && file.equals(savingFile)) {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_SAVED);
					intent.addCategory(AudioCacheService.CATEGORY_NONE);
					intent.putExtra(extra.FILENAME, file);
					sendBroadcast(intent);

					saving = false;
					savingFile = "";

					// Example: with currentFile "a", switchCacheFile("b") sets pendingFile to "b"
					// and saves "a". Here SAVED for "a" calls startLoad("b"). The reset after the
					// call also clears "b" in cases where startLoad declined to start.
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = i.getStringExtra(extra.FILENAME);
				if ((file != null) && file.equals(savingFile)) {
					broadcastCancelled(file);

					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = i.getStringExtra(extra.FILENAME);
				if ((file != null) && file.equals(savingFile)) {
					broadcastError();

					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Completes a load started by startLoad. On success it adopts the cache object carried in the
	 * broadcast and marks that file as current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			if ("com.mivorio.dev295341.app794002.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = i.getStringExtra(extra.FILENAME);
				if ((file != null) && file.equals(loadingFile)) {
					currentFile = file;

					// The parceled map replaces the old object outright. Entries in the old one
					// that were not saved are dropped, and its listener stays on the discarded
					// object.
					cache = i.getParcelableExtra(extra.AUDIO_CACHE);

					if (file.equals(pendingFile)) {
						pendingFile = "";
					}

					// The new object has no listener yet. Without this, status changes after a
					// load would reach neither STATUS_CHANGE receivers nor listener.
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String path, CacheStatus status) {
							broadcastStatusChange(path, status);
							if (listener != null) {
								listener.onStatusChanged(path, status);
							}
						}
					});

					Intent intent = new Intent();
					intent.setAction(BROADCAST_LOADED);
					intent.addCategory(AudioCacheService.CATEGORY_NONE);
					intent.putExtra(extra.FILENAME, file);
					sendBroadcast(intent);

					// The loading state is cleared only after the LOADED broadcast. While
					// receivers of that broadcast run, loadingFile still names this file.
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = i.getStringExtra(extra.FILENAME);
				if ((file != null) && file.equals(loadingFile)) {
					broadcastCancelled(file);

					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = i.getStringExtra(extra.FILENAME);
				if ((file != null) && file.equals(loadingFile)) {
					broadcastError();

					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent i) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// The system creates the app's external files folder, which holds the audio_cache folder.
		getExternalFilesDir(null);
		// Any cache set earlier is normally still the new map from the field initializer. A null
		// one, or the shared AudioCacheMap.INSTANCE, is replaced by a map owned by this service.
		if (cache == null || cache == AudioCacheMap.INSTANCE) {
			cache = new AudioCacheMap();
		}

		// Every index status change becomes a STATUS_CHANGE broadcast first and then a call on the
		// outside listener, if one is set.
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String path, CacheStatus status) {
				broadcastStatusChange(path, status);
				if (listener != null) {
					listener.onStatusChanged(path, status);
				}
			}
		});

		// Each receiver is created and registered only while its field is null. onDestroy clears
		// the fields, so a later onCreate registers them again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
			// Each filter also lists the DEFAULT category so broadcasts tagged with it still
			// match. Every broadcast this service sends carries that category too.
			filter.addCategory(CATEGORY_NONE);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(CATEGORY_NONE);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);

				saving = false;
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(CATEGORY_NONE);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);

				loading = false;
				loadingFile = "";
			}
		}

	}

	/**
	 * From Android 13 (API 33) a flag stating export is required for these runtime registrations.
	 * NOT_EXPORTED keeps other apps' broadcasts out. Older versions take no flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Teardown order matters. Receivers go first, then a save of currentFile is queued while cache
	 * is still set, because startSave does nothing once cache is null. Last, the listener is
	 * detached and the reference dropped.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// The saver runs as another service and gets the map in its intent, so it can finish after
		// this one is gone. The SAVED reply finds no receiver here.
		startSave(currentFile);

		if (cache != null) {
			cache.setListener(null);
		}

		cache = null;
	}

	/**
	 * Each command is handled once and not redelivered (START_NOT_STICKY). START only ensures the
	 * service is running, and SET_ITEM has no handling.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		String action = i.getAction();

		if (action.equals(ACTION_START)) {

		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = i.getStringExtra(extra.FILENAME);
			// A missing or empty FILENAME extra means the default CACHEFILE, for save and load
			// alike.
			if (filename == null || filename.length() == 0) {
				filename = CACHEFILE;
			}
			startSave(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = i.getStringExtra(extra.FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = CACHEFILE;
			}
			startLoad(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {

		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fileFrom = i.getStringExtra(extra.FROM_URI);
			boolean overwrite = i.getBooleanExtra(extra.OVERWRITE, false);
			boolean autoplay = i.getBooleanExtra(extra.AUTOPLAY, false);
			download(fileFrom, overwrite, autoplay);
		} else if (action.equals(ACTION_DELETE)) {
			String fileFrom = i.getStringExtra(extra.FROM_URI);
			deleteItem(fileFrom);
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent i) {
		return true;
	}

	/**
	 * Requires a non-empty name and a live cache, and skips a name already being saved. The cast
	 * means cache must be an AudioCacheMap at this point. The map travels in the intent, so the
	 * saver works from the map as it was when the intent was built.
	 */
	void startSave(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFile)) {
			// Start the task to save the cache contents
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra(extra.AUDIO_CACHE, (AudioCacheMap) cache);
			intent.putExtra(extra.FILENAME, filename);
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}

	/**
	 * Only the filename is sent. The loader builds the cache itself and returns it in its LOADED
	 * broadcast, where the receiver swaps it in.
	 */
	void startLoad(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(loadingFile)) {
			// Start the task to load the cache contents
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(extra.FILENAME, filename);
			loading = true;
			loadingFile = filename;
			startService(intent);

			// A direct load of the file queued by switchCacheFile clears the queue, so the saver
			// receiver will not start the same load again.
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * Three cases: nothing loaded yet, so load at once; a different file, so save the current one
	 * and queue the new one for after the save; the same file, so just clear any queued switch.
	 * filename must not be null.
	 */
	public void switchCacheFile(String filename) {
		if (filename.length() > 0) {
			if (currentFile == null || currentFile.length() == 0) {
				startLoad(filename);
			} else if (!filename.equals(currentFile)) {
				pendingFile = filename;
				startSave(currentFile);
			} else {
				pendingFile = "";
			}
		}
	}

	/**
	 * Returns true when the file is already cached or a download was handed to FileDownloader. It
	 * returns false for an empty URI, a missing cache or unavailable external storage.
	 */
	public boolean download(String fileFrom, boolean overwrite, boolean autoplay) {
		if ((cache != null) && (fileFrom != null) && (fileFrom.length() > 0)) {

			// The cached copy is trusted only if the index says so and the file is really on disk.
			// Otherwise, or with overwrite, the code downloads again.
			if (!overwrite && cache.hasFile(fileFrom)) {
				String fileTo = cache.getLocalPath(fileFrom);
				File file = new File(fileTo);
				if (file.exists()) {
					cache.setStatus(fileFrom, CacheStatus.READY);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(AudioCacheService.CATEGORY_NONE);
					intent.putExtra(extra.FROM_URI, fileFrom);
					intent.putExtra(extra.TO_PATH, fileTo);
					intent.putExtra(extra.AUTOPLAY, autoplay);

					sendBroadcast(intent);

					return true;
				}
			}

			if (StorageUtils.isExternalStorageAvailable()) {
				// QUEUED is set before FileDownloader is started, so cancelDownload sees QUEUED
				// until the downloader's DOWNLOADING broadcast arrives.
				cache.setStatus(fileFrom, CacheStatus.QUEUED);

				File file = new File(cache.getCacheDirPath());
				file.mkdirs();

				// A fresh local name is made for each download. It is stored before getLocalPath
				// is called below, so the TO_PATH sent to the downloader uses the new name.
				String fileTo = cache.createFilename(fileFrom);
				cache.setFilename(fileFrom, fileTo);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(extra.FROM_URI, fileFrom);
				intent.putExtra(extra.TO_PATH, cache.getLocalPath(fileFrom));
				intent.putExtra("com.mivorio.dev295341.app794002.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(extra.AUTOPLAY, autoplay);
				// OVERWRITE is always false toward the downloader, whatever the caller passed. The
				// caller's flag only decides whether the cached-copy check above is skipped.
				intent.putExtra(extra.OVERWRITE, false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev295341.app794002.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);

				return true;
			}
		}
		return false;
	}

	/**
	 * Acts only on DOWNLOADING entries, by sending a CANCEL to FileDownloader. Every other status,
	 * QUEUED included, is left as it is.
	 */
	public void cancelDownload(String fileFrom) {
		if ((cache != null) && (fileFrom != null) && (fileFrom.length() > 0)) {
			CacheStatus cacheStatus = cache.getStatus(fileFrom);

			if (cacheStatus == CacheStatus.QUEUED) {
				// Queued downloads are not cancelled.
			} else if (cacheStatus == CacheStatus.DOWNLOADING) {
				Intent cancelDownloadIntent = new Intent("com.mivorio.dev295341.app794002.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelDownloadIntent.putExtra(extra.FROM_URI, fileFrom);
				startService(cancelDownloadIntent);
			}
		}
	}

	/**
	 * Returns true whenever the index records a file for the URI, even if the delete has not run
	 * yet. The outcome arrives later as a DELETED or ERROR broadcast. It returns false for bad
	 * input, missing storage or no recorded file.
	 */
	public boolean deleteItem(final String fileFrom) {
		if (cache != null && fileFrom != null && fileFrom.length() > 0) {
			if (StorageUtils.isExternalStorageAvailable()) {
				if (cache.hasFile(fileFrom)) {
					final String fileTo = cache.getLocalPath(fileFrom);
					if (fileTo != null && fileTo.length() > 0) {
						File file = new File(fileTo);
						if (file.exists()) {
							FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onComplete(boolean success) {
									Intent intent;
									if (success) {
										setHasFile(fileFrom, false);
										setStatus(fileFrom, CacheStatus.READY);

										intent = new Intent();
										intent.setAction(BROADCAST_DELETED);
										intent.addCategory(AudioCacheService.CATEGORY_NONE);
										intent.putExtra(extra.FROM_URI, fileFrom);
										intent.putExtra(extra.TO_PATH, fileTo);
									} else {
										// The failure message names the local path and is sent
										// with the URI, so receivers can report which item could
										// not be deleted.
										String message = getString(R.string.unable_to_delete_file, fileTo);
										intent = new Intent();
										intent.setAction(BROADCAST_ERROR);
										intent.addCategory(AudioCacheService.CATEGORY_NONE);
										intent.putExtra(extra.ERROR_MESSAGE, message);
										intent.putExtra(extra.FROM_URI, fileFrom);
									}
									sendBroadcast(intent);
								}
							});
							fileDeleteTask.execute(fileTo);
							return true;
						} else {
							// The index said the file was present but it is missing on disk. The
							// entry is set to match, with no broadcast apart from the status
							// change.
							cache.setHasFile(fileFrom, false);
							cache.setStatus(fileFrom, CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The status travels as the enum constant's name. Receivers turn it back with
	 * CacheStatus.valueOf.
	 */
	void broadcastStatusChange(String fileFrom, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(AudioCacheService.CATEGORY_NONE);
		intent.putExtra(extra.STATUS, status.name());
		intent.putExtra(extra.FILE, fileFrom);
		sendBroadcast(intent);
	}

	/**
	 * Generic error with no message and no URI. It is used when a saver, a loader or a downloader
	 * reports failure without details.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(AudioCacheService.CATEGORY_NONE);
		intent.putExtra(extra.FILE, "");

		sendBroadcast(intent);
	}

	/**
	 * Used for both save and load cancellations, so receivers get the same action from each. The
	 * extra names the cache file.
	 */
	void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(AudioCacheService.CATEGORY_NONE);
		intent.putExtra(extra.FILENAME, file);
		sendBroadcast(intent);
	}

	/**
	 * Holds the standard DEFAULT category. It is added to every broadcast and filter here.
	 */
	public static final String CATEGORY_NONE = "android.intent.category.DEFAULT";

	public static final String BROADCAST_SAVED = "com.mivorio.dev295341.app794002.AudioCache.broadcast.SAVED";

	public static final String BROADCAST_CANCELLED = "com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED";

	public static final String BROADCAST_LOADED = "com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED";

	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED";

	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE";

	public static final String BROADCAST_ERROR = "com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR";

	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING";

	public static final String BROADCAST_DELETED = "com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED";

	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String ACTION_START = "com.mivorio.dev295341.app794002.AudioCache.action.START";

	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE";

	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev295341.app794002.AudioCache.action.LOAD_CACHE";

	public static final String ACTION_SET_ITEM = "com.mivorio.dev295341.app794002.AudioCache.action.SET_ITEM";

	public static final String ACTION_DOWNLOAD = "com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD";

	public static final String ACTION_DELETE = "com.mivorio.dev295341.app794002.AudioCache.action.DELETE";

	/**
	 * Cache file used when a SAVE_CACHE or LOAD_CACHE command gives no filename.
	 */
	public static final String CACHEFILE = "com.mivorio.dev295341.app794002_cache.dat";

	/**
	 * Extra keys shared with FileDownloader, AudioCacheSaver and AudioCacheLoader. Both ends must
	 * use the same strings, so changing one means changing the other services too.
	 */
	public static class extra {
		public static final String FILE = "com.mivorio.dev295341.app794002.extra.FILE";

		public static final String STATUS = "com.mivorio.dev295341.app794002.extra.STATUS";

		public static final String AUDIO_CACHE = "com.mivorio.dev295341.app794002.extra.AUDIO_CACHE";

		public static final String FILENAME = "com.mivorio.dev295341.app794002.extra.FILENAME";

		public static final String FROM_URI = "com.mivorio.dev295341.app794002.extra.FROM_URI";

		public static final String TO_PATH = "com.mivorio.dev295341.app794002.extra.TO_PATH";

		public static final String ERROR_MESSAGE = "com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE";

		public static final String AUTOPLAY = "com.mivorio.dev295341.app794002.extra.AUTOPLAY";

		public static final String OVERWRITE = "com.mivorio.dev295341.app794002.extra.OVERWRITE";
	}

}
