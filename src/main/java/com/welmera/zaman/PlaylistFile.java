/*
 * Writes the playlist fields with Java object streams into the app's private files directory and
 * reads them back into this same object. A PlaylistFile made from a Playlist is saved; an empty
 * one is loaded and then turned into a Playlist by toPlaylist. Each instance runs a single load or
 * save, because both begin with a compare-and-set from PENDING. state is transient, so it is never
 * written to the file.
 */
package com.welmera.zaman;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist's content in serializable form, saved to and loaded from a file in the app's private
 * storage, with the time it was saved. state follows the load or save; a caller may set it to
 * CANCELLED from another thread, and a cancelled save leaves no file behind.
 */
public class PlaylistFile implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Gives atomic compare-and-set on the volatile state field; the string must match that field's
	 * declared name.
	 */
	private static final AtomicReferenceFieldUpdater<PlaylistFile, TaskState>	STATE	=
			AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, TaskState.class, "state");

	transient volatile TaskState		state	= TaskState.PENDING;
	/** The time, in milliseconds since the epoch, at which the playlist was saved. */
	long								timestamp;
	private String						id;
	private String						name;
	private ArrayList<Playlist.Track>	tracks;

	/**
	 * An empty file object, to be filled by load.
	 */
	public PlaylistFile()
	{
	}


	/**
	 * Takes the content of the playlist, to be written by save.
	 */
	public PlaylistFile(Playlist playlist)
	{
		id = playlist.getId();
		name = playlist.getName();
		// Copied, so later changes to the playlist's list do not alter what is saved.
		tracks = new ArrayList<>(playlist.getTracks());
	}


	/**
	 * Reads the content saved in the private file filename. Throws FileNotFoundException when
	 * there is no such file. A load cancelled before it starts reads nothing.
	 */
	public void load(Context context, String filename) throws IOException
	{
		// An instance already used, or cancelled, returns without reading and without an error.
		if (!STATE.compareAndSet(this, TaskState.PENDING, TaskState.RUNNING))
		{
			return;
		}
		try (FileInputStream fileIn = context.openFileInput(filename); ObjectInputStream in = new ObjectInputStream(fileIn))
		{
			// The stream holds a whole PlaylistFile written by save; its fields are copied into
			// this object.
			PlaylistFile saved = (PlaylistFile) in.readObject();
			id = saved.id;
			name = saved.name;
			tracks = saved.tracks;
			timestamp = saved.timestamp;
		}
		catch (ClassNotFoundException e)
		{
			// Only a swap from RUNNING is made, so a CANCELLED state set meanwhile is kept; an
			// unknown class is rethrown as an IOException.
			STATE.compareAndSet(this, TaskState.RUNNING, TaskState.FAILED);
			throw new IOException("Not a playlist file: " + filename, e);
		}
		catch (IOException e)
		{
			STATE.compareAndSet(this, TaskState.RUNNING, TaskState.FAILED);
			throw e;
		}
		// If state became CANCELLED during the read, this swap fails and CANCELLED stays even
		// though the fields were filled.
		STATE.compareAndSet(this, TaskState.RUNNING, TaskState.FINISHED);
	}


	/**
	 * Writes the content, stamped with the current time, to the private file filename. It is
	 * written to a temporary file first and renamed into place only if the save was not
	 * cancelled, so the file is either whole or left as it was. Throws on failure or cancel.
	 */
	public void save(Context context, String filename) throws IOException
	{
		if (!STATE.compareAndSet(this, TaskState.PENDING, TaskState.RUNNING))
		{
			throw new InterruptedIOException("Saving " + filename + " was cancelled");
		}
		// Set before writing, so the stored object carries its own save time.
		timestamp = System.currentTimeMillis();
		File part = context.getFileStreamPath(filename + ".part");
		try
		{
			// openFileOutput takes a bare name, hence part.getName(), which keeps the .part file
			// next to the target.
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(part.getName(), Context.MODE_PRIVATE)))
			{
				out.writeObject(this);
			}
			// A cancel arriving during the write is caught before the rename, so the target file
			// is never replaced by a cancelled save.
			if (isCancelled())
			{
				throw new InterruptedIOException("Saving " + filename + " was cancelled");
			}
			if (!part.renameTo(context.getFileStreamPath(filename)))
			{
				throw new IOException("Cannot rename " + part + " to " + filename);
			}
		}
		catch (IOException e)
		{
			// Every failure, including cancel and a failed rename, removes the temporary file.
			part.delete();
			STATE.compareAndSet(this, TaskState.RUNNING, TaskState.FAILED);
			throw e;
		}
		STATE.compareAndSet(this, TaskState.RUNNING, TaskState.FINISHED);
	}


	/**
	 * Returns the loaded content as a playlist. The context is not needed for that.
	 */
	public Playlist toPlaylist(Context context)
	{
		return new Playlist(id, name, tracks);
	}


	public boolean isPending()
	{
		return (state == TaskState.PENDING);
	}


	public boolean isRunning()
	{
		return (state == TaskState.RUNNING);
	}


	public boolean isCancelled()
	{
		return (state == TaskState.CANCELLED);
	}


	public boolean hasFailed()
	{
		return (state == TaskState.FAILED);
	}
}
