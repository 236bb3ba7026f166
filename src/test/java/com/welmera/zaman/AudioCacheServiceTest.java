/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server on loopback, checking
 * its broadcasts, per-URI status and cached files. Commands go straight to onStartCommand; the
 * helper service each one starts is taken from the shadow application's started-service queue and
 * run to completion, and drain repeats that until the queue is empty. Broadcasts are read back
 * from the shadow application's record and filtered by action and one extra's value.
 */
package com.welmera.zaman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefixes for extra keys and broadcast actions; command writes out the action prefix itself.
	 */
	private static final String X = "com.welmera.zaman.extra.";
	private static final String B = "com.welmera.zaman.AudioCache.broadcast.";
	/**
	 * Filled below with (byte)(i * 7), a cycling pattern, e.g. index 37 gives 259, stored as 3, so
	 * a truncated or shifted copy fails the array comparison.
	 */
	private static final byte[] A_BYTES = new byte[20000];
	private static final byte[] B_BYTES = "OggS fake audio".getBytes();
	static
	{
		for ( int i = 0; i < A_BYTES.length; i++ )
		{
			A_BYTES[i] = (byte) (i * 7);
		}
	}

	/**
	 * Requests per served path, used to prove a cached URI is not fetched again.
	 */
	private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
	/**
	 * slowSent opens once the slow handler has sent its first 1000 bytes; slowRelease holds back
	 * the rest until a test or tearDown counts it down, waiting at most ten seconds.
	 */
	private final CountDownLatch slowSent = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		serve("/a.mp3", "audio/mpeg", A_BYTES);
		serve("/b.ogg", "audio/ogg", B_BYTES);
		serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
		// Declares a 3000-byte body but sends only 1000 and then waits, so the download can be
		// observed mid-transfer.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 3000);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[1000]);
			body.flush();
			slowSent.countDown();
			try
			{
				slowRelease.await(10, TimeUnit.SECONDS);
				body.write(new byte[2000]);
				body.close();
			}
			catch (Exception e)
			{
				exchange.close();
			}
		});
		server.start();
		// Every test fails here on a host where NetworkUtil finds no non-loopback interface up.
		assertTrue("no network interface up besides loopback", NetworkUtil.isAvailable());
	}

	@After
	public void tearDown()
	{
		// Releases any slow handler still blocked before the server stops.
		slowRelease.countDown();
		server.stop(0);
	}

	private void serve(String path, String type, byte[] bytes)
	{
		requests.put(path, new AtomicInteger());
		server.createContext(path, exchange -> {
			requests.get(path).incrementAndGet();
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private String uri(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AudioCacheService newService()
	{
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private void command(AudioCacheService service, String action, String key, String value)
	{
		// Builds the action from a fixed prefix and the command name and puts the value under X
		// plus the key, then calls onStartCommand directly.
		Intent intent = new Intent("com.welmera.zaman.AudioCache.action." + action);
		intent.putExtra(X + key, value);
		service.onStartCommand(intent, 0, 1);
	}

	/** Parcels the intent as the system does, starts its IntentService and waits for it. */
	@SuppressWarnings("unchecked")
	private IntentService run(Intent intent) throws Exception
	{
		// Writing and reading back through a Parcel delivers a copy as the system would, so extras
		// that do not survive parceling show up here.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The test's class loader is needed to unparcel extras of app classes.
		copy.setExtrasClassLoader(getClass().getClassLoader());
		// The class comes from the intent's component, so any started service can be run this way.
		Class<IntentService> type = (Class<IntentService>) Class.forName(copy.getComponent().getClassName());
		IntentService service = Robolectric.buildService(type, copy).create().startCommand(0, 1).get();
		// IntentService works on its own looper, taken from mServiceLooper by reflection; idling
		// it runs the work, then idling the main looper delivers what that work posted.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** Runs every started service, including those the results start. */
	private void drain() throws Exception
	{
		Intent next;
		// Loops until the queue is empty because the services run here may start further ones.
		while ( (next = shadowOf(app).getNextStartedService()) != null )
		{
			run(next);
		}
	}

	private List<Intent> sent(String action, String key, String value)
	{
		List<Intent> found = new ArrayList<>();
		for ( Intent intent : shadowOf(app).getBroadcastIntents() )
		{
			// Both the full action and the extra's value must match, so broadcasts about other
			// URIs or files are ignored.
			if ( (B + action).equals(intent.getAction()) && value.equals(intent.getStringExtra(X + key)) )
			{
				found.add(intent);
			}
		}
		return found;
	}

	private List<String> statuses(String uri)
	{
		List<String> found = new ArrayList<>();
		for ( Intent intent : sent("STATUS_CHANGE", "FILE", uri) )
		{
			found.add(intent.getStringExtra(X + "STATUS"));
		}
		return found;
	}

	private void download(AudioCacheService service, String uri) throws Exception
	{
		command(service, "DOWNLOAD", "FROM_URI", uri);
		drain();
	}

	@Test
	public void downloadsEachUriOnceAndServesItFromTheCacheAfter() throws Exception
	{
		AudioCacheService service = newService();
		String a = uri("/a.mp3");
		String b = uri("/b.ogg");
		// Both downloads are queued before either runs, so each must still be fetched and stored
		// on its own.
		command(service, "DOWNLOAD", "FROM_URI", a);
		command(service, "DOWNLOAD", "FROM_URI", b);
		drain();

		Object[][] cases = { { a, A_BYTES }, { b, B_BYTES } };
		for ( Object[] c : cases )
		{
			String u = (String) c[0];
			String path = service.getFilePath(u);
			// Exactly one DOWNLOADING broadcast per URI, and DOWNLOADED names the same path
			// getFilePath returns.
			assertEquals(1, sent("DOWNLOADING", "FROM_URI", u).size());
			assertEquals(path, sent("DOWNLOADED", "FROM_URI", u).get(0).getStringExtra(X + "TO_PATH"));
			assertArrayEquals((byte[]) c[1], Files.readAllBytes(new File(path).toPath()));
			assertTrue(service.isCached(u));
			assertEquals(CacheStatus.DOWNLOADED, service.getStatus(u));
			assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(u));
		}
		assertFalse(service.getFilePath(a).equals(service.getFilePath(b)));

		// A repeat request for a cached URI must start no helper service and answer
		// ALREADY_IN_CACHE once the main looper runs.
		command(service, "DOWNLOAD", "FROM_URI", a);
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(service.getFilePath(a), sent("ALREADY_IN_CACHE", "FROM_URI", a).get(0).getStringExtra(X + "TO_PATH"));
		// The server saw one request for a.mp3 in total, so the cache hit made no network call.
		assertEquals(1, requests.get("/a.mp3").get());
	}

	@Test
	public void htmlResponseIsAnErrorWithTheUriAndLeavesNoFile() throws Exception
	{
		AudioCacheService service = newService();
		String page = uri("/page.html");
		download(service, page);

		List<Intent> errors = sent("ERROR", "FILE", page);
		assertEquals(1, errors.size());
		// The error broadcast is keyed by FILE rather than FROM_URI and must carry a non-empty
		// message.
		assertFalse(errors.get(0).getStringExtra(X + "ERROR_MESSAGE").isEmpty());
		assertEquals(CacheStatus.ERROR, service.getStatus(page));
		assertFalse(service.isCached(page));
		assertFalse(new File(service.getFilePath(page)).exists());
	}

	@Test
	public void cancelThroughTheBinderStopsARunningDownloadAndDropsThePartialFile() throws Exception
	{
		AudioCacheService service = newService();
		String slow = uri("/slow.mp3");
		command(service, "DOWNLOAD", "FROM_URI", slow);
		// The downloader is built by hand instead of through run, so the test can act while its
		// worker is still reading.
		Intent start = shadowOf(app).getNextStartedService();
		IntentService downloader = Robolectric.buildService(FileDownloader.class, start).create().startCommand(0, 1).get();
		assertTrue(slowSent.await(10, TimeUnit.SECONDS));
		File partial = new File(service.getFilePath(slow));
		// Polls up to 500 times, 10 ms apart, about five seconds, until the first 1000 bytes reach
		// the partial file.
		for ( int i = 0; i < 500 && partial.length() == 0; i++ )
		{
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheStatus.DOWNLOADING, service.getStatus(slow));
		assertEquals(1000, partial.length());

		// Cancelling through the binder must start a cancel intent, which is then handed to the
		// running downloader.
		ServiceBinder binder = (ServiceBinder) service.onBind(new Intent());
		binder.getService().cancelDownload(slow);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertNotNull(cancel);
		// Delivered on the main thread while the worker is still blocked reading the body.
		downloader.onStartCommand(cancel, 0, 2);
		// The server is released only after the cancel was delivered, so the worker finishes
		// reading afterwards and must still discard the file.
		slowRelease.countDown();
		shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheStatus.CANCELLED, service.getStatus(slow));
		assertFalse(partial.exists());
		assertTrue(sent("DOWNLOADED", "FROM_URI", slow).isEmpty());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		AudioCacheService service = newService();
		String a = uri("/a.mp3");
		download(service, a);
		File file = new File(service.getFilePath(a));
		assertTrue(file.exists());

		command(service, "DELETE", "FROM_URI", a);
		// Delete completes asynchronously, so the main looper is idled every 10 ms, up to 500
		// times, until DELETED arrives.
		for ( int i = 0; i < 500 && sent("DELETED", "FROM_URI", a).isEmpty(); i++ )
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(file.getAbsolutePath(), sent("DELETED", "FROM_URI", a).get(0).getStringExtra(X + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(a));
		assertEquals(CacheStatus.READY, service.getStatus(a));
	}

	@Test
	public void savedCacheLoadsIntoANewServiceAndSwapSavesBeforeLoading() throws Exception
	{
		String a = uri("/a.mp3");
		String b = uri("/b.ogg");
		AudioCacheService first = newService();
		download(first, a);
		// Each service saves its own cache to a separate file: one.dat knows a, two.dat knows b.
		command(first, "SAVE_CACHE", "FILENAME", "one.dat");
		drain();
		AudioCacheService other = newService();
		download(other, b);
		command(other, "SAVE_CACHE", "FILENAME", "two.dat");
		drain();
		assertEquals(1, sent("SAVED", "FILENAME", "one.dat").size());

		AudioCacheService loaded = newService();
		command(loaded, "LOAD_CACHE", "FILENAME", "one.dat");
		drain();
		assertEquals(1, sent("LOADED", "FILENAME", "one.dat").size());
		// The loaded cache reproduces a's entry and path from the first service and has no entry
		// for b.
		assertTrue(loaded.isCached(a));
		assertEquals(first.getFilePath(a), loaded.getFilePath(a));
		assertFalse(loaded.hasItem(b));

		// swapCache must save the current cache back to one.dat before loading two.dat, hence the
		// second SAVED for one.dat.
		loaded.swapCache("two.dat");
		drain();
		assertEquals(2, sent("SAVED", "FILENAME", "one.dat").size());
		assertEquals(1, sent("LOADED", "FILENAME", "two.dat").size());
		assertTrue(loaded.isCached(b));
		assertEquals(other.getFilePath(b), loaded.getFilePath(b));
		assertFalse(loaded.hasItem(a));
	}
}
