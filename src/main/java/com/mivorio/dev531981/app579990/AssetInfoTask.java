package com.mivorio.dev531981.app579990;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/*
 * Reads the tags of a track bundled as an asset, from the descriptor that
 * getAssets().openFd() gave (the asset must be stored uncompressed), and closes it.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Offset and length bound the asset inside the package file that the descriptor opens.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackInfo.read(retriever);
		}
		catch (RuntimeException e)
		{
			// Not a file the retriever can read
			e.printStackTrace();
			// The callback still runs with null, so it must accept an unreadable track.
			return null;
		}
		finally
		{
			try
			{
				// The retriever is released before the descriptor it reads from is closed.
				retriever.release();
				file.close();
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
		callback.onTrackInfo(info);
	}
}
