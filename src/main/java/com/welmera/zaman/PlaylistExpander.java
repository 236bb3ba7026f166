/*
 * Assembles a Playlist in three steps: withTracks copies existing tracks at once, withResources
 * only keeps the four arrays, and build appends one track per files entry after the copied ones.
 * An AtomicReference of TaskState lets build run once from PENDING and lets cancel, from any
 * thread, make a running or later build return null. withResources must come before build, and
 * titles, descriptions and types must each be at least as long as files.
 */
package com.welmera.zaman;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Builds a new playlist with a given id and name from copied tracks followed by one track per
 * entry of four parallel string arrays (files, titles, descriptions, track types). cancel() may
 * be called from another thread; build() then stops and returns null.
 */
public class PlaylistExpander
{
	private final String					id;
	private final String					name;
	private final List<Playlist.Track>		tracks	= new ArrayList<>();
	private final AtomicReference<TaskState>	state	= new AtomicReference<>(TaskState.PENDING);
	private String[]						files;
	private String[]						titles;
	private String[]						descriptions;
	private String[]						types;

	public PlaylistExpander(String id, String name)
	{
		this.id = id;
		this.name = name;
	}


	/**
	 * Copies the given tracks into the new playlist, ahead of the tracks from withResources.
	 */
	public PlaylistExpander withTracks(List<Playlist.Track> tracks)
	{
		this.tracks.addAll(tracks);
		return this;
	}


	/**
	 * Appends one track per entry of files, taking the title, description and type at the same
	 * index of the other arrays. The tracks are made by build().
	 */
	public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}


	/**
	 * Returns the new playlist, or null when the expander was cancelled before or during the
	 * build.
	 */
	public Playlist build()
	{
		// Only one build leaves PENDING; a second call, or one after cancel, gets null.
		if (!state.compareAndSet(TaskState.PENDING, TaskState.RUNNING))
		{
			return null;
		}
		// Works on a copy, so the expander's own list keeps only the withTracks tracks.
		List<Playlist.Track> result = new ArrayList<>(tracks);
		for (int i = 0; i < files.length; i++)
		{
			// Checked per track, so with 100 files a cancel during track 40 returns null without
			// building the rest.
			if (isCancelled())
			{
				return null;
			}
			result.add(new Playlist.Track(files[i], titles[i], descriptions[i], types[i]));
		}
		// A cancel that lands after the loop still wins: the swap to FINISHED fails and null is
		// returned.
		if (!state.compareAndSet(TaskState.RUNNING, TaskState.FINISHED))
		{
			return null;
		}
		return new Playlist(id, name, result);
	}


	public void cancel()
	{
		state.set(TaskState.CANCELLED);
	}


	public boolean isCancelled()
	{
		return (state.get() == TaskState.CANCELLED);
	}


	public boolean isPending()
	{
		return (state.get() == TaskState.PENDING);
	}


	public boolean isRunning()
	{
		return (state.get() == TaskState.RUNNING);
	}
}
