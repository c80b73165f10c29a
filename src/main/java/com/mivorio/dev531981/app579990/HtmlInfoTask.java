package com.mivorio.dev531981.app579990;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/*
 * Reads the tags of a track that is a remote file, from its URL.
 */
final class HtmlInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	HtmlInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only the first URL is read; the empty header map is what the remote-source overload
			// of setDataSource takes.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		}
		catch (RuntimeException e)
		{
			// Unreachable, or not a file the retriever can read
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		// info is null when the tags could not be read.
		callback.onTrackInfo(info);
	}
}
