/*
 * Tests AssetInfoTask and HtmlInfoTask by registering tags in ShadowMediaMetadataRetriever for a
 * data source, running the task, waiting for it and draining the main looper so the callback runs.
 * The callback records each result as "title|artist|album|year", or "null" when no info is given.
 * The tests cover a slice of a larger file, a remote URL with some tags unset, and a source for
 * which the retriever throws.
 */
package com.mivorio.dev531981.app579990;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** AssetInfoTask and HtmlInfoTask, reading tags through Robolectric's MediaMetadataRetriever. */
@RunWith(RobolectricTestRunner.class)
public class TagTasksTest
{
	private final List<String> told = new ArrayList<>();
	/**
	 * String concatenation turns an unset tag into the word null, as in "null|Artist|null|2001".
	 */
	private final TrackInfoCallback callback = info -> told.add(info == null ? "null" : info.title + "|" + info.artist + "|" + info.album + "|" + info.year);

	private List<String> told(AsyncTask<?, ?, TrackInfo> task) throws Exception
	{
		// get waits for the background work; idling the main looper then delivers the result to
		// the callback.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return told;
	}

	/** An asset as openFd gives it: a part of a larger file. */
	private AssetFileDescriptor asset() throws Exception
	{
		File file = File.createTempFile("assets", ".apk");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[64]);
		// A 64-byte file read as a 32-byte slice starting at offset 16, as openFd returns an asset
		// packed inside a larger file.
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
	}

	@Test
	public void readsTagsOfAnAssetAndClosesIt() throws Exception
	{
		AssetFileDescriptor asset = asset();
		// The shadow matches by descriptor, offset and length, so this source must use the same 16
		// and 32 as the asset, or no tags are found.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
		assertEquals(Arrays.asList("Song|Artist|Album|1999"), told(new AssetInfoTask(callback).execute(asset)));
		// An invalid descriptor after the task means the task closed the asset.
		assertFalse(asset.getFileDescriptor().valid());
	}

	@Test
	public void readsTagsOfARemoteFile() throws Exception
	{
		// The tags are registered for this URL string, and the shadow looks them up by that
		// string.
		String url = "http://127.0.0.1:8000/track.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2001");
		// Title and album were not registered, so they come back unset.
		assertEquals(Arrays.asList("null|Artist|null|2001"), told(new HtmlInfoTask(callback).execute(url)));
	}

	@Test
	public void unreadableAssetGivesNoTags() throws Exception
	{
		AssetFileDescriptor asset = asset();
		// The retriever throws for this source, and the task then hands the callback no info,
		// recorded as "null".
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset.getFileDescriptor(), 16, 32), new IllegalArgumentException());
		assertEquals(Arrays.asList("null"), told(new AssetInfoTask(callback).execute(asset)));
	}
}
