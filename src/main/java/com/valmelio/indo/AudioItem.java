/*
 * Plain data for one track, passed between components as a Parcelable. Its Source decides how
 * AudioService opens the track and whether the cache may download it. Identity rests on the uri
 * alone, so two items with the same uri but different titles count as the same track.
 */
package com.valmelio.indo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a local file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track's media is, taken from its entry in the screen's track types array.
     */
    public enum Source {
        /** A file bundled in the APK's assets, relative to the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL,
        /** A remote file that can be streamed or downloaded. */
        REMOTE,
        /** A live stream: played as it comes, never downloaded. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The source for a track type ("asset", "local", "remote", "live"; a feed's episodes are
         * remote). Any other type is told from the uri.
         */
        static Source fromType(String type, String uri) {
            if ("asset".equals(type)) {
                return ASSET;
            } else if ("local".equals(type)) {
                return LOCAL;
            } else if ("remote".equals(type) || "feed".equals(type)) {
                return REMOTE;
            } else if ("live".equals(type)) {
                return LIVE;
            } else if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                return REMOTE;
            } else if (uri != null && (uri.startsWith("/") || uri.startsWith("file:"))) {
                return LOCAL;
            }
            return ASSET;
        }
    }

    /**
     * Its uri is null, so isSameAs never matches it, not even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem();

    /** Remote url, local path, or file name relative to the playlist's asset folder. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** Publication date as written by the source (RSS pubDate), read with DateParser. */
    public String pubDate;
    /** Length in seconds; 0 when unknown. */
    public int duration;
    /**
     * REMOTE unless whoever creates the item sets another source.
     */
    public Source source = Source.REMOTE;

    public AudioItem() {
    }

    /** The item that stands for "nothing from this playlist"; it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: true when both are the same track. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // A null first argument gives false; a null second argument is handled by isSameAs.
        return a != null && a.isSameAs(b);
    }

    /** The same track: the same non-null uri. */
    public boolean isSameAs(AudioItem other) {
        // A case-sensitive equals; two items with null uris are never the same.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isLocal() {
        return source == Source.LOCAL;
    }

    /** A remote file that can be cached; live streams are not. */
    public boolean isDownloadable() {
        // A null or empty uri cannot be downloaded, even when the source is REMOTE.
        return source == Source.REMOTE && uri != null && uri.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel field for field; the source travels as its
        // enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            // An unknown name makes valueOf throw IllegalArgumentException.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
