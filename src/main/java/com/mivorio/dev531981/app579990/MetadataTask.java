package com.mivorio.dev531981.app579990;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Reads the status page (/7.html) of the SHOUTcast server behind a live stream's URL. The
 * page's body holds seven comma-separated fields: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and song title.
 */
final class MetadataTask extends TrackInfoTask<String, ShoutcastInfo>
{
	/** The server answers, but not with a status page (an HTTP error, or audio). */
	static final int NOT_STATUS_PAGE = -1;
	/** The server could not be reached or the read failed: worth asking again later. */
	static final int IO_ERROR = -2;
	/** A page came back without the seven fields. */
	static final int BAD_STATUS_PAGE = -3;

	private static final int TIMEOUT_MILLIS = 15000;
	/**
	 * Reluctant, so the match ends at the first closing tag; DOTALL lets the fields span lines.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/*
	 * Told, on the UI thread, first of a failure (with the stream URL that was asked and one of
	 * the codes above; for NOT_STATUS_PAGE and BAD_STATUS_PAGE the station keeps the URL and does
	 * not ask again), then always of the result: the fields, or null when there are none.
	 */
	interface DownloadListener
	{
		void onInfoDownloaded(ShoutcastInfo info);

		void onError(String url, int code);
	}

	private final DownloadListener listener;
	private String url;
	private int error;

	MetadataTask(DownloadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls)
	{
		// Kept for onPostExecute; one task serves one URL.
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(url);
			connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// SHOUTcast serves the page to browsers only, and the stream to everyone else
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Asking the content type connects, so the timeouts above must be set first.
			String type = connection.getContentType();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || (type != null && type.startsWith("audio/")))
			{
				error = NOT_STATUS_PAGE;
				return null;
			}
			ShoutcastInfo info = parse(read(connection.getInputStream()));
			if (info == null)
			{
				error = BAD_STATUS_PAGE;
			}
			return info;
		}
		catch (MalformedURLException e)
		{
			// A URL that cannot be parsed is not asked again, like a wrong page.
			error = NOT_STATUS_PAGE;
			return null;
		}
		catch (IOException e)
		{
			error = IO_ERROR;
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		// 0 means success; every error code is negative.
		if (error != 0)
		{
			listener.onError(url, error);
		}
		listener.onInfoDownloaded(info);
	}

	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int count; (count = in.read(buffer)) != -1;)
			{
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The fields of a status page, or null when it does not hold them.
	 */
	private static ShoutcastInfo parse(String page)
	{
		Matcher body = BODY.matcher(page);
		if (!body.find())
		{
			return null;
		}
		// The song title may itself hold commas
		String[] fields = body.group(1).split(",", 7);
		// Example: "5,1,9,100,4,128,Artist - Song, Live" gives seven fields, the last "Artist -
		// Song, Live".
		if (fields.length < 7)
		{
			return null;
		}
		try
		{
			// Any of the six number fields not being an integer rejects the whole page.
			return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
