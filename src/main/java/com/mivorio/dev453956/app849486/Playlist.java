/*
 * Models a podcast playlist with a movable cursor and persists it as JSON. Builder gathers the
 * fields and turns the resource arrays into AudioItems, and build() hands them to a new Playlist.
 * PlaylistLoader.write encodes a Playlist, and load rebuilds one through fromJson and a Builder.
 * The Playlist(PlaylistLoader, Context) constructor then copies that result into a fresh instance
 * while counting itself in loadsInProgress, so ensureLoaded on another thread can wait for it.
 * previous() and advance() move currentIndex within the item bounds, and repeatMode decides what
 * happens at the ends.
 */
package com.mivorio.dev453956.app849486;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, the settings it plays with and the
 * metadata of the podcast it belongs to. A playlist is made by Playlist.Builder, either at once
 * from the resource arrays or, through Podcast35608_PlaylistManager, from a file that
 * Playlist.PlaylistLoader wrote earlier. Two playlists are the same list when their ids are equal.
 */
public class Playlist {

    /** Where the entries came from. */
    public enum PlaylistSource {
        MANUAL
    }

    /** Order in which advance() moves through the items. */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** What happens at the ends of the list. */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the current index last moved forward. */
    public enum AdvanceReason {
        MANUAL
    }

    /**
     * Counts Playlist instances being filled from a loaded file on some thread; ensureLoaded waits
     * for it to reach 0. Guarded by LOAD_LOCK.
     */
    private static final Object LOAD_LOCK = new Object();
    /**
     * A counter rather than a flag, because several loads may overlap; each loading constructor
     * raises it once and lowers it once.
     */
    private static int loadsInProgress = 0;

    /** Identifies the list; matches() compares it. */
    public String id;
    public String name;
    /**
     * Short form of id (the part after its last dot), e.g. "Podcast35608". Screens whose class
     * name contains it belong to this list.
     */
    public String alias;
    /** Class name of the screen that shows one episode of this list. */
    public String episodeClassName;
    public PlaylistSource source;
    /** Asset folder of ASSET items. */
    public String folder;
    public ShuffleMode shuffleMode;
    public Builder.ExpandState expandState;
    public RepeatMode repeatMode;
    public AdvanceReason lastAdvance;
    /** The entries; null when the list was never filled. */
    public List<AudioItem> items;
    public String fileName;
    public String author;
    public String description;
    public String artwork;
    /** When the entries were built (ms since the epoch). */
    public long loadedAt;
    /** Last known player state while this list plays; never null. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /** -1 means no current item. */
    private int currentIndex = -1;

    /**
     * The Builder path: currentIndex stays -1 and lastAdvance stays null. The items list is the
     * builder's own instance, not a copy.
     */
    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        // Derived from the id, e.g. "a.b.Podcast35608" gives "Podcast35608".
        alias = aliasOf(builder.id);
        episodeClassName = builder.episodeClassName;
        source = builder.source;
        folder = builder.folder;
        shuffleMode = builder.shuffleMode;
        expandState = builder.expandState;
        repeatMode = builder.repeatMode;
        items = builder.items;
        fileName = builder.fileName;
        author = builder.author;
        description = builder.description;
        artwork = builder.artwork;
        loadedAt = builder.loadedAt;
    }

    /**
     * Makes the playlist that loader read from its file. It may run on a worker thread; the
     * context is the component that loads, and nothing is taken from it because the file carries
     * every field.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        synchronized (LOAD_LOCK) {
            // Counted before copying, so a thread that enters ensureLoaded after this point waits
            // until the copy is done.
            loadsInProgress++;
        }
        try {
            Playlist loaded = loader.playlist;
            id = loaded.id;
            name = loaded.name;
            alias = loaded.alias;
            episodeClassName = loaded.episodeClassName;
            source = loaded.source;
            folder = loaded.folder;
            shuffleMode = loaded.shuffleMode;
            expandState = loaded.expandState;
            repeatMode = loaded.repeatMode;
            lastAdvance = loaded.lastAdvance;
            // Shares the loaded playlist's items list rather than copying it.
            items = loaded.items;
            fileName = loaded.fileName;
            author = loaded.author;
            description = loaded.description;
            artwork = loaded.artwork;
            loadedAt = loaded.loadedAt;
            // fromJson has already checked this index against the loaded items, or it is -1.
            currentIndex = loaded.currentIndex;
        }
        finally {
            // The finally block keeps the count balanced even if the copy throws, so waiters are
            // not blocked forever; notifyAll wakes every waiter to check the count again.
            synchronized (LOAD_LOCK) {
                loadsInProgress--;
                LOAD_LOCK.notifyAll();
            }
        }
    }

    /**
     * Waits until no playlist is being filled from a loaded file on another thread, so that the
     * fields of every playlist published so far can be read in full on this thread.
     */
    public static void ensureLoaded() {
        synchronized (LOAD_LOCK) {
            // The while loop checks again after each wake-up, because another load may have
            // started or the wake-up may be spurious.
            while (loadsInProgress > 0) {
                try {
                    LOAD_LOCK.wait();
                }
                catch (InterruptedException ex) {
                    // Restores the interrupt flag and returns early, so the caller may go on
                    // before all loads are finished.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * True when the list is loaded and expanded by Podcast35608_PlaylistManager, false when it is
     * built at once from the resource arrays. Set by R.bool.Podcast35608_playlist_expandable.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Podcast35608_playlist_expandable);
    }

    private static String aliasOf(String id) {
        // lastIndexOf gives -1 for an id with no dot, so the whole id is kept; e.g. "a.b.C" gives
        // "C" and "C" stays "C".
        return id != null ? id.substring(id.lastIndexOf('.') + 1) : null;
    }

    public int size() {
        // Null items count as empty, so every index check below fails instead of throwing.
        return items != null ? items.size() : 0;
    }

    /**
     * Same list: the same instance or an equal id. Null never matches.
     */
    public boolean matches(Playlist other) {
        // Ids decide the match, so a built instance and one loaded from a file match when their
        // ids are equal; two null ids also match.
        return other != null && (other == this || ObjectUtils.areEqual(id, other.id));
    }

    /**
     * -1 when there is no current item.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes index the current item. Returns false and changes nothing for an index without an
     * item.
     */
    public boolean setCurrentIndex(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrent(int index) {
        // The -1 guard keeps a call with -1 from matching when no item is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Null for an index without an item, -1 included.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The uri of the item at index, or null for an index without an item.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Index of the first item with this uri, or -1.
     */
    public int indexOf(String uri) {
        int size = size();
        // Linear scan that skips null entries; a null uri matches only an item whose uri is null.
        for (int i = 0; i < size; i++) {
            AudioItem item = items.get(i);
            if (item != null && ObjectUtils.areEqual(uri, item.uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the item before the current one. From the first item (or none) it wraps to the
     * last one under ALL_TRACKS and otherwise goes to the first.
     */
    public void previous() {
        // With 3 items, the index goes 2 to 1 and 1 to 0; from 0 or -1 it goes to 2 under
        // ALL_TRACKS and to 0 otherwise.
        int size = size();
        if (size == 0) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        }
        else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0;
        }
    }

    /**
     * Moves to the next item. Past the last item it wraps to the first under ALL_TRACKS and otherwise stays on the last.
     * With no current item it goes to the first.
     */
    public void advance(AdvanceReason reason) {
        // The reason is recorded even when the list is empty and the index does not move.
        lastAdvance = reason;

        int size = size();
        if (size == 0) {
            return;
        }
        // With 3 items: -1 goes to 0, 0 to 1 and 1 to 2; from 2 it goes to 0 under ALL_TRACKS and
        // stays at 2 under OFF or ONE_TRACK.
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        else if (currentIndex < size - 1) {
            currentIndex++;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /**
     * Collects the settings and entries of a new playlist. A builder that fills its entries
     * through setEntries can be cancelled from another thread with cancel().
     */
    public static class Builder {

        /** Progress of filling the entries. */
        public enum ExpandState {
            STARTED,
            RUNNING,
            EXPANDING,
            EXPANDED,
            CANCELLED
        }

        private String id;
        private String name;
        public String fileName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String episodeClassName;
        /** Volatile because cancel() may come from another thread than setEntries. */
        public volatile ExpandState expandState;
        public List<AudioItem> items;
        public long loadedAt;
        public String folder;
        public String author;
        public String description;
        public String artwork;

        /**
         * A list owned by the given screen: the id is its class name, and its simple class name
         * serves as the name and as the asset folder.
         */
        public Builder(Context context) {
            // getClass() is the concrete screen class: a.b.Podcast35608 gives the id
            // "a.b.Podcast35608" and the name and folder "Podcast35608".
            this.id = context.getClass().getName();
            this.name = context.getClass().getSimpleName();
            this.folder = this.name;
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Fills items from four parallel arrays: uri, title, description and the name of an
         * AudioItem.ItemType per entry. All four must exist and have the same length; otherwise
         * items is null. A cancel stops the filling, leaves the items made so far and the state
         * CANCELLED. Otherwise loadedAt is stamped and the state becomes EXPANDED. An unknown type
         * name makes ItemType.valueOf throw IllegalArgumentException.
         */
        public Builder setEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before the call keeps both its state and its items unchanged.
            if (isCancelled()) {
                return this;
            }
            expandState = ExpandState.STARTED;
            // Clearing items first means a failed length check leaves null rather than entries
            // from an earlier call.
            items = null;

            // E.g. three files with two titles fails here; items stays null, yet the state still
            // ends EXPANDED with loadedAt stamped.
            boolean ok = files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length;

            if (ok) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // Checked before each entry, so a cancel from another thread stops the filling
                    // within one item while items keeps the entries already added.
                    if (isCancelled()) {
                        return this;
                    }
                    // Set on each iteration, so with zero entries the state goes from STARTED
                    // straight to EXPANDED.
                    expandState = ExpandState.RUNNING;

                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf needs the exact constant name, case included.
                    itemBuilder.type = AudioItem.ItemType.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }

            // A cancel that arrives after the last entry still leaves loadedAt unstamped and the
            // state CANCELLED.
            if (isCancelled()) {
                return this;
            }
            loadedAt = System.currentTimeMillis();
            expandState = ExpandState.EXPANDED;
            return this;
        }

        public void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        public Playlist build() {
            // Each build creates a new Playlist that shares this builder's items list.
            return new Playlist(this);
        }
    }

    /**
     * Writes a playlist to, and reads one from, the playlist file (JSON text in UTF-8). The file
     * holds every field of the playlist and its items except the player state, plus the time of
     * the save in "timestamp". state may be set to CANCELLED from another thread; a load then
     * stops and keeps nothing.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            LOADING,
            SAVING,
            /** Written; after a load, also the state of a loader that read its file in full. */
            SAVED,
            FAILED,
            CANCELLED
        }

        private static final Charset UTF8 = Charset.forName("UTF-8");

        /**
         * Volatile so that a cancel written by another thread is seen by the read loop and the
         * parse check in load.
         */
        public volatile LoadState state;
        /** Time of the save (ms since the epoch): set by write, and read back by load. */
        public long timestamp;
        /** The playlist to write, or the one read by load. */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True once the loader was cancelled.
         */
        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Writes the playlist, stamped with the current time. The caller flushes and closes out.
         */
        public void write(DataOutputStream out) throws IOException {
            // Stamped before encoding, so timestamp is set even when encoding then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                // Stored beside the playlist fields; fromJson ignores it, and load reads it back
                // separately.
                json.put("timestamp", timestamp);
                // No length prefix or terminator is written, and load reads to the end of the
                // stream, so the file must hold exactly this one document.
                out.write(json.toString().getBytes(UTF8));
            }
            catch (JSONException ex) {
                // Wrapped so callers of write handle IOException only.
                throw new IOException("Cannot encode playlist", ex);
            }
        }

        /**
         * Reads the app-private file filename. A missing file throws FileNotFoundException; an
         * unreadable or damaged one throws IOException and leaves state FAILED. A cancel during
         * the read returns with state CANCELLED and nothing loaded. On success the state is SAVED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            // Cleared first so a failed or cancelled load never exposes the playlist from an
            // earlier call.
            playlist = null;

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Opened outside the try, so a missing file throws here with the state still LOADING,
            // and there is no stream to close.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read of up to 8192 bytes; returning here still runs the
                    // finally block, which closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            catch (IOException ex) {
                state = LoadState.FAILED;
                throw ex;
            }
            finally {
                // Runs on success, cancel and failure alike; an IOException from close propagates
                // to the caller.
                in.close();
            }

            try {
                // All bytes are collected before decoding, so a multi-byte UTF-8 character split
                // across two reads still decodes correctly.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF8));
                Playlist loaded = fromJson(json);
                // A cancel during parsing discards the result, leaving playlist null and timestamp
                // at its previous value.
                if (isCancelled()) {
                    return;
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = LoadState.SAVED;
            }
            catch (JSONException | IllegalArgumentException ex) {
                // IllegalArgumentException comes from valueOf on an unknown enum name, so a bad
                // name counts as damage too.
                state = LoadState.FAILED;
                throw new IOException("Damaged playlist file " + filename, ex);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("alias", playlist.alias);
            json.put("episodeClassName", playlist.episodeClassName);
            // Enums are stored by name, so renaming a constant makes older files fail to load.
            // JSONObject.put drops null values, so a null field leaves its key out and reads back
            // as null.
            json.put("source", nameOf(playlist.source));
            json.put("folder", playlist.folder);
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("expandState", nameOf(playlist.expandState));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("lastAdvance", nameOf(playlist.lastAdvance));
            json.put("fileName", playlist.fileName);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("loadedAt", playlist.loadedAt);
            // Saved so load restores the cursor; fromJson rejects the value if it no longer points
            // at an item.
            json.put("currentIndex", playlist.currentIndex);

            // A null list writes no "items" key, and fromJson reads a missing key as null, so a
            // list that was never filled stays null after a round trip.
            if (playlist.items != null) {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("date", item.date);
                    entry.put("description", item.description);
                    entry.put("type", nameOf(item.type));
                    entry.put("duration", item.duration);
                    array.put(entry);
                }
                json.put("items", array);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // This constructor leaves every other field unset until it is assigned below, so the
            // built playlist takes each value from the file.
            Builder builder = new Builder(string(json, "id"), string(json, "name"));
            builder.episodeClassName = string(json, "episodeClassName");
            String source = string(json, "source");
            builder.source = source != null ? PlaylistSource.valueOf(source) : null;
            builder.folder = string(json, "folder");
            String shuffleMode = string(json, "shuffleMode");
            builder.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : null;
            String expandState = string(json, "expandState");
            builder.expandState = expandState != null ? Builder.ExpandState.valueOf(expandState) : null;
            String repeatMode = string(json, "repeatMode");
            builder.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
            builder.fileName = string(json, "fileName");
            builder.author = string(json, "author");
            builder.description = string(json, "description");
            builder.artwork = string(json, "artwork");
            // Required: getLong throws JSONException when the key is missing, and load reports
            // that as a damaged file.
            builder.loadedAt = json.getLong("loadedAt");

            // isNull is true for a missing key as well as an explicit null.
            if (!json.isNull("items")) {
                JSONArray array = json.getJSONArray("items");
                builder.items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    String type = string(entry, "type");

                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = string(entry, "uri");
                    itemBuilder.title = string(entry, "title");
                    itemBuilder.description = string(entry, "description");
                    // Unlike setEntries, a missing type is allowed here and gives a null type.
                    itemBuilder.type = type != null ? AudioItem.ItemType.valueOf(type) : null;
                    AudioItem item = itemBuilder.build();
                    // These fields are assigned on the built item rather than through the builder;
                    // duration must be present or getInt throws.
                    item.artist = string(entry, "artist");
                    item.album = string(entry, "album");
                    item.date = string(entry, "date");
                    item.duration = entry.getInt("duration");
                    builder.items.add(item);
                }
            }

            Playlist playlist = builder.build();
            // Restored from the file, replacing the alias that build() derived from the id.
            playlist.alias = string(json, "alias");
            String lastAdvance = string(json, "lastAdvance");
            playlist.lastAdvance = lastAdvance != null ? AdvanceReason.valueOf(lastAdvance) : null;
            int index = json.getInt("currentIndex");
            // -1 is accepted as "no current item", and any other index must fall within the loaded
            // items: e.g. index 5 with 3 items throws, and load reports a damaged file.
            if (index == -1 || playlist.setCurrentIndex(index)) {
                return playlist;
            }
            throw new JSONException("currentIndex " + index + " has no item");
        }

        /** Null for a missing or null value; JSONObject.put drops null values. */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }
    }
}
