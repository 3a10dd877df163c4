/*
 * Keeps a record per uri of an episode's cache state, in insertion order, and writes and reads it
 * as a versioned binary file. Setters create a record on first use. Reads of an absent uri return
 * defaults: NONE, "", -1 or the empty item. mergeFrom combines a map loaded elsewhere into this
 * one, then queues removal of replaced files through FileRemover and reports each result to
 * deleteListener. save and load share one static lock, so file access from different maps and
 * threads never overlaps.
 */
package com.mivorio.dev453956.app849486;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache as one cache file holds it: a record per episode uri with its status, file
 * path, file flag and saved position. Each status change is told to statusListener. The map is
 * used from the UI thread, the cache sync task and the cache services, so every access is
 * synchronized; listeners are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Reports the outcome of a file removal the map started: filename is the uri of the record
     * whose file it was.
     */
    public interface DeleteListener {
        void onDeleted(String filename, String path, boolean success);
    }

    /** The placeholder map; AudioCacheService replaces it before attaching listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Format version written at the start of a cache file. */
    private static final int FILE_VERSION = 1;
    /** Serializes file access of the saver, loader and updater threads. */
    private static final Object FILE_LOCK = new Object();

    /**
     * A public field read once per notification into a local, so a listener swapped on another
     * thread is either called or not, never half-read. It is called without the map's lock, so it
     * may call back into the map.
     */
    public CacheIndex.StatusListener statusListener;
    /**
     * Read only when a FileRemover started by mergeFrom reports; when it is null the outcome is
     * dropped.
     */
    public DeleteListener deleteListener;

    /**
     * LinkedHashMap keeps insertion order, so save writes records in the order their uris were
     * first added. A uri replaced by mergeFrom keeps its place, because put on an existing key
     * does not move it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * statusListener starts null, so status changes made before one is set are not reported.
     */
    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Returns the record of uri, creating it when absent. Call with the lock held. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Every caller here invokes this after leaving the synchronized block, so the listener may
     * call the map's synchronized methods.
     */
    private void notifyStatus(String uri, CacheItem.CacheStatus status) {
        CacheIndex.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /** NONE when the map has no record of uri. */
    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Sets the status of uri, creating its record when absent. A change is told to
     * statusListener.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        // A null uri is ignored: nothing is stored and nothing is reported.
        if (uri == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // Setting the status a record already has keeps the listener silent; DOWNLOADED set
            // twice notifies once.
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            // Notified after the lock is released, so another thread may change the status again
            // before the listener runs. The listener still gets the value set here.
            notifyStatus(uri, status);
        }
    }

    /** True when the record of uri claims a file, whether or not the file is still there. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.hasFile;
    }

    /** The file path of uri, "" when none was assigned. */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.path != null ? item.path : "";
    }

    /** The folder downloads of this cache go to: the Podcasts folder of external storage. */
    public String getDirectory() {
        // Only the path is returned; the folder is not created here.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)
                .getAbsolutePath();
    }

    /**
     * The path a download of uri is written to in getDirectory(): the uri's hash code, so that each
     * address gets its own file, followed by its last path segment, which keeps the extension.
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // For a uri whose hash code is 0x1a2b3c4d and whose last segment is "show.mp3", the name
        // is "1a2b3c4d-show.mp3". A negative hash prints as eight hex digits with no minus sign. A
        // uri without a path segment gets the hex part alone.
        name = Integer.toHexString(uri.hashCode()) + (name == null || name.length() == 0 ? "" : "-" + name);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setPath(String uri, String path) {
        if (uri != null) {
            // A null path is stored as "", so getFilePath and save never meet null from this
            // setter.
            obtain(uri).path = path != null ? path : "";
        }
    }

    /** Sets the saved position and the status of uri in one step. */
    public void setItemProgress(String uri, int progress, CacheItem.CacheStatus status) {
        if (uri == null) {
            return;
        }
        // The position is stored under the lock, and the status then goes through setStatus, so a
        // status change is reported to statusListener like any other.
        synchronized (this) {
            obtain(uri).progress = progress;
        }
        setStatus(uri, status);
    }

    /** Sets the saved position of uri in ms. */
    public synchronized void setProgress(String uri, int progress) {
        if (uri != null) {
            obtain(uri).progress = progress;
        }
    }

    public synchronized boolean containsItem(String uri) {
        // A record created by any setter counts, whatever its status.
        return items.containsKey(uri);
    }

    /** A copy of the record of uri, or the empty item when there is none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An absent uri gives CacheItem.empty() rather than null, so callers need no null check.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** Records whether the file of uri is present. */
    public synchronized void setHasFile(String uri, boolean hasFile) {
        if (uri != null) {
            obtain(uri).hasFile = hasFile;
        }
    }

    /** The saved position of uri in ms, -1 when none is saved. */
    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : -1;
    }

    /**
     * Takes the records of other into this map. A record of other replaces the one held here,
     * except that a record with a file is never replaced by one without. When both records have
     * files at different paths, the file held here is removed and deleteListener is told. Status
     * changes are told to statusListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a null map or the map itself does nothing.
        if (other == null || other == this) {
            return;
        }
        // other is copied under its own lock before this map is locked, so the two locks are never
        // held together. Two maps merging into each other therefore cannot block on each other.
        Map<String, CacheItem> incoming = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.put(entry.getKey(), entry.getValue().copy());
            }
        }
        List<String> changedUris = new ArrayList<>();
        List<CacheItem.CacheStatus> changedStatuses = new ArrayList<>();
        final List<String> removedUris = new ArrayList<>();
        List<String> removedPaths = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                String uri = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(uri);
                if (mine != null) {
                    // If this map holds a downloaded file for the uri and other's record has none,
                    // the record here is kept unchanged and no notification is sent.
                    if (mine.hasFile && !theirs.hasFile) {
                        continue;
                    }
                    // Reaching here with mine.hasFile means theirs has a file too. When the paths
                    // differ, for example a.mp3 here and b.mp3 incoming, a.mp3 is queued for
                    // removal because the incoming record replaces the only reference to it.
                    if (mine.hasFile && mine.path != null && mine.path.length() > 0
                            && !mine.path.equals(theirs.path)) {
                        removedUris.add(uri);
                        removedPaths.add(mine.path);
                    }
                }
                // New uris are always reported; existing ones only when their status differs.
                if (mine == null || mine.status != theirs.status) {
                    changedUris.add(uri);
                    changedStatuses.add(theirs.status);
                }
                // The incoming copy replaces the held record whole, including progress, so a saved
                // position here is overwritten by the other map's.
                items.put(uri, theirs);
            }
        }
        // Notifications and removals run only after the lock is released.
        for (int i = 0; i < changedUris.size(); i++) {
            notifyStatus(changedUris.get(i), changedStatuses.get(i));
        }
        for (int i = 0; i < removedPaths.size(); i++) {
            final String uri = removedUris.get(i);
            final String path = removedPaths.get(i);
            // One FileRemover is started per replaced file. Its callback reads deleteListener when
            // it reports, so whichever listener is current at that time is told.
            new FileRemover(new FileRemover.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Writes the records to the app-private file name. The data goes to a temporary file first,
     * which then replaces the old file, so a failed write leaves the old file intact.
     */
    void save(Context context, String name) throws IOException {
        // FILE_LOCK is always taken before the map's lock, and load takes only FILE_LOCK, so reads
        // and writes of any cache file are serialized.
        synchronized (FILE_LOCK) {
            File target = context.getFileStreamPath(name);
            // The temporary file sits beside the target in the same app-private folder.
            File temp = context.getFileStreamPath(name + ".tmp");
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                // Records are written while holding the map's lock, so the count written first
                // matches the entries that follow, which load relies on.
                synchronized (this) {
                    out.writeInt(FILE_VERSION);
                    out.writeInt(items.size());
                    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        // The status is stored by enum name and read back with valueOf, so
                        // renaming a CacheStatus constant makes older files fail to load with
                        // IOException.
                        out.writeUTF(item.status.name());
                        // writeUTF rejects null, hence "". A string longer than 65535 encoded
                        // bytes throws UTFDataFormatException, an IOException.
                        out.writeUTF(item.path != null ? item.path : "");
                        out.writeBoolean(item.hasFile);
                        out.writeInt(item.progress);
                    }
                }
                out.flush();
            } finally {
                // Closed in finally so the handle is released when a write fails. The exception
                // then skips the rename, and the old file stays.
                out.close();
            }
            if (!temp.renameTo(target)) {
                // When the rename fails, the temporary file is removed and the target keeps its
                // previous contents.
                temp.delete();
                throw new IOException("Unable to replace " + target.getAbsolutePath());
            }
        }
    }

    /**
     * Reads the app-private file name into a new map without listeners. Throws
     * FileNotFoundException when the file does not exist, and IOException when it cannot be
     * read as a cache file.
     */
    static AudioCacheMap load(Context context, String name) throws IOException {
        synchronized (FILE_LOCK) {
            // The new map has no listeners, so the statuses read from the file notify no one.
            AudioCacheMap map = new AudioCacheMap(null);
            DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(name)));
            try {
                int version = in.readInt();
                // The version is checked first, so a file of another format fails before any
                // record is read.
                if (version != FILE_VERSION) {
                    throw new IOException("Unknown cache file version " + version);
                }
                // A file cut short ends in EOFException, an IOException, partway through the loop.
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String uri = in.readUTF();
                    CacheItem item = new CacheItem();
                    try {
                        item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                    } catch (IllegalArgumentException e) {
                        // Wrapped so callers see one exception type for any unreadable file.
                        throw new IOException("Unknown cache status", e);
                    }
                    item.path = in.readUTF();
                    item.hasFile = in.readBoolean();
                    item.progress = in.readInt();
                    map.items.put(uri, item);
                }
            } finally {
                in.close();
            }
            return map;
        }
    }
}
