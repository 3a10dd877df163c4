/*
 * Holds one playable item's location, display metadata and source kind, and carries it between
 * components as a Parcel. The enum's two flags drive isRemote and isStreamOnly, while the
 * isAsset-style checks compare the type directly and isWebResource looks only at the uri text. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, with the
 * type sent as its enum name so that a null type also survives the round trip. Builder fills only
 * uri, title, description and type; every other field keeps its default.
 */
package com.mivorio.dev453956.app849486;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One episode or track of a Playlist. It is Parcelable so it can travel in intents and saved
 * instance state. Its type tells where uri points to: a web file, a live stream, an asset under
 * Playlist.folder, a local file path, a raw resource or a content:// URI.
 */
public class AudioItem implements Parcelable {

    /**
     * Where an item comes from. The names are the entries of R.array.Podcast35608_track_types.
     */
    public enum ItemType {
        /** A downloadable file on the web. */
        REMOTE_FILE(true, false),
        /** A live stream on the web; it can only be streamed, never downloaded. */
        LIVE_STREAM(true, true),
        /** A file in the app's assets, under the playlist's folder. */
        ASSET(false, false),
        /** A file path on the device. */
        LOCAL_FILE(false, false),
        /** A resource in res/raw. */
        RAW_RESOURCE(false, false),
        /** A content:// URI. */
        CONTENT_URI(false, false);

        /**
         * Set per constant by the constructor: REMOTE_FILE and LIVE_STREAM are remote, and
         * LIVE_STREAM is the only live one.
         */
        private final boolean remote;
        private final boolean live;

        ItemType(boolean remote, boolean live) {
            this.remote = remote;
            this.live = live;
        }

        /**
         * True for a live stream, which has no end and no file to download.
         */
        public boolean isLive() {
            return live;
        }
    }

    /** Location of the audio; its meaning depends on type. */
    public String uri;
    /** Display name. */
    public String title;
    public String artist;
    public String album;
    /** Publication date as RFC-822 text. */
    public String date;
    public String description;
    public ItemType type;
    /** Length in seconds, 0 when unknown. */
    public int duration;

    /**
     * Leaves every String and the type null and duration 0; empty() and Builder.build() both start
     * from this.
     */
    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        description = in.readString();
        String typeName = in.readString();
        // The type was written as its name or as null; valueOf maps the name back to the constant
        // and throws IllegalArgumentException for a name that no constant has.
        type = typeName != null ? ItemType.valueOf(typeName) : null;
        duration = in.readInt();
    }

    /**
     * A placeholder with no location, title or type. It matches no real item.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Item identity: true when other has the same type, uri and title. A copy that went through a
     * Parcel or the playlist file counts as the same item; null never does.
     */
    public boolean isSameItem(AudioItem other) {
        // Artist, album, date, description and duration are not compared, so an item whose
        // metadata changed still counts as the same item.
        return other != null
                && type == other.type
                && ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(title, other.title);
    }

    /**
     * Comes from the network: a remote file or a live stream.
     */
    public boolean isRemote() {
        // A null type counts as not remote.
        return type != null && type.remote;
    }

    /**
     * Can only be streamed, never downloaded.
     */
    public boolean isStreamOnly() {
        return type != null && type.isLive();
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    public boolean isLocalFile() {
        return type == ItemType.LOCAL_FILE;
    }

    public boolean isRawResource() {
        return type == ItemType.RAW_RESOURCE;
    }

    public boolean isContentUri() {
        return type == ItemType.CONTENT_URI;
    }

    /**
     * True when uri is an http or https URL, so the audio is fetched from the web.
     */
    public boolean isWebResource() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly; a new field has to be
        // added at the same position in both.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeString(description);
        // A null type is written as a null string, which the constructor reads back as a null
        // type.
        dest.writeString(type != null ? type.name() : null);
        dest.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the values of a new item; build() makes the item.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public ItemType type;

        public Builder() {
        }

        public AudioItem build() {
            // Artist, album, date and duration are not carried by the Builder, so they stay null
            // and 0.
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
