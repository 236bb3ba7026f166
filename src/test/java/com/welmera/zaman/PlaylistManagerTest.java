/*
 * Reaches each Audio<number>_PlaylistManager class by name through Class.forName and starts it
 * with a Robolectric ServiceController. One receiver per service adds every broadcast to a shared
 * list, which drain returns as a string and clears, so each step must drain before the next or its
 * broadcasts leak into the next assertion. The current playlist and stored status are read or set
 * through static methods picked by reflection on return type and argument count.
 */
package com.welmera.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the eighteen PlaylistManager services through the intents a caller sends and checks the
 * broadcasts they send back, their stored status and their current playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Numeric suffixes of the service class names; prefix gives a few of them a different name
	 * prefix.
	 */
	private static final String[]	SERVICES	= { "66822", "66828", "66841", "66846", "66847", "66850", "66860", "66890",
			"66929", "66931", "66934", "66936", "66954", "66956", "66957", "66963", "66964", "66978" };

	private final Application		app			= RuntimeEnvironment.getApplication();
	private final List<String>		received	= new ArrayList<>();
	/**
	 * Services that already have a receiver, so each is registered once and no broadcast is
	 * counted twice.
	 */
	private final Set<String>		listened	= new HashSet<>();

	@Test
	public void eachServiceExpandsSavesAndLoadsThePlaylist() throws Exception
	{
		// Each shipped track is flattened to file|title|description|type, the form tracks
		// produces, so one list comparison checks all four arrays.
		List<String> shipped = new ArrayList<>();
		String[][] arrays = { strings(R.array.playlist_files), strings(R.array.playlist_titles),
				strings(R.array.playlist_descriptions), strings(R.array.playlist_track_types) };
		for (int i = 0; i < arrays[0].length; i++)
		{
			shipped.add(arrays[0][i] + "|" + arrays[1][i] + "|" + arrays[2][i] + "|" + arrays[3][i]);
		}
		for (String n : SERVICES)
		{
			setCurrent(n, basePlaylist());
			// Expands the one-track base playlist and saves it to pl<number> in the same request,
			// so EXPANDED then SAVED must follow.
			run(n, expand(n).putExtra(extra(n, "FILENAME"), "pl" + n).putExtra(extra(n, "SAVE_AFTER_EXPANDING"), true));
			assertEquals(n, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", drain());

			// Clearing the current playlist makes what follows depend only on what LOAD reads from
			// the file.
			setCurrent(n, null);
			run(n, intent(n, "LOAD").putExtra(extra(n, "FILENAME"), "pl" + n));
			assertEquals(n, "[PLAYLIST_LOADED]", drain());
			// The status method takes a context and the current-playlist getter none; call tells
			// them apart by return type and argument count.
			assertEquals(n, PlaylistStatus.FRESH, call(n, PlaylistStatus.class, app));
			Playlist loaded = (Playlist) call(n, Playlist.class);
			assertEquals(n, "pl-1 Morning", loaded.getId() + " " + loaded.getName());
			// 66934/66936 and 66964/66978 never copied the base playlist's tracks.
			List<String> expected = new ArrayList<>(shipped);
			// For the other services the base track intro.mp3 comes first, ahead of the shipped
			// tracks.
			if (!Arrays.asList("66934", "66936", "66964", "66978").contains(n))
			{
				expected.add(0, "intro.mp3|Intro|Welcome|speech");
			}
			assertEquals(n, expected, tracks(loaded));
		}
	}

	@Test
	public void loadOfAFileOlderThanMaxAgeReportsStale() throws Exception
	{
		setCurrent("66822", basePlaylist());
		// Saving, then sleeping 20 ms, leaves the file older than a MAX_AGE of 10 ms, so LOAD must
		// refuse it as STALE.
		run("66822", intent("66822", "SAVE").putExtra(extra("66822", "FILENAME"), "old"));
		assertEquals("[PLAYLIST_SAVED]", drain());
		Thread.sleep(20);
		run("66822", intent("66822", "LOAD").putExtra(extra("66822", "FILENAME"), "old")
				.putExtra(extra("66822", "MAX_AGE_MILLISECS"), 10L));
		assertEquals("[PLAYLIST_NOT_LOADED:STALE]", drain());
	}

	@Test
	public void loadOfAMissingFileReportsNotFound() throws Exception
	{
		run("66822", intent("66822", "LOAD").putExtra(extra("66822", "FILENAME"), "absent"));
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", drain());
	}

	@Test
	public void loadWithAnEmptyFilenameReportsAnError() throws Exception
	{
		// An empty filename must both broadcast ERROR_LOADING and store it as the status.
		run("66822", intent("66822", "LOAD").putExtra(extra("66822", "FILENAME"), ""));
		assertEquals("[ERROR:ERROR_LOADING]", drain());
		assertEquals(PlaylistStatus.ERROR_LOADING, call("66822", PlaylistStatus.class, app));
	}

	@Test
	public void expandWithoutACurrentPlaylistReportsAnError() throws Exception
	{
		setCurrent("66822", null);
		run("66822", expand("66822"));
		assertEquals("[ERROR:ERROR_EXPANDING]", drain());
	}

	@Test
	public void saveWithoutACurrentPlaylistReportsAnErrorAndWritesNothing() throws Exception
	{
		setCurrent("66822", null);
		// With no current playlist the save must fail and leave no file named none.
		run("66822", intent("66822", "SAVE").putExtra(extra("66822", "FILENAME"), "none"));
		assertEquals("[ERROR:ERROR_SAVING]", drain());
		assertFalse(app.getFileStreamPath("none").exists());
	}

	@Test
	public void loadAfterCancelReportsCancelledLoading() throws Exception
	{
		setCurrent("66822", basePlaylist());
		run("66822", intent("66822", "SAVE").putExtra(extra("66822", "FILENAME"), "kept"));
		drain();
		// The CANCEL runs first and LOAD then goes to the same service instance, so the cancel
		// must carry over and stop the load.
		ServiceController<? extends IntentService> service = run("66822", intent("66822", "CANCEL"));
		service.withIntent(intent("66822", "LOAD").putExtra(extra("66822", "FILENAME"), "kept")).startCommand(0, 2);
		idle(service);
		assertEquals("[ERROR:CANCELLED_LOADING]", drain());
	}

	@Test
	public void expandAfterCancelReportsTheCancelOnce() throws Exception
	{
		for (String n : SERVICES)
		{
			setCurrent(n, basePlaylist());
			ServiceController<? extends IntentService> service = run(n, intent(n, "CANCEL"));
			// Exactly one CANCELLED_EXPANDING error is expected per service, and that status must
			// also be stored.
			service.withIntent(expand(n)).startCommand(0, 2);
			idle(service);
			assertEquals(n, "[ERROR:CANCELLED_EXPANDING]", drain());
			assertEquals(n, PlaylistStatus.CANCELLED_EXPANDING, call(n, PlaylistStatus.class, app));
		}
	}

	@Test
	public void expandWithAMissingResourceIdReportsAnError() throws Exception
	{
		for (String n : SERVICES)
		{
			setCurrent(n, basePlaylist());
			Intent expand = expand(n);
			// Removing only the track-types id must be enough to fail the expand.
			expand.removeExtra(extra(n, "TRACK_TYPES_RES_ID"));
			run(n, expand);
			assertEquals(n, "[ERROR:ERROR_EXPANDING]", drain());
			assertEquals(n, PlaylistStatus.ERROR_EXPANDING, call(n, PlaylistStatus.class, app));
		}
	}

	/** The start of the service's action, broadcast and extra names. */
	private static String prefix(String n)
	{
		// Four services use other package-like prefixes in their intent names; the rest use the
		// app's package.
		switch (n)
		{
			case "66860":
			case "66890":
				return "com.example.audioapp";
			case "66957":
			case "66963":
				return "com.example.app";
			default:
				return "com.welmera.zaman";
		}
	}

	private static Class<? extends IntentService> service(String n) throws ClassNotFoundException
	{
		// A service number with no matching class fails the test with ClassNotFoundException.
		return Class.forName("com.welmera.zaman.Audio" + n + "_PlaylistManager").asSubclass(IntentService.class);
	}

	private static String extra(String n, String name)
	{
		return prefix(n) + ".PlaylistManager.extra." + name;
	}

	private Intent intent(String n, String action) throws ClassNotFoundException
	{
		// The action also carries the service number, e.g. for 66822 and LOAD it is
		// com.welmera.zaman.Audio66822.PlaylistManager.action.LOAD.
		return new Intent(app, service(n)).setAction(prefix(n) + ".Audio" + n + ".PlaylistManager.action." + action);
	}

	private Intent expand(String n) throws ClassNotFoundException
	{
		// Passes resource ids, not strings, so the service resolves the four arrays itself.
		return intent(n, "EXPAND").putExtra(extra(n, "FILES_RES_ID"), R.array.playlist_files)
				.putExtra(extra(n, "TITLES_RES_ID"), R.array.playlist_titles)
				.putExtra(extra(n, "DESCRIPTIONS_RES_ID"), R.array.playlist_descriptions)
				.putExtra(extra(n, "TRACK_TYPES_RES_ID"), R.array.playlist_track_types);
	}

	/**
	 * Listens to the service's broadcasts, starts it with the intent and waits until its worker
	 * and the broadcasts are done.
	 */
	private ServiceController<? extends IntentService> run(String n, Intent intent) throws ClassNotFoundException
	{
		if (listened.add(n))
		{
			listen(n);
		}
		// Builds a new service instance each call; a test can reuse the returned controller to
		// send a second command to the same instance.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(service(n), intent).create().startCommand(0, 1);
		idle(controller);
		return controller;
	}

	private void listen(String n)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(prefix(n) + ".Audio" + n + ".PlaylistManager.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent broadcast)
			{
				String status = broadcast.getStringExtra(extra(n, "STATUS"));
				String action = broadcast.getAction();
				// Records the action's last segment plus any STATUS extra, e.g. an ERROR broadcast
				// with status ERROR_SAVING becomes ERROR:ERROR_SAVING.
				received.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	private static void idle(ServiceController<? extends IntentService> controller)
	{
		// The service's work runs on its own looper, found by reflection, and idling the main
		// looper afterwards lets the broadcasts reach the receiver.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String drain()
	{
		String got = received.toString();
		received.clear();
		return got;
	}

	/** Calls the service's static method with that return type and those arguments. */
	private static Object call(String n, Class<?> returns, Object... args) throws Exception
	{
		for (Method m : service(n).getDeclaredMethods())
		{
			// Matching uses only return type and argument count, not parameter types, so the first
			// such static method found is invoked.
			if (Modifier.isStatic(m.getModifiers()) && (m.getReturnType() == returns) && (m.getParameterCount() == args.length))
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new AssertionError("no static method returning " + returns + " in " + n);
	}

	private static void setCurrent(String n, Playlist playlist) throws Exception
	{
		// The setter is the static void method with one parameter; passing null clears the current
		// playlist.
		call(n, void.class, playlist);
	}

	private static Playlist basePlaylist()
	{
		// A one-track playlist pl-1 Morning, whose id and name must survive expanding, saving and
		// loading.
		return new PlaylistExpander("pl-1", "Morning").withResources(new String[] { "intro.mp3" }, new String[] { "Intro" },
				new String[] { "Welcome" }, new String[] { "speech" }).build();
	}

	private String[] strings(int id)
	{
		return app.getResources().getStringArray(id);
	}

	private static List<String> tracks(Playlist playlist)
	{
		List<String> tracks = new ArrayList<>();
		for (Playlist.Track t : playlist.getTracks())
		{
			tracks.add(t.file + "|" + t.title + "|" + t.description + "|" + t.type);
		}
		return tracks;
	}
}
