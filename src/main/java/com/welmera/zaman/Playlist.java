/*
 * Holds a playlist's id, name and ordered track list exactly as handed to the constructor; nothing
 * is copied or checked, so getTracks returns the caller's own list and later changes to it show
 * through.
 */
package com.welmera.zaman;

import java.io.Serializable;
import java.util.List;

/**
 * A playlist: an id, a name and its tracks in play order. PlaylistExpander builds one, and
 * PlaylistFile saves and loads its content.
 */
public class Playlist
{
	/**
	 * One track: the audio file, its title, description and track type. Serializable so that a
	 * PlaylistFile can store it.
	 */
	static class Track implements Serializable
	{
		/**
		 * Java serialization compares this value when reading, so changing it makes previously
		 * saved PlaylistFile contents unreadable.
		 */
		private static final long	serialVersionUID	= 1L;

		final String				file;
		final String				title;
		final String				description;
		final String				type;

		Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	private final String		id;
	private final String		name;
	private final List<Track>	tracks;

	Playlist(String id, String name, List<Track> tracks)
	{
		this.id = id;
		this.name = name;
		this.tracks = tracks;
	}


	public String getId()
	{
		return id;
	}


	public String getName()
	{
		return name;
	}


	public List<Track> getTracks()
	{
		return tracks;
	}
}
