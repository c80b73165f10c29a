package com.mivorio.dev531981.app579990;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ActivityTask
{
	static int defaultCacheSize()
	{
		return 1024;
	}

	private final static String NOTIFICATION_CHANNEL = "audio_cache";

	private static final String EXTRA_DOMAIN = "com.mivorio.dev531981.app579990" + ".extra.";
	// To download a file
	private static final String ACTION_DOWNLOAD = "com.mivorio.dev531981.app579990" + ".AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.mivorio.dev531981.app579990" + ".AudioCache.action.DELETE";
	// Optional (used by above)
	private static final String EXTRA_OVERWRITE = EXTRA_DOMAIN + "OVERWRITE";
	private static final String EXTRA_AUTOPLAY = EXTRA_DOMAIN + "AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_DOMAIN + "AUTOPLAY_INTENT";

	// For notifications
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private int foregroundCount;

	// Keep list of pending files
	private Set<String> pendingUris;

	// What file is the currently active one to save/load to?
	private String currentFileName = "";

	// File to load once the save in progress has finished
	private String nextFileName = "";

	// Report deletes of cached files, or the failure to delete them.
	private AudioCacheMap.EvictionListener deleteListener = new AudioCacheMap.EvictionListener()
	{
		@Override
		public final void onEvicted(String fromUri, String toPath, boolean deleted)
		{
			// Report any delete or error
			if (deleted)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	// Current cache is tracking entries
	// and other info for all currently-downloaded files.
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	// Receive broadcasts from downloader
	private FileDownloaderReceiver downloaderReceiver;

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Which filename is the broadcast for?
			String fileName = intent.getStringExtra(EXTRA_DOMAIN + "AUDIO_CACHE_FILENAME");

			// Worked out once for every action below. A broadcast with no AUDIO_CACHE_FILENAME
			// never counts as the current file, so it has to pass the isDownloaded check instead.
			final boolean currentFileNameIsBroadcastFileName = fileName != null && fileName.equals(currentFileName);

			if ("com.mivorio.dev531981.app579990.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_DOMAIN + "FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Make sure the broadcast is for the current file name,
					// or that the given URI is one of our own files
					if (currentFileNameIsBroadcastFileName || currentCache.isDownloaded(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_DOMAIN + "TO_PATH");

						// Update status for this file
						currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

						// Make sure it is tracked as pending
						addPending(fromUri);

						// Notify others
						broadcastDownloading(fromUri, toPath);
					}

				}
			}

			// File download complete successfully
			if ("com.mivorio.dev531981.app579990.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_DOMAIN + "FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Make sure the broadcast is for the current file name,
					// or that the given URI is one of our own files
					if (currentFileNameIsBroadcastFileName || currentCache.isDownloaded(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_DOMAIN + "TO_PATH");

						// Update entry in cache
						currentCache.setDownloaded(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						// Perform auto play if requested
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException ignored)
								{
								}
							}
						}

						// Is it a status change, removing from "pending" and to foreground
						boolean currentStatusChanged = currentFileNameIsBroadcastFileName || isPending(fromUri);

						// Update pending state
						if (pendingUris != null)
						{
							pendingUris.remove(fromUri);

							// If no more, clear pending
							if (pendingUris.isEmpty())
							{
								pendingUris = null;
							}
						}

						// Notify others
						broadcastDownloaded(fromUri, toPath);

						// If no longer in pending, decrement foreground count
						if (currentStatusChanged)
						{
							// Each counted download gives back one unit. Clamping to zero keeps
							// extra completions from pushing the count negative. Metadata is saved
							// before stopForeground so the save starts while the service is still
							// in the foreground.
							endForegroundNotification();
						}
					}

					// This is checked on its own, outside the block above. A completion for
					// another cache file is sent to the updater even when the URI is unknown to
					// the current cache.
					if (!currentFileNameIsBroadcastFileName)
					{
						// Download belongs to a cache file other than the active one,
						// so let the updater record it in that file.
						String toPath = intent.getStringExtra(EXTRA_DOMAIN + "TO_PATH");

						if (fileName!=null && !fileName.isEmpty() &&
							fromUri!=null && !fromUri.isEmpty() &&
							toPath!=null && !toPath.isEmpty())
						{
							// The updater records the download in a cache file that is not loaded
							// here. Its SAVED, CANCELLED or ERROR reply comes back through
							// AudioCacheUpdaterReceiver.
							Intent saveIntent = new Intent("com.mivorio.dev531981.app579990.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							// Copy the extras
							if (intent!=null)
							{
								Bundle extras = intent.getExtras();
								saveIntent.putExtras(extras);
							}

							saveIntent.putExtra(EXTRA_DOMAIN + "AUDIO_CACHE_FILENAME", fileName);

							// Other parameters
							saveIntent.putExtra(EXTRA_DOMAIN + "KEY",fromUri);
							saveIntent.putExtra(EXTRA_DOMAIN + "PATH",toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
						}
					}
				}
			}

			// Update notification progress
			if ("com.mivorio.dev531981.app579990.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_DOMAIN + "FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (currentFileNameIsBroadcastFileName || currentCache.isDownloaded(fromUri))
					{

						long progressBytes = intent.getLongExtra(EXTRA_DOMAIN + "PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra(EXTRA_DOMAIN + "TOTAL_BYTES", 0);

						// Label is just filename part of path
						String toPath = intent.getStringExtra(EXTRA_DOMAIN + "TO_PATH");
						// Example: a toPath of "/data/x/song.mp3" shows as "song.mp3".
						String label = toPath != null ? fileNameOf(toPath) : "";

						Notification notification =
								getNotificationBuilder()
										.setContentText(label)
										.setProgress((int) totalBytes, (int) progressBytes, false)
										.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			// File download cancelled
			if ("com.mivorio.dev531981.app579990.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_DOMAIN + "FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Make sure the broadcast is for the current file name,
					// or that the given URI is one of our own files
					if (currentFileNameIsBroadcastFileName || currentCache.isDownloaded(fromUri))
					{
						// Update status for this file
						currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

						// Is it a status change, removing from "pending" and to foreground
						if (currentFileNameIsBroadcastFileName || isPending(fromUri))
						{
							// Update pending state
							if (pendingUris != null)
							{
								pendingUris.remove(fromUri);

								// If no more, clear pending
								if (pendingUris.isEmpty())
								{
									pendingUris = null;
								}
							}

							endForegroundNotification();
						}
					}
				}
			}

			// File download error
			if ("com.mivorio.dev531981.app579990.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_DOMAIN + "FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Make sure the broadcast is for the current file name,
					// or that the given URI is one of our own files
					if (currentFileNameIsBroadcastFileName || currentCache.isDownloaded(fromUri))
					{
						// Update status for this file
						currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

						// Report error
						String msg = intent.getStringExtra(EXTRA_DOMAIN + "ERROR_MESSAGE");
						if (msg != null && msg.length() > 0)
						{
							// Notify others
							Intent res = new Intent();
							res.setAction(ACTION_ERROR);
							res.addCategory(Intent.CATEGORY_DEFAULT);
							res.putExtra(EXTRA_FILE, msg);
							broadcastManager.sendBroadcast(res);
						}
						else
						{
							// Notify others
							broadcastError();
						}

						// Is it a status change, removing from "pending" and to foreground
						if (currentFileNameIsBroadcastFileName || isPending(fromUri))
						{
							// Update pending state
							if (pendingUris != null)
							{
								pendingUris.remove(fromUri);

								// If no more, clear pending
								if (pendingUris.isEmpty())
								{
									pendingUris = null;
								}
							}

							endForegroundNotification();
						}
					}
				}
			}
		}
	}

	// Saving cache changes
	private static final String ACTION_SAVE_CACHE = "com.mivorio.dev531981.app579990" + ".AudioCache.action.SAVE_CACHE";
	// Optional (used by above)
	private static final String EXTRA_FILENAME = EXTRA_DOMAIN + "FILENAME";
	private static final String EXTRA_ONLY_IF_CHANGED = EXTRA_DOMAIN + "ONLY_IF_CHANGED";

	// Receive broadcasts from cacher about saving the cache
	private AudioCacheSaverReceiver saverReceiver;

	// What file has currently started being saved
	// when receiving save completion broadcast,
	// to ensure it's the same file that the last
	// save request was for?
	private String savingFileName;

	// Receive notification from saver
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Cache saved
			if ("com.mivorio.dev531981.app579990.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// Which filename is the broadcast for?
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only a reply for the save last requested is handled. Replies for older saves are
				// ignored, so they cannot clear savingFileName or start the queued load.
				if (fileName != null && fileName.equals(savingFileName))
				{
					// Mark when saved so we can determine later
					// whether activity has occurred since then.
					lastSavedTime = System.currentTimeMillis();
					// Notify about save
					Intent res = new Intent();
					res.setAction(AudioCacheService.ACTION_SAVED);
					res.addCategory(Intent.CATEGORY_DEFAULT);
					res.putExtra(EXTRA_FILE_NAME, fileName);
					broadcastManager.sendBroadcast(res);

					// Done with it
					savingFileName = "";

					// Finish loading another file if queued as a result of this save
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}

			// Save cancelled
			if ("com.mivorio.dev531981.app579990.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// Which filename is the broadcast for?
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName))
				{
					// Notify about cancelation
					broadcastCancelled(fileName);

					// Done with it
					savingFileName = "";

					// Finish loading another file if queued as a result of this cancel
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}

			// Save error
			if ("com.mivorio.dev531981.app579990.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// Which filename is the broadcast for?
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName))
				{
					// Notify about error
					broadcastError();

					// Done with it
					savingFileName = "";

					// Finish loading another file if queued as a result of this error
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	// Loading cache changes
	private static final String ACTION_LOAD_CACHE = "com.mivorio.dev531981.app579990" + ".AudioCache.action.LOAD_CACHE";
	// Optional (used by above)
	private static final String EXTRA_MERGE_AND_DELETE = EXTRA_DOMAIN + "MERGE_AND_DELETE";

	// Receive broadcasts from cacher about loading the cache
	private AudioCacheLoaderReceiver loaderReceiver;

	// What file has currently started being loaded
	// when receiving load-complete broadcast,
	// to ensure it's the same file that the last
	// load request was for?
	private String loadingFileName;

	// Receive notification from loader
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// File loaded
			if ("com.mivorio.dev531981.app579990.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0)
				{
					// Merge & delete other-cache?
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						boolean merged = false;

						// Make sure given filename isn't current one
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
						{
							// Get that other cache...
							AudioCacheMap cache = getCache(fileName);
							if (cache != null)
							{
								if (cache != null)
								{
									// Set listeners
									cache.evictionListener = deleteListener;
									cache.statusListener = saveStatusListener;

									// Merge the current entries into the loaded cache
									if (cache != currentCache && currentCache != null)
									{
										// The direction is current into loaded: entries in memory
										// are added to the cache read from the other file, and the
										// result then replaces currentCache.
										cache.merge(currentCache);
									}

									// The merged cache becomes the current one...
									currentCache = cache;

									// ...registered under the current file name.
									registerCache(currentFileName, currentCache);
								}

								// The merged file sits in the app's private files directory, which
								// is where getFileStreamPath resolves the name.
								File oldFile = AudioCacheService.this.getFileStreamPath(fileName);

								// Delete the merged file
								String oldFileName = oldFile.getAbsolutePath();
								if (oldFile.exists())
								{
									FileDeleteTask fileDeleteTask =
											new FileDeleteTask(
													new FileDeleteTask.DeleteCallback()
													{
														@Override
														public final void onDeleted(boolean success)
														{
														}
													}
											);
									fileDeleteTask.execute(oldFileName);
								}

								// Mark the merged file as not found
								markNotFound(AudioCacheService.this, fileName);

								// Forget this cache since merged and deleted
								if (fileName != null && fileName.length() > 0 && cachesByName != null)
								{
									cachesByName.remove(fileName);
								}

								// Done
								merged = true;
							}
						}

						// Report load if merge succeeded.
						if (merged)
						{
							// Counts as activity, so hasUnsavedChanges asks for the merged cache
							// to be saved.
							lastActivityTime = System.currentTimeMillis();
							// Notify about load
							broadcastLoaded(fileName);
						}
					}

					// Normal file load
					else
					{
						// Verify it's still the filename of current interest
						if (fileName.equals(currentFileName))
						{
							// The loaded cache is picked up from cachesByName by name. Entries
							// gathered in memory meanwhile are merged into it.
							switchToFile(fileName, true);

							if (fileName.equals(nextFileName))
							{
								nextFileName = "";
							}

							lastActivityTime = System.currentTimeMillis();

							// Notify about load
							broadcastLoaded(fileName);

							// Done with this last file.
							loadingFileName = "";
						}
					}
				}
			}

			// Load cancelled
			if ("com.mivorio.dev531981.app579990.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Which filename is the broadcast for?
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName))
				{
					// Notify about cancelation
					broadcastCancelled(fileName);

					// Done with it
					loadingFileName = "";
				}
			}

			// File not found
			if ("com.mivorio.dev531981.app579990.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// During a merge, a missing file is only recorded and is not reported as an error.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					// Mark the file as not-found
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					// Treat as error
					if (fileName != null && fileName.equals(loadingFileName))
					{
						// Notify about error
						broadcastError();

						// Done with it
						loadingFileName = "";
					}
				}
			}

			// Load error
			if ("com.mivorio.dev531981.app579990.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Errors while merging are ignored
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					// Which filename is the broadcast for?
					if (fileName != null && fileName.equals(loadingFileName))
					{
						// Notify about error
						broadcastError();

						// Done with it
						loadingFileName = "";
					}
				}
			}
		}
	}

	// Time of the last change to the cache
	private long lastActivityTime = 0;

	// Last work saved
	private long lastSavedTime = 0;

	public final void setProgressAndStatus(String fromUri, int progressValue, CacheItem.CacheState progressStatus)
	{
		if (currentCache != null)
		{
			currentCache.setProgressAndStatus(fromUri, progressValue, progressStatus);
		}
	}

	public final void setLocked(String uri, boolean flag)
	{
		if (currentCache != null)
		{
			currentCache.setDownloaded(uri, flag);
		}
	}

	public final void setProgress(String uri, int progressValue)
	{
		if (currentCache != null)
		{
			currentCache.setProgress(uri, progressValue);
		}
	}

	public final void setStatus(String uri, CacheItem.CacheState status)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(uri, status);
		}
	}

	/**
	 * Static, so the registry is shared by every instance and outlives a destroyed service. It is
	 * created lazily on the first registration.
	 */
	private static Map<String, AudioCacheMap> cachesByName;

	/**
	 * An empty or null name is ignored. A null cache removes the entry for that name instead of
	 * storing it.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cachesByName == null)
			{
				cachesByName = new ConcurrentHashMap<>();
			}
			if (cachesByName != null)
			{
				// Register
				if (cache != null)
				{
					cachesByName.put(fileName, cache);
				}
				// Unregister
				else
				{
					cachesByName.remove(fileName);
				}
			}

		}
	}

	/**
	 * Returns null for a null or empty name, or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		return fileName != null && fileName.length() > 0 && cachesByName != null
				? cachesByName.get(fileName)
				: null;
	}

	private static final String PREFS_FILE = "AudioCacheService";

	/**
	 * Stores the flag under "notfound_" plus the file name in the service's private preferences.
	 * startLoaderIfAvailable reads the same key.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		// Remember that the cache file was not found, so it is not loaded for merging again
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Repeat requests for the file already being saved are dropped until a saver reply clears
	 * savingFileName. Saves for different files are not queued; a new name simply replaces the one
	 * being tracked.
	 */
	private void startSaving(String fileName, AudioCacheMap cache)
	{
		if (fileName != null && fileName.length() > 0 && cache != null)
		{
			// Not already in progress?
			if (!fileName.equals(savingFileName))
			{
				// Save
				Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

				// Registering comes first because only the file name is passed to the saver.
				registerCache(fileName, cache);

				// Saves the registered cache to the given file.
				serviceIntent.putExtra(EXTRA_FILENAME, fileName);

				// Set saving filename until reply received.
				savingFileName = fileName;

				// START
				ContextCompat.startForegroundService(this, serviceIntent);
			}
		}
	}

	private void saveCache(String fileName)
	{
		startSaving(fileName, currentCache);
	}

	// Records changes and reports status changes of cache items
	private StatusListener saveStatusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheState status)
		{
			lastActivityTime = System.currentTimeMillis();

			// Broadcast status
			Intent res = new Intent();
			res.setAction(ACTION_STATUS_CHANGE);
			res.addCategory(Intent.CATEGORY_DEFAULT);
			res.putExtra(EXTRA_STATUS, status.name());
			res.putExtra(EXTRA_FILE, fromUri);
			broadcastManager.sendBroadcast(res);

			// Pass status to any connected listener
			if (statusListener != null)
			{
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	};

	private StatusListener statusListener;

	/**
	 * With no registered cache, the current entries are replaced by a new, empty cache and a load
	 * is started, whatever mergeCurrent says. With a registered cache, the current entries are
	 * merged into it only when mergeCurrent is true.
	 */
	private void switchToFile(String fileName, boolean mergeCurrent)
	{
		AudioCacheMap cache = getCache(fileName);
		if (cache == null)
		{
			// Create the new, non-saved cache
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			currentCache.statusListener = saveStatusListener;

			registerCache(fileName, currentCache);

			currentFileName = fileName;

			// Load
			loadFile(fileName);
		}
		else
		{
			cache.evictionListener = deleteListener;

			// Notify status change
			cache.statusListener = saveStatusListener;

			// Merge in new stuff...
			if (mergeCurrent && currentCache != null && cache != currentCache)
			{
				cache.merge(currentCache);
			}

			// Become it
			currentCache = cache;
			currentFileName = fileName;
		}
	}

	/**
	 * Loads the given cache file to merge it into the current cache and delete it,
	 * unless it was marked as not found.
	 *
	 * @param fileName name of the cache file
	 */
	public final void startLoaderIfAvailable(String fileName)
	{
		boolean notFound = false;

		// fileName must not be null; only the empty string is filtered.
		if (fileName.length() > 0)
		{
			if (fileName.length() > 0)
			{
				SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
				if (sp!=null)
				{
					notFound = sp.getBoolean("notfound_" + fileName,false);
				}
			}

			// A file marked as not found is never loaded again for merging. The active file is
			// never merged into itself.
			if (!notFound)
			{
				if (!fileName.equals(currentFileName))
				{
					// Load the other
					Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

					serviceIntent.putExtra(EXTRA_FILENAME, fileName);

					// Also do merge and delete
					serviceIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);

					// START
					startService(serviceIntent);
				}
			}
		}
	}

	// Switch to the given cache file, saving the current one first
	public final void setCacheFile(String fileName)
	{
		// fileName must not be null. Switching to the active file does nothing.
		if (fileName.length() > 0)
		{
			if (currentCache != null)
			{
				if (fileName.equals(currentFileName))
				{
					return;
				}
				// With no active file name, nothing has been saved under any name, so the entries
				// in memory are carried over into the target cache.
				if (currentFileName == null || currentFileName.length() <= 0)
				{
					switchToFile(fileName, true);
					return;
				}
				// The outgoing cache is registered and saved under its own name first, then left
				// behind unmerged.
				registerCache(currentFileName, currentCache);
				saveCache(currentFileName);
			}
			switchToFile(fileName, false);
		}
	}

	/**
	 * Starts loading the given cache file, unless it is already being loaded.
	 *
	 * @param fileName name of the cache file
	 */
	final void loadFile(String fileName)
	{
		// Not requested if null or empty
		if (fileName != null && fileName.length() > 0)
		{
			// Requested filename not already in-progress?
			if (!fileName.equals(loadingFileName))
			{
				Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

				// Start loading named file
				serviceIntent.putExtra(EXTRA_FILENAME, fileName);

				// Set loading filename until reply received.
				loadingFileName = fileName;

				startService(serviceIntent);

				// Already loading that file, so no longer queued
				if (fileName.equals(nextFileName))
				{
					nextFileName = "";
				}
			}
		}
	}

	// Track a download as pending
	private void addPending(String fromUri)
	{
		// Create if pending doesn't exist
		if (pendingUris == null)
		{
			// Created on first use and set back to null when it empties. isPending treats null as
			// an empty set.
			pendingUris = new ArraySet<>();
		}

		pendingUris.add(fromUri);
	}

	// Convenience method so can increment count whenever starts
	private void startForegroundNotification(Notification notification)
	{
		// Bring to foreground...
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Gives back one foreground unit; the last one saves unsaved changes and leaves the foreground
	private void endForegroundNotification()
	{
		foregroundCount--;
		if (foregroundCount <= 0)
		{
			foregroundCount = 0;

			// Save memory metadata?
			if (hasUnsavedChanges())
			{
				saveCache(currentFileName);
			}

			// Stop foreground
			stopForeground(true);
		}
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so progress updates only change the text and the progress bar.
		if (notificationBuilder == null)
		{
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Given path or full filename, return name of file in path
	static String fileNameOf(String fileNameFullPath)
	{
		// No input?
		if (fileNameFullPath == null)
		{
			return "";
		}

		String fileName = fileNameFullPath;

		// Label is just filename part of path
		int folderIndex = fileName.lastIndexOf('/');
		if (folderIndex < 0)
		{
			folderIndex = fileName.lastIndexOf('\\');
		}
		if (folderIndex >= 0)
		{
			fileName = fileName.substring(folderIndex + 1);
		}

		return fileName;
	}

	static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev531981.app579990" + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String ACTION_DOWNLOADING = "com.mivorio.dev531981.app579990" + ".AudioCache.broadcast.DOWNLOADING";
	static final String ACTION_DOWNLOADED = "com.mivorio.dev531981.app579990" + ".AudioCache.broadcast.DOWNLOADED";
	static final String ACTION_DELETED = "com.mivorio.dev531981.app579990" + ".AudioCache.broadcast.DELETED";
	private static final String ACTION_LOADED = "com.mivorio.dev531981.app579990" + ".AudioCache.broadcast.LOADED";
	private static final String ACTION_SAVED = "com.mivorio.dev531981.app579990" + ".AudioCache.broadcast.SAVED";
	private static final String ACTION_CANCELLED = "com.mivorio.dev531981.app579990" + ".AudioCache.broadcast.CANCELLED";
	private static final String ACTION_ERROR = "com.mivorio.dev531981.app579990" + ".AudioCache.broadcast.ERROR";
	private static final String EXTRA_FILE_NAME = EXTRA_DOMAIN + "FILENAME";
	static final String EXTRA_FROM_URI = EXTRA_DOMAIN + "FROM_URI";
	static final String EXTRA_TO_PATH = EXTRA_DOMAIN + "TO_PATH";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_DOMAIN + "ERROR_MESSAGE";
	private static final String EXTRA_FILE = EXTRA_DOMAIN + "FILE";
	private static final String EXTRA_STATUS = EXTRA_DOMAIN + "STATUS";
	// Status change of a cache item
	static final String ACTION_STATUS_CHANGE = "com.mivorio.dev531981.app579990" + ".AudioCache.broadcast.STATUS_CHANGE";

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent res = new Intent();
		res.setAction(ACTION_ALREADY_IN_CACHE);
		res.addCategory(Intent.CATEGORY_DEFAULT);
		res.putExtra(EXTRA_FROM_URI, fromUri);
		res.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(res);
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent res = new Intent();
		res.setAction(ACTION_DOWNLOADING);
		res.addCategory(Intent.CATEGORY_DEFAULT);
		res.putExtra(EXTRA_FROM_URI, fromUri);
		res.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(res);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent res = new Intent();
		res.setAction(ACTION_DOWNLOADED);
		res.addCategory(Intent.CATEGORY_DEFAULT);
		res.putExtra(EXTRA_FROM_URI, fromUri);
		res.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(res);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent res = new Intent();
		res.setAction(ACTION_DELETED);
		res.addCategory(Intent.CATEGORY_DEFAULT);
		res.putExtra(EXTRA_FROM_URI, fromUri);
		res.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(res);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent res = new Intent();
		res.setAction(ACTION_LOADED);
		res.addCategory(Intent.CATEGORY_DEFAULT);
		res.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(res);
	}

	final void broadcastErrorFor(String fromUri, String errorMessage)
	{
		Intent res = new Intent();
		res.setAction(ACTION_ERROR);
		res.addCategory(Intent.CATEGORY_DEFAULT);
		res.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		res.putExtra(EXTRA_FILE, fromUri);
		broadcastManager.sendBroadcast(res);
	}

	final void broadcastError()
	{
		Intent res = new Intent();
		res.setAction(ACTION_ERROR);
		res.addCategory(Intent.CATEGORY_DEFAULT);
		// Non-specific error: file is blank
		res.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(res);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent res = new Intent();
		res.setAction(ACTION_CANCELLED);
		res.addCategory(Intent.CATEGORY_DEFAULT);
		res.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(res);
	}

	LocalBroadcastManager broadcastManager;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Work with local broadcasts to communicate progress, errors, etc. back up.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel =
					new NotificationChannel(
							NOTIFICATION_CHANNEL,
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW
					);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replace a missing or placeholder cache
		final int defaultCacheSize = defaultCacheSize();
		// The placeholder EMPTY cache is never used as the working cache.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(defaultCacheSize, deleteListener);
		}
		currentCache.statusListener = saveStatusListener;

		// Local broadcast capture of download progress so can notify file download updates.
		if (downloaderReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev531981.app579990.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.mivorio.dev531981.app579990.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.mivorio.dev531981.app579990.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.mivorio.dev531981.app579990.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.mivorio.dev531981.app579990.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Handle completions
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
			}
		}

		// Listen for saver feedback
		if (saverReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev531981.app579990.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("com.mivorio.dev531981.app579990.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.mivorio.dev531981.app579990.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Handle completions
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, receiverFilter);

				// Clears any save tracking so that replies are matched only after this
				// registration.
				savingFileName = "";
			}
		}

		// Listen for loader feedback
		if (loaderReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev531981.app579990.AudioCacheLoader.broadcast.LOADED");
			receiverFilter.addAction("com.mivorio.dev531981.app579990.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			receiverFilter.addAction("com.mivorio.dev531981.app579990.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("com.mivorio.dev531981.app579990.AudioCacheLoader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Handle completions
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, receiverFilter);

				loadingFileName = "";
			}
		}

		// Listen for updater feedback
		if (updaterReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev531981.app579990.AudioCacheUpdater.broadcast.SAVED");
			receiverFilter.addAction("com.mivorio.dev531981.app579990.AudioCacheUpdater.broadcast.CANCELLED");
			receiverFilter.addAction("com.mivorio.dev531981.app579990.AudioCacheUpdater.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Handle completions
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
			}
		}
	}

	// Receive updates
	private AudioCacheUpdaterReceiver updaterReceiver;

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev531981.app579990.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// Which uri is the broadcast for?
				String fromUri = intent.getStringExtra(EXTRA_DOMAIN + "KEY");
				if (fromUri != null && fromUri.length() > 0)
				{

					String path = intent.getStringExtra(EXTRA_DOMAIN + "PATH");

					// Perform auto play if requested
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}

					// Is it a status change, removing from "pending" and to foreground
					boolean currentStatusChanged = isPending(fromUri);

					if (currentStatusChanged)
					{
						// Update pending state
						if (pendingUris != null)
						{
							pendingUris.remove(fromUri);

							// If no more, clear pending
							if (pendingUris.isEmpty())
							{
								pendingUris = null;
							}
						}


						// Notify others
						broadcastDownloaded(fromUri, path);


						// If no longer in pending, decrement foreground count
						endForegroundNotification();
					}
					else
					{
						// Notify others
						broadcastDownloaded(fromUri, path);
					}
				}
			}

			if ("com.mivorio.dev531981.app579990.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Which uri is the broadcast for?
				String fromUri = intent.getStringExtra(EXTRA_DOMAIN + "KEY");
				// Updater cancels and errors are acted on only for pending URIs. They change
				// pending and foreground state and nothing else.
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					// Update pending state
					if (pendingUris != null)
					{
						pendingUris.remove(fromUri);

						// If no more, clear pending
						if (pendingUris.isEmpty())
						{
							pendingUris = null;
						}
					}

					endForegroundNotification();
				}
			}

			if ("com.mivorio.dev531981.app579990.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// Which uri is the broadcast for?
				String fromUri = intent.getStringExtra(EXTRA_DOMAIN + "KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{

					// Update pending state
					if (pendingUris != null)
					{
						pendingUris.remove(fromUri);

						// If no more, clear pending
						if (pendingUris.isEmpty())
						{
							pendingUris = null;
						}
					}

					endForegroundNotification();
				}
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	// Whether the cache changed since the last save
	private boolean hasUnsavedChanges()
	{
		// Equal times count as saved, so when nothing has been done yet (both 0), nothing is
		// saved.
		return lastActivityTime > lastSavedTime;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		// Do concurrent download
		if (ACTION_DOWNLOAD.equals(action))
		{
			download(
					intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}

		// Delete a cached file
		else if (ACTION_DELETE.equals(action))
		{
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}

		// Load cache file
		else if (ACTION_LOAD_CACHE.equals(action))
		{
			// Given file name to current one
			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// Was none given? Go to current file
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}

			// Load the file
			loadFile(fileName);
		}

		// Save cache now
		else if (ACTION_SAVE_CACHE.equals(action))
		{
			// Given file name to current one
			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// Was none given? Go to current file
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}

			// Save if changes requested only and has changed, or just force save
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges())
			{
				// Save
				saveCache(fileName);
			}
		}
		// Not sticky, so a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Unregister for download feedback
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// Unregister for save feedback
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		// Unregister for load feedback
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		// Unregister for saved updates
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save memory metadata?
		if (hasUnsavedChanges())
		{
			saveCache(currentFileName);
		}

		// Detach listeners from the active cache
		if (currentCache != null)
		{
			// Detaching stops a cache still held in cachesByName from calling back into the
			// destroyed service.
			currentCache.statusListener = null;
			currentCache.evictionListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	// Download the file unless it is already cached.
	public final boolean downloadFile(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	public final boolean download(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent pendingIntent)
	{

		// Download already pending?
		if (isPending(fromUri))
		{
			return true;
		}

		// Bring to foreground...
		NotificationCompat.Builder builder = getNotificationBuilder();
		// The foreground notification starts and foregroundCount goes up before any argument or
		// network check. Every call that gets past the pending check counts once. Calls that go on
		// to return false or that find the file already cached give that unit back at once;
		// otherwise only a matching DOWNLOADED, CANCELLED or ERROR broadcast, or an updater reply,
		// brings the count back down.
		startForegroundNotification(builder.setContentText("").build());

		if (currentCache != null && fromUri != null && fromUri.length() > 0)
		{
			// Download unless the file is in the cache AND still exists
			if (overWrite || !currentCache.hasFile(fromUri) || !(new File(currentCache.getFilePath(fromUri))).exists())
			{
				if (NetworkState.isConnected())
				{
					// Set item as queued for download
					currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

					// First assure path exists
					File folder = new File(currentCache.getDirectory());
					folder.mkdirs();

					// Store the local path for the download
					String toPath = currentCache.createFilePath(fromUri);
					currentCache.setPath(fromUri, toPath);

					// Construct intent
					Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
					// Pass the file to download and local path to store
					serviceIntent.putExtra(EXTRA_DOMAIN + "FROM_URI", fromUri);
					serviceIntent.putExtra(EXTRA_DOMAIN + "TO_PATH", currentCache.getFilePath(fromUri));
					// Accept audio formats
					serviceIntent.putExtra(EXTRA_DOMAIN + "ACCEPT_HEADER", "audio/*");
					// Autoplay or not
					serviceIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
					// The active cache file name goes with the request. The receiver uses it to
					// tell whether a completion belongs to this cache or to the updater.
					serviceIntent.putExtra(EXTRA_DOMAIN + "AUDIO_CACHE_FILENAME", currentFileName);
					long timestamp = System.currentTimeMillis();
					serviceIntent.putExtra(EXTRA_DOMAIN + "TIMESTAMP", timestamp);
					// Autoplay pending intent
					if (pendingIntent != null)
					{
						serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
					}

					serviceIntent.putExtra(EXTRA_DOMAIN + "OVERWRITE", false);

					// Reject HTML responses
					ArrayList<String> unacceptables = new ArrayList<>();
					unacceptables.add("text/html");
					serviceIntent.putStringArrayListExtra(EXTRA_DOMAIN + "UNACCEPTABLE_MIME_TYPES", unacceptables);

					// START
					startService(serviceIntent);

					// Track as pending
					addPending(fromUri);
				}

				// Not available
				else
				{
					endForegroundNotification();
					return false;
				}
			}
			// Else file already downloaded
			else
			{
				// Mark status for caller
				currentCache.setStatus(fromUri, CacheItem.CacheState.READY);

				// Broadcast event to caller
				broadcastAlreadyInCache(fromUri, currentCache.getFilePath(fromUri));
				endForegroundNotification();

				// Done
				return true;
			}
		}

		// No cache or empty url
		else
		{
			endForegroundNotification();
			return false;
		}

		return true;
	}

	public final void cancelDownload(String uri)
	{
		if (currentCache != null && uri != null && uri.length() > 0)
		{
			CacheItem.CacheState status = currentCache.getStatus(uri);
			// Only queued or downloading items have a request to cancel. The downloader's
			// CANCELLED broadcast then gives back the foreground unit.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				// Construct cancel intent
				final Intent serviceIntent = new Intent("com.mivorio.dev531981.app579990.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				serviceIntent.putExtra(EXTRA_DOMAIN + "FROM_URI", uri);
				long now = System.currentTimeMillis();
				serviceIntent.putExtra(EXTRA_DOMAIN + "TIMESTAMP", now);
				serviceIntent.putExtra(EXTRA_DOMAIN + "AUDIO_CACHE_FILENAME", currentFileName);
				startService(serviceIntent);
			}
		}
	}

	public final boolean deleteCachedFile(final String uri)
	{
		if (currentCache != null && uri != null && uri.length() > 0)
		{
			if (currentCache.hasFile(uri))
			{
				// Get the file
				final String path = currentCache.getFilePath(uri);
				if (path != null && path.length() > 0)
				{
					// File already gone: just update the entry
					if (!(new File(path).exists()))
					{
						currentCache.setDownloaded(uri, false);

						// Mark status for caller
						currentCache.setStatus(uri, CacheItem.CacheState.READY);

						// Done
						return true;
					}

					// The callback runs after the task has finished. It updates the cache that held
					// the entry when the delete started.
					final AudioCacheMap cache = currentCache;
					FileDeleteTask fileDeleteTask =
							new FileDeleteTask(
									new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onDeleted(boolean success)
										{
											// Report any delete or error
											if (success)
											{
												// Set item as not downloaded
												cache.setDownloaded(uri, false);

												// Mark status for caller
												cache.setStatus(uri, CacheItem.CacheState.READY);

												// Report it
												broadcastDeleted(uri, path);
											}
											else
											{
												// Notify others
												broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
											}
										}
									}
							);
					fileDeleteTask.execute(path);
				}

				// Returns true once a delete has been started, before it succeeds.
				return true;
			}
		}

		return false;
	}

	public final CacheItem getCacheItem(String fromUri)
	{
		// With no cache, an empty item is returned instead of null.
		return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
	}

	public final boolean isDownloaded(String fromUri)
	{
		return currentCache != null && currentCache.isDownloaded(fromUri);
	}

	public final boolean hasFile(String fromUri)
	{
		return currentCache != null && currentCache.hasFile(fromUri);
	}

	public final String getFilePath(String fromUri)
	{
		return currentCache != null ? currentCache.getFilePath(fromUri) : "";
	}

	public final String getLocalName(String fromUri)
	{
		return currentCache != null ? currentCache.getLocalName(fromUri) : "";
	}

	public final String getDirectory()
	{
		return currentCache != null ? currentCache.getDirectory() : "";
	}

	// Check if in pending list
	final boolean isPending(String gaveUri)
	{
		// Null-safe: a null URI or an absent set counts as not pending.
		return (pendingUris != null && gaveUri != null && pendingUris.contains(gaveUri));
	}


}
