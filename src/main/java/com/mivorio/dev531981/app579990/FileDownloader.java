/*
 * IntentService that downloads a URL to a local file and reports each stage through local
 * broadcasts that carry the request's extras. onHandleIntent runs one request at a time on the
 * worker thread: it reads the extras, calls downloadFile, then broadcasts downloaded or cancelled.
 * downloadFile holds a Wi-Fi lock, sends a downloading broadcast, and saves through HttpUtils with
 * a ProgressListener that sends progress broadcasts. Cancel intents are acted on at once in
 * onStartCommand on the main thread, which sets the shared cancelled flag and the current
 * listener's flag when the URI and timestamp match the running download. localBroadcastManager is
 * set in onCreate and is needed before any broadcast.
 */
package com.mivorio.dev531981.app579990;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/*
 * REMINDER: ONLY ONE INSTANCE OF THIS SERVICE WILL BE CREATED FOR THE ENTIRE APK!
 * Be very careful when making changes, to ensure code is written thread-safely and appropriately!
 */

public class FileDownloader extends IntentService {

	/**
	 * Bridges HttpUtils download callbacks to progress broadcasts for one download; a new one is
	 * made per download and kept in progressListener so cancel handling can reach it.
	 */
	final class ProgressListener implements HttpUtils.DownloadListener {
		/**
		 * Set from onStartCommand or onDestroy on another thread; once true, progress broadcasts
		 * stop and onProgress returns true.
		 */
		boolean cancelled;
		private Intent intent;
		private String fromUri;
		/**
		 * Stays zero unless onTotalBytes reports a size; progress broadcasts carry whatever value
		 * it holds.
		 */
		private long totalBytes;

		ProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		/**
		 * Steps are 5% of the total but never under 2 MiB, and 2 MiB with no known total; e.g. 100
		 * MiB total gives 5 MiB steps, while 10 MiB gives 512 KiB, raised to 2 MiB. A total above
		 * about 40 GiB makes the double-to-int cast clamp at Integer.MAX_VALUE.
		 */
		@Override
		public final int getProgressGranularity() {
			int granularity = 2097152; // 2 MiB in bytes (2 * 1024 * 1024)
			if (totalBytes > 0) {
				granularity = (int) (totalBytes * 0.05); // 5% of the total
				int minGranularity = 2097152; // 2 MiB in bytes
				if (granularity < minGranularity) granularity = minGranularity;
			}
			return granularity;
		}

		/**
		 * Broadcasts only while not cancelled and returns the cancel flag, so a true result means
		 * the download was cancelled.
		 */
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, intent);
			return cancelled;
		}

		/**
		 * Later granularity and progress broadcasts use the size given here.
		 */
		@Override
		public final void onTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
	/**
	 * Cancels a download; acted on in onStartCommand rather than as queued work.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev531981.app579990.FileDownloader.action.CANCEL";
	/**
	 * Local broadcast actions, one per stage: cancelled, downloaded, downloading, error and
	 * progress.
	 */
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev531981.app579990.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev531981.app579990.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev531981.app579990.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.mivorio.dev531981.app579990.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev531981.app579990.FileDownloader.broadcast.PROGRESS";
	/**
	 * Keys for request and broadcast extras; broadcasts reuse the request's extras and overwrite
	 * the from-URI, to-path, progress, total and error keys.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev531981.app579990.extra.FROM_URI";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev531981.app579990.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev531981.app579990.extra.TOTAL_BYTES";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev531981.app579990.extra.TO_PATH";
	/**
	 * Request time used to match cancels to downloads; 0 means no timestamp and disables that
	 * check.
	 */
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev531981.app579990.extra.TIMESTAMP";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev531981.app579990.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev531981.app579990.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Defaults to true; when false, an existing destination file is returned without downloading.
	 */
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev531981.app579990.extra.OVERWRITE";
	/**
	 * URI and timestamp of the running download; volatile since onStartCommand reads them on the
	 * main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	/**
	 * Cancel flag for the running download, reset at the start of each request.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate; every broadcast method needs it.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Listener of the latest download; it is not cleared afterwards, so a late cancel flags a
	 * listener no longer in use.
	 */
	ProgressListener progressListener;

    public FileDownloader() {
        // Names the IntentService worker thread.
        super("FileDownloader");
    }

    /**
     * Each broadcast copies all extras from the request, then sets its own keys on top, so
     * receivers see the request's values plus the result.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the running download cancelled, which stops its progress broadcasts.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy has nothing left to do.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Cleared per request so a cancel meant for an earlier download does not stop this one.
        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Both extras are required; the error broadcast carries the source URI even when it is
        // null.
        if (sourceUri == null || destinationPath == null) { // error condition
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Null after an error broadcast; the existing file when overwrite is off and it already
        // exists.
        File file = downloadFile(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // broadcast result
        if (cancelled) broadcastCancelled(sourceUri, intent);
        else if (file != null) broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
    }

	/**
	 * Downloads a file in response to an intent
	 * @param sourceUrl source www link
	 * @param destinationPath destination local file path (including name) or enclosing folder path
	 * @param acceptHeader value for an HTTP Accept request header which indicates what media type is acceptable for response. To pass multiple accept values, specify them in a comma delimited list.
	 * @param unacceptableMimeTypes unacceptable MIME types
	 * @return the downloaded file, or null if unable to download file
	 */
	private File downloadFile(String sourceUrl, String destinationPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		// Stays null unless a save completes or an existing file is kept.
		File result = null;
		if (sourceUrl != null && destinationPath != null) {
			File destinationFile = new File(destinationPath);
			// A directory destination gets a filename guessed from the URL; failure throws
			// IllegalArgumentException, which the IOException catch below does not handle.
			if (destinationFile.isDirectory()) {
				String filename = URLUtil.guessFileName(sourceUrl, null, null);
				if (filename != null) {
					destinationFile = new File(destinationFile, filename);
				} else throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			// An existing file with overwrite off is returned as is, with no broadcasts.
			if (overwrite || !destinationFile.exists()) {

				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// A full-mode Wi-Fi lock keeps Wi-Fi on during the transfer.
				WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						// Not reference counted, so the single release in finally frees it
						// whatever acquire did.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							// A device that cannot acquire the lock still downloads without it.
							e.printStackTrace();
						}
					}
					String destinationFilePath = destinationFile.getAbsolutePath();
					// Sent before the connection opens, so receivers may get an error broadcast
					// after it.
					broadcastDownloading(sourceUrl, destinationFilePath, intent);
					// Gets a copy of the request intent for its progress broadcasts and is stored
					// before the transfer so a cancel can flag it.
					progressListener = new ProgressListener(sourceUrl, new Intent(intent));
					if (sourceUrl == null) {
						throw new IllegalArgumentException("spec cannot be null");
					}
					HttpURLConnection connection = HttpUtils.openConnection(sourceUrl, acceptHeader, null, 30000, 60000);
					if (connection != null) {
						// Checked after opening, before any bytes are saved; FileNotFoundException
						// is an IOException, so it ends in the error broadcast.
						if (unacceptableMimeTypes != null && HttpUtils.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
							throw new FileNotFoundException("Unacceptable content-type.");
						}
						HttpUtils.saveToFile(connection, destinationFile, progressListener);
						// Only reached when a connection was opened and the file was saved.
						result = destinationFile;
					} else {
						throw new IOException("Unable to open connection.");
					}
				} catch (IOException e) {
					// Any IOException from opening, checking or saving becomes an error broadcast
					// with its message and a null result.
					e.printStackTrace();
					broadcastError(sourceUrl, e.getMessage(), intent);
				} finally {
					// isHeld avoids releasing a lock whose acquire failed.
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			} else result = destinationFile;
		}
		return result;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy
            // with a download.
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean sameUri = true;
				// With both timestamps set, only a cancel made at or after the running request
				// counts; e.g. a cancel stamped 1000 is ignored for a download stamped 1200.
				if (cancelTimestamp != 0 && timestamp != 0) sameUri = cancelTimestamp >= timestamp;
				// A null URI cancels whatever is running, an empty one cancels nothing, and any
				// other must equal the running URI.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && sameUri)) {
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					// Reports the running download's URI, not the cancel request's.
					broadcastCancelled(sourceUri, intent);
				}
            }
        }

        // Cancel intents are still passed to the superclass and so are queued to onHandleIntent,
        // which skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Adds the absolute saved path as the to-path extra.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Total is 0 until the listener learns the size.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
