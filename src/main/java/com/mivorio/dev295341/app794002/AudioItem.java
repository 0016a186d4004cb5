/*
 * Holds one playlist track: its text fields, duration and TrackType. Strings are kept non-null,
 * with "" for missing values, by the four-argument constructor, the text helper and the parcel
 * creator. Items are compared by uri through isSameAs and areSame, and they pass between
 * components as parcels.
 */
package com.mivorio.dev295341.app794002;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is also its key in the audio cache. equals and hashCode are those of Object: the
 * value test is isSameAs.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of an item, read from the words of the PodcastN_track_types arrays.
     */
    public enum TrackType {
        /**
         * word is what a PodcastN_track_types entry must match after trimming and lower-casing;
         * the constant names are what parcels carry.
         */
        REMOTE("remote"),
        STREAM("stream"),
        ASSET("asset"),
        FILE("file");

        public final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Trimmed and case-insensitive; null, "" or an unknown word is REMOTE.
         */
        public static TrackType fromWord(String word) {
            // Locale.US keeps the lower-casing independent of the device language; under a Turkish
            // locale, for example, FILE would become fıle and match nothing.
            String w = word == null ? "" : word.trim().toLowerCase(Locale.US);
            for (TrackType type : values()) {
                if (type.word.equals(w)) {
                    return type;
                }
            }
            // Example: " Stream " reads as STREAM. "video" logs a warning and reads as REMOTE. A
            // blank word is REMOTE with no warning.
            if (!w.isEmpty()) {
                Log.w("AudioItem", "Unknown track type '" + word + "', read as remote");
            }
            return REMOTE;
        }
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String date = "";
    public int duration;
    public String artist = "";
    public String album = "";
    public TrackType type = TrackType.REMOTE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = text(uri);
        this.title = text(title);
        this.description = text(description);
        this.type = type == null ? TrackType.REMOTE : type;
    }

    static String text(String s) {
        return s == null ? "" : s;
    }

    public boolean isRemote() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    public boolean isSameAs(AudioItem other) {
        // An item with an empty uri never matches, so an empty item does not even match itself.
        return other != null && !uri.isEmpty() && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // false when either side is null.
        return a != null && a.isSameAs(b);
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel; duration comes after the six strings,
        // and the type goes last by name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeString(artist);
        out.writeString(album);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = text(in.readString());
            item.title = text(in.readString());
            item.description = text(in.readString());
            item.date = text(in.readString());
            item.artist = text(in.readString());
            item.album = text(in.readString());
            item.duration = in.readInt();
            // A null or unknown type name leaves the default REMOTE instead of throwing, as
            // valueOf would.
            String name = in.readString();
            for (TrackType type : TrackType.values()) {
                if (type.name().equals(name)) {
                    item.type = type;
                }
            }
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
