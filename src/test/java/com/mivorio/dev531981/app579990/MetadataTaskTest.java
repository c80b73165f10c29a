/*
 * Runs MetadataTask against a local HttpServer that answers /7.html with a set status and page
 * only when the User-Agent starts with "Mozilla/", and an audio body for anything else. fetch()
 * sets the page, runs the task, waits for it, then idles the main looper so the listener has
 * written into told. The listener flattens results into strings: info fields joined by commas, or
 * an error code followed by the URL. The asked and release latches, null except in the cancel
 * test, hold the handler so a task can be cancelled mid-request.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MetadataTask against a SHOUTcast-like server: /7.html for browsers, audio for anyone else. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest
{
	private HttpServer server;
	private String streamUrl;
	/**
	 * Volatile because the test thread sets these and the server's handler thread reads them.
	 */
	private volatile int status;
	private volatile String page;
	private volatile CountDownLatch asked, release;
	private final List<String> told = new ArrayList<>();

	@Before
	public void startServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String agent = exchange.getRequestHeaders().getFirst("User-Agent");
		boolean browser = agent != null && agent.startsWith("Mozilla/");
		// Only a browser asking for /7.html gets the status page.
		boolean statusPage = browser && exchange.getRequestURI().getPath().equals("/7.html");
		// Non-null only in the cancel test, which holds the handler until it has cancelled.
		if (asked != null)
		{
			asked.countDown();
			try
			{
				// The wait is capped at ten seconds so a handler never hangs the server.
				release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				throw new IOException(e);
			}
		}
		byte[] body = (statusPage ? page : "ID3 audio").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", statusPage ? "text/html" : "audio/mpeg");
		// Audio requests always get 200; only the status page uses the set status.
		exchange.sendResponseHeaders(statusPage ? status : 200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private List<String> fetch(String url, int status, String page) throws Exception
	{
		this.status = status;
		this.page = page;
		told.clear();
		MetadataTask task = new MetadataTask(listener);
		task.execute(url);
		// Waits for the background work; the idle after it runs what the task posted to the main
		// looper, so told is complete when returned.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return told;
	}

	private final MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener()
	{
		@Override
		public void onInfoDownloaded(ShoutcastInfo i)
		{
			// Fields in order: current, online, peak, max, unique listeners, bitrate, song title;
			// a null info is recorded as "null".
			told.add(i == null ? "null" : i.currentListeners + "," + i.online + "," + i.peakListeners + "," + i.maxListeners + ","
					+ i.uniqueListeners + "," + i.bitrate + "," + i.getSongTitle());
		}

		@Override
		public void onError(String url, int code)
		{
			told.add(code + " " + url);
		}
	};

	@Test
	public void readsOnlineAndOfflineStatusPages() throws Exception
	{
		assertEquals(Arrays.asList("12,1,40,100,9,128,Artist - Song, Live"),
				fetch(streamUrl, 200, "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>"));
		// An empty song title leaves a trailing comma.
		assertEquals(Arrays.asList("0,0,5,100,3,0,"), fetch(streamUrl, 200, "<HTML><BODY>0,0,5,100,3,0,</BODY></HTML>"));
	}

	@Test
	public void reportsUnusablePagesWithTheStreamUrl() throws Exception
	{
		// A 404 gives code -1, a page without the numbers gives -3 and an unreachable server gives
		// -2; each error is followed by a null info.
		assertEquals(Arrays.asList("-1 " + streamUrl, "null"), fetch(streamUrl, 404, "Not found"));
		assertEquals(Arrays.asList("-3 " + streamUrl, "null"), fetch(streamUrl, 200, "<html><body>Server is busy</body></html>"));
		// An unreachable server is a transient failure, not a bad URL
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/;";
		socket.close();
		assertEquals(Arrays.asList("-2 " + closed, "null"), fetch(closed, 200, ""));
	}

	@Test
	public void cancelledTaskTellsNothing() throws Exception
	{
		page = "<html><body>12,1,40,100,9,128,Song</body></html>";
		status = 200;
		asked = new CountDownLatch(1);
		release = new CountDownLatch(1);
		MetadataTask task = new MetadataTask(listener);
		task.execute(streamUrl);
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// The cancel lands while the handler is held; releasing it lets the request finish
		// afterwards.
		task.cancel(true);
		release.countDown();
		// Polls up to 1000 × 10 ms = 10 s for the task to finish, idling so its end on the main
		// looper can run.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		// A cancelled task calls neither listener method.
		assertEquals(Arrays.asList(), told);
	}
}
