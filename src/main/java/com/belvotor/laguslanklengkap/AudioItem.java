/*
 * Holds one playlist track and carries it between components as a Parcelable. Kind.fromType turns
 * the playlist's type string into a kind. sameItem matches tracks by normalized URI, ignoring
 * case, while equals compares URI, title, description and kind. writeToParcel writes seven strings
 * in a fixed order, and CREATOR must read them back in that same order.
 */
package com.belvotor.laguslanklengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset shipped with the app, a remote file or a live stream. The
 * kind comes from the playlist's types array ("asset", "file" or "live").
 */
public class AudioItem implements Parcelable {
    public enum Kind {
        ASSET,
        FILE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * An unknown or missing type counts as a remote file.
         */
        static Kind fromType(String type) {
            // Matching ignores case, so "Asset" and "ASSET" both give ASSET; null falls through to
            // FILE.
            if ("asset".equalsIgnoreCase(type)) {
                return ASSET;
            }
            if ("live".equalsIgnoreCase(type)) {
                return LIVE;
            }
            return FILE;
        }
    }

    /**
     * One shared instance, so every call to empty() returns the same object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Kind kind;

    public AudioItem(String uri, String title, String description, Kind kind) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    public boolean isAsset() {
        return this.kind == Kind.ASSET;
    }

    public boolean isDownloadable() {
        return this.kind == Kind.FILE;
    }

    /**
     * An asset's path means nothing outside the app, so only remote tracks share their URI.
     */
    public boolean hasShareableUri() {
        return this.kind != Kind.ASSET && this.uri != null && this.uri.length() > 0;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean sameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // Two distinct items without a URI never match, though an item compared with itself
        // matches through the identity check above.
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Trims the URI and drops a trailing slash, so "http://host/a.mp3/ " and "http://host/a.mp3"
     * compare equal.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        // Only one trailing slash is dropped: "a.mp3//" becomes "a.mp3/".
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Artist, album and year are not compared, so items differing only in metadata are equal.
        // hashCode uses the URI alone, which keeps equal items hashing alike.
        return ObjectUtils.equal(this.uri, other.uri) && ObjectUtils.equal(this.title, other.title)
                && ObjectUtils.equal(this.description, other.description) && this.kind == other.kind;
    }

    @Override
    public int hashCode() {
        return (this.uri != null) ? this.uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        // Kind must be non-null here, since name() is called on it; it is written last.
        dest.writeString(this.kind.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The kind given here is replaced further down, once the kind string, which comes last
            // in the parcel, has been read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Kind.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.kind = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
