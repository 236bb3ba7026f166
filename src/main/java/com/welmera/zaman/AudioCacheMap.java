/*
 * Holds the audio cache entries in a HashMap keyed by uri and serves them through AudioCacheStore.
 * setStatus and setFilePath create an entry for an unknown uri, while setProgress and setCached
 * change only existing entries. Getters answer an unknown uri with a blank CacheItem rather than
 * null. Each entry's six fields travel through a Parcel between the service, loader and saver, and
 * through a DataOutputStream to the saved file. Each format is read back in the order it was
 * written.
 */
package com.welmera.zaman;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by uri. It parcels and saves its entries, never its listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			AudioCacheMap map = new AudioCacheMap();
			// A count comes first, then six values per entry in the order writeToParcel wrote
			// them, so a change on one side needs the same change on the other.
			int count = source.readInt();
			for ( int i = 0; i < count; i++ )
			{
				CacheItem item = new CacheItem(source.readString());
				item.filePath = source.readString();
				// valueOf throws IllegalArgumentException for a name that is not a CacheStatus
				// constant.
				item.status = CacheStatus.valueOf(source.readString());
				item.fileSize = source.readInt();
				item.progress = source.readInt();
				item.cached = source.readInt() != 0;
				map.items.put(item.uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};

	/**
	 * Because this is a HashMap, the order in which entries are parceled and saved is unspecified.
	 * Each uri appears at most once, and a later put with the same uri replaces the earlier entry.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * The entry of the uri, made when the uri is unknown.
	 */
	private CacheItem itemFor(String file)
	{
		CacheItem item = items.get(file);
		if ( item == null )
		{
			item = new CacheItem(file);
			items.put(file, item);
		}
		return item;
	}

	private static String lastSegment(String file)
	{
		// A uri whose path ends in "/song.mp3" gives "song.mp3". A uri with no path gives null,
		// which becomes "".
		String segment = Uri.parse(file).getLastPathSegment();
		return (segment != null) ? segment : "";
	}

	@Override
	public CacheItem getItem(String file)
	{
		CacheItem item = items.get(file);
		// CacheItem.empty builds a new blank entry on each call, so writes to the returned item
		// never reach the map.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.welmera.zaman/cache").getAbsolutePath();
	}

	@Override
	public void setListener(AudioCacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(String file, int progress)
	{
		CacheItem item = items.get(file);
		if ( item != null )
		{
			item.progress = progress;
		}
	}

	@Override
	public void setStatus(String file, int filesize, CacheStatus status)
	{
		// itemFor runs again inside setStatus and finds the entry this line made.
		itemFor(file).fileSize = filesize;
		setStatus(file, status);
	}

	@Override
	public void setStatus(String file, CacheStatus status)
	{
		// The listener hears every call, even when the status has not changed.
		itemFor(file).status = status;
		if ( listener != null )
		{
			listener.onStatusChanged(file, status);
		}
	}

	@Override
	public void setFilePath(String file, String filepath)
	{
		itemFor(file).filePath = filepath;
	}

	@Override
	public void setCached(String file, boolean isCached)
	{
		// Unlike setStatus this creates no entry, so it does nothing for an unknown uri.
		CacheItem item = items.get(file);
		if ( item != null )
		{
			item.cached = isCached;
		}
	}

	@Override
	public boolean isCached(String file)
	{
		return getItem(file).cached;
	}

	@Override
	public boolean hasItem(String file)
	{
		return items.containsKey(file);
	}

	@Override
	public CacheStatus getStatus(String file)
	{
		return getItem(file).status;
	}

	@Override
	public String getFilePath(String file)
	{
		return getItem(file).filePath;
	}

	@Override
	public String getDisplayName(String file)
	{
		// An unknown uri gives "" rather than its last path segment.
		return hasItem(file) ? lastSegment(file) : "";
	}

	/**
	 * A path in the cache directory named from the uri's last segment, with -1, -2, ... before
	 * the extension when a file or another entry already holds the name.
	 */
	@Override
	public String createFilePath(String file)
	{
		// Path separators, characters such as : * ? " < > | and control characters become "_". For
		// example, "a:b?.mp3" gives "a_b_.mp3".
		String name = lastSegment(file).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
		// An empty name, as from a uri with no path, or a name made only of dots falls back to
		// "audio".
		if ( name.replace(".", "").length() == 0 )
		{
			name = "audio";
		}
		// Because the test is dot > 0, a leading dot stays in the base. So ".mp3" has no extension
		// and its variants are ".mp3-1", ".mp3-2".
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		String directory = getCacheDirectory();
		File path = new File(directory, name);
		// Suppose "song.mp3" exists on disk and "song-1.mp3" is another entry's filePath; the loop
		// then returns "song-2.mp3". The loop reserves nothing, and the path counts as held only
		// once setFilePath stores it.
		for ( int n = 1; path.exists() || isHeld(path.getAbsolutePath()); n++ )
		{
			path = new File(directory, base + "-" + n + extension);
		}
		return path.getAbsolutePath();
	}

	private boolean isHeld(String path)
	{
		// A linear scan over all entries, so each candidate name costs one pass over the map.
		for ( CacheItem item : items.values() )
		{
			if ( path.equals(item.filePath) )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(items.size());
		for ( CacheItem item : items.values() )
		{
			dest.writeString(item.uri);
			dest.writeString(item.filePath);
			dest.writeString(item.status.name());
			dest.writeInt(item.fileSize);
			dest.writeInt(item.progress);
			dest.writeInt(item.cached ? 1 : 0);
		}
	}

	/**
	 * The entries as AudioCacheSaver stores them and readFrom reads them back.
	 */
	void writeTo(DataOutputStream out) throws IOException
	{
		// writeUTF throws UTFDataFormatException for a string whose encoded form exceeds 65535
		// bytes, and that aborts the save.
		out.writeInt(items.size());
		for ( CacheItem item : items.values() )
		{
			out.writeUTF(item.uri);
			out.writeUTF(item.filePath);
			out.writeUTF(item.status.name());
			out.writeInt(item.fileSize);
			out.writeInt(item.progress);
			out.writeBoolean(item.cached);
		}
	}

	/**
	 * A new map of the entries writeTo stored. A status name that is no CacheStatus throws
	 * IllegalArgumentException.
	 */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		// When the file holds fewer entries than this count says, the reads hit end of stream and
		// throw EOFException.
		int count = in.readInt();
		for ( int i = 0; i < count; i++ )
		{
			CacheItem item = new CacheItem(in.readUTF());
			item.filePath = in.readUTF();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.fileSize = in.readInt();
			item.progress = in.readInt();
			item.cached = in.readBoolean();
			map.items.put(item.uri, item);
		}
		return map;
	}
}
