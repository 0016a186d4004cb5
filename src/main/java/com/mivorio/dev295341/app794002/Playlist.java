/*
 * Playlist holds a fixed list of audio items, a header and a current index, and previous()/next()
 * move that index according to the repeat and shuffle modes. PlaylistExpander builds a Playlist
 * from a screen's resource arrays: plain entries become items directly, while "rss" entries are
 * fetched over HTTP and parsed with a namespace-aware pull parser. PlaylistLoader saves a Playlist
 * as JSON in the app's files folder and reads it back in two steps: load() reads the header, then
 * createPlaylist() builds the playlist. Both helpers keep a LoadState whose setState never
 * overwrites CANCELLED, so a cancel that lands during work is not lost.
 */
package com.mivorio.dev295341.app794002;

import android.content.Context;
import android.text.Html;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast screen with its header (filled from the feed) and the current index. The item list is
 * fixed when the playlist is created, so other threads may read it; only the current index changes.
 */
public class Playlist {

    /**
     * ONE_TRACK only holds the index on an AUTOMATIC advance. ALL_TRACKS makes both previous() and
     * next() wrap around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Only next() reads this; previous() always steps back in order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * named() maps any unknown saved value to MANUAL.
     */
    public enum LoadMode { MANUAL }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the player reached the end of a track. */
    public enum Advance { MANUAL, AUTOMATIC }

    /**
     * Compared against each type entry case-insensitively, after trimming.
     */
    public static final String RSS_TYPE = "rss";

    /**
     * Never null: a null id becomes "", and isSamePlaylist() treats "" as matching no playlist.
     */
    public final String id;
    public String title = "", author = "", imageUrl = "", description = "", link = "";

    /** Folder of the bundled (asset) items: the text of id before the first '/'. */
    public final String audioFolder;
    /** The same text, or "/" (which no class name contains) when it is empty; never null nor "". */
    public final String ownerTag;

    /**
     * May be null; a null value is left out of the saved JSON and restored as null.
     */
    public String activityClassName;
    public LoadMode loadMode = LoadMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Never null; kept in step by AudioService. */
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** Time of the last expansion, ms since the epoch; saved and loaded with the playlist. */
    public long timestamp;

    /**
     * The constructor copies the list, so later changes to the caller's list do not reach it.
     * Writes through the unmodifiable wrapper throw.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. Every setter maps out-of-range values to -1 or to a valid index.
     */
    private volatile int currentIndex = -1;
    private final Random random = new Random();

    /**
     * items must not be null. Example: id "music/show" gives audioFolder "music" and ownerTag
     * "music"; id "show" gives audioFolder "" and ownerTag "/".
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id == null ? "" : id;
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        int slash = this.id.indexOf('/');
        audioFolder = slash < 0 ? "" : this.id.substring(0, slash);
        ownerTag = audioFolder.isEmpty() ? "/" : audioFolder;
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null for any out-of-range index, including -1.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the selection rather than keeping the old one.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == getCurrentIndex();
    }

    /**
     * Returns the first item that isSameAs the argument; a null item gives -1 without looping.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; item != null && i < size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares uris exactly; a null or empty uri never matches.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && !uri.isEmpty() && i < size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns "" rather than null for an invalid index.
     */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    /**
     * Back one track; from the first, to the last with ALL_TRACKS, else stays on the first. Shuffle is ignored.
     */
    public boolean previous() {
        // With no current track (-1), going back behaves like being on the first track.
        int index = currentIndex;
        if (size() == 0) {
            index = -1;
        } else if (index <= 0) {
            // Five tracks on index 0: ALL_TRACKS moves to 4, any other mode stays on 0 and returns
            // true.
            index = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        } else {
            index--;
        }
        currentIndex = index;
        return isValidIndex(index);
    }

    /**
     * On one track; past the last, to the first when the user asked or with ALL_TRACKS, else to none (playback ends).
     */
    public boolean next(Advance reason) {
        // Returns whether a track is now current; false means playback should stop.
        int index = currentIndex;
        if (size() == 0) {
            index = -1;
        } else if (reason == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(index);
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size() > 1) {
            int current = index;
            do {
                index = random.nextInt(size());
            } while (index == current);
        } else if (++index >= size()) {
            index = reason == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        currentIndex = index;
        return isValidIndex(index);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with empty ids are never the same.
        return other != null && !id.isEmpty() && id.equals(other.id);
    }

    /**
     * True when some entry of the arrays is an "rss" feed with a URL. No network.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // Pairs the arrays only up to the shorter length; an rss entry with an empty file is
        // ignored.
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (RSS_TYPE.equalsIgnoreCase(types[i].trim()) && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static void ensureInitialized() {
    }

    /**
     * Gives "" when the array is null, the index is past its end, or the entry is null, so callers
     * can zip arrays of different lengths.
     */
    private static String entry(String[] array, int index) {
        return array != null && index < array.length && array[index] != null ? array[index] : "";
    }

    /**
     * Matches name() exactly and case-sensitively: "shuffle" falls back, "SHUFFLE" matches.
     */
    private static <E extends Enum<E>> E named(Class<E> type, String name, E fallback) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return fallback;
    }

    /**
     * Builds a playlist from the four track arrays of a screen, fetching the "rss" feeds among them.
     */
    public static class PlaylistExpander {

        /**
         * With namespace processing on, iTunes and content:encoded elements carry these URIs, and
         * plain RSS elements carry "".
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";

        /**
         * Header values set by the caller are kept; readChannel only fills fields that are still
         * empty, so the first feed with a value wins.
         */
        public String id = "", title = "", author = "", imageUrl = "", description = "", link = "";
        public String activityClassName;
        public LoadMode loadMode = LoadMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() runs on another thread than expand().
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * The feed connection being read, published so cancel() can disconnect it from another
         * thread and stop a blocked read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = AudioItem.text(id);
            this.title = AudioItem.text(title);
        }

        /**
         * Appends one item per entry that is no feed. No network.
         */
        public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int typesArrayId) {
            String[] files = context.getResources().getStringArray(filesArrayId);
            String[] titles = context.getResources().getStringArray(titlesArrayId);
            String[] descriptions = context.getResources().getStringArray(descriptionsArrayId);
            String[] types = context.getResources().getStringArray(typesArrayId);
            // Loops over the files array; missing titles, descriptions or types become "". Feed
            // entries are skipped here, since reading them needs the network.
            for (int i = 0; i < files.length; i++) {
                if (!RSS_TYPE.equalsIgnoreCase(entry(types, i).trim())) {
                    items.add(item(files, titles, descriptions, types, i));
                }
            }
            return this;
        }

        private static AudioItem item(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(entry(files, i), entry(titles, i), entry(descriptions, i),
                    AudioItem.TrackType.fromWord(entry(types, i)));
        }

        /**
         * Appends the items of all entries, fetching and reading each feed in turn. Network: worker thread only.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Stays CANCELLED if cancel() came first, and the loop then does nothing.
            setState(PlaylistLoader.LoadState.RUNNING);
            try {
                // Items are appended in array order, and feed items in feed order at the feed's
                // place. A cancel stops at the next entry, but build() then returns null anyway.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (RSS_TYPE.equalsIgnoreCase(entry(types, i).trim())) {
                        // One failing feed aborts the remaining entries and leaves the state
                        // FAILED.
                        readFeed(files[i], entry(titles, i), entry(descriptions, i));
                    } else {
                        items.add(item(files, titles, descriptions, types, i));
                    }
                }
                // setState leaves CANCELLED in place, so a cancel during the loop is not turned
                // into FINISHED.
                setState(PlaylistLoader.LoadState.FINISHED);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                setState(PlaylistLoader.LoadState.FAILED);
            }
            return this;
        }

        private void readFeed(String url, String feedTitle, String feedDescription)
                throws IOException, XmlPullParserException {
            HttpURLConnection c = DownloadHelper.openConnection(url,
                    "application/rss+xml, application/xml;q=0.9, text/xml;q=0.9, */*;q=0.8", null, 30000, 60000);
            // Published before reading so cancel() can reach it. The finally clears it before
            // disconnecting.
            connection = c;
            try (InputStream in = c.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser detect it from the stream.
                parser.setInput(in, null);
                // Moves to the root element; a document that doesn't start with an element makes
                // nextTag throw.
                parser.nextTag();
                int found = 0;
                // Any root other than rss reads nothing, so found stays 0 and the IOException
                // below fires.
                if ("rss".equals(parser.getName())) {
                    // Children other than channel are skipped whole by readText, which leaves the
                    // parser on their end tag.
                    while (!isCancelled() && parser.nextTag() == XmlPullParser.START_TAG) {
                        if ("channel".equals(parser.getName()) && "".equals(parser.getNamespace())) {
                            found += readChannel(parser, feedTitle, feedDescription);
                        } else {
                            readText(parser);
                        }
                    }
                }
                // A feed without a single item that has an enclosure fails the whole expand; after
                // a cancel the error is suppressed.
                if (found == 0 && !isCancelled()) {
                    throw new IOException("No item with an enclosure in " + url);
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** Reads one channel, appends its items in feed order and returns how many. */
        private int readChannel(XmlPullParser parser, String feedTitle, String feedDescription)
                throws IOException, XmlPullParserException {
            String channelTitle = "", channelLink = "", channelDescription = "", summary = "";
            String channelAuthor = "", image = "", itunesImage = "";
            // Items are held back until the whole channel is read, so channel values that appear
            // after the items in the XML still apply to them.
            List<AudioItem> found = new ArrayList<AudioItem>();
            // Runs parallel to found, recording which items had their own author before
            // channelAuthor is filled in.
            List<Boolean> authored = new ArrayList<Boolean>();
            // Ends at the channel's end tag, where nextTag returns END_TAG, or on cancel.
            while (!isCancelled() && parser.nextTag() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String ns = parser.getNamespace();
                if ("".equals(ns) && "item".equals(name)) {
                    AudioItem item = readItem(parser);
                    if (item != null) {
                        found.add(item);
                        authored.add(!item.artist.isEmpty());
                    }
                } else if ("".equals(ns) && "image".equals(name)) {
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        String text = readText(parser);
                        // After readText the parser sits on the child's end tag, and getName there
                        // still gives the child's name.
                        if ("url".equals(parser.getName()) && "".equals(parser.getNamespace())) {
                            image = text;
                        }
                    }
                } else if (ITUNES.equals(ns) && "image".equals(name)) {
                    // Attributes are only readable on the start tag, so href is taken before
                    // readText moves past it.
                    itunesImage = AudioItem.text(parser.getAttributeValue(null, "href")).trim();
                    readText(parser);
                } else {
                    String text = readText(parser);
                    if ("".equals(ns) && "title".equals(name)) {
                        channelTitle = text;
                    } else if ("".equals(ns) && "link".equals(name)) {
                        channelLink = text;
                    } else if ("".equals(ns) && "description".equals(name)) {
                        channelDescription = text;
                    } else if (ITUNES.equals(ns) && "summary".equals(name)) {
                        summary = text;
                    } else if (ITUNES.equals(ns) && "author".equals(name)) {
                        channelAuthor = text;
                    }
                }
            }
            if (title.isEmpty()) {
                // Title falls back to the resource title; description below goes description, then
                // itunes:summary, then the resource description.
                title = channelTitle.isEmpty() ? feedTitle : channelTitle;
            }
            if (description.isEmpty()) {
                description = !channelDescription.isEmpty() ? channelDescription
                        : !summary.isEmpty() ? summary : feedDescription;
            }
            if (link.isEmpty()) {
                link = channelLink;
            }
            if (author.isEmpty()) {
                author = channelAuthor;
            }
            if (imageUrl.isEmpty()) {
                // The image/url child is preferred over itunes:image href.
                imageUrl = image.isEmpty() ? itunesImage : image;
            }
            for (int i = 0; i < found.size(); i++) {
                AudioItem item = found.get(i);
                // Items without their own author take the channel's itunes:author, possibly "".
                // Every item's album is overwritten with the channel title.
                if (!authored.get(i)) {
                    item.artist = channelAuthor;
                }
                item.album = channelTitle;
                items.add(item);
            }
            // Counts only items that had an enclosure, since readItem returns null for the rest.
            return found.size();
        }

        /** One item, or null when it has no enclosure. */
        private AudioItem readItem(XmlPullParser parser) throws IOException, XmlPullParserException {
            AudioItem item = new AudioItem();
            String itemDescription = "", summary = "", content = "";
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String ns = parser.getNamespace();
                // Only the first enclosure's url is used; later enclosures are ignored.
                if ("".equals(ns) && "enclosure".equals(name) && item.uri.isEmpty()) {
                    item.uri = AudioItem.text(parser.getAttributeValue(null, "url")).trim();
                }
                String text = readText(parser);
                if ("".equals(ns) && "title".equals(name)) {
                    item.title = text;
                } else if ("".equals(ns) && "description".equals(name)) {
                    itemDescription = text;
                } else if ("".equals(ns) && "pubDate".equals(name)) {
                    item.date = text;
                } else if (ITUNES.equals(ns) && "summary".equals(name)) {
                    summary = text;
                } else if (ITUNES.equals(ns) && "author".equals(name)) {
                    item.artist = text;
                } else if (ITUNES.equals(ns) && "duration".equals(name)) {
                    item.duration = seconds(text);
                } else if (CONTENT.equals(ns) && "encoded".equals(name)) {
                    content = text;
                }
            }
            // Priority is description, then itunes:summary, then content:encoded.
            String text = !itemDescription.isEmpty() ? itemDescription : !summary.isEmpty() ? summary : content;
            // Text holding "<" is treated as HTML and reduced to plain text, so "<p>Hi &amp;
            // bye</p>" becomes "Hi & bye". Other text is kept as the parser decoded it.
            item.description = text.contains("<") ? Html.fromHtml(text).toString().trim() : text;
            return item.uri.isEmpty() ? null : item;
        }

        /** The text of the current element, trimmed; child elements are skipped. Ends on its end tag. */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            // depth starts at 1 for the current start tag and reaches 0 on its matching end tag,
            // which is where callers expect the parser to stop.
            for (int depth = 1; depth > 0; ) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.TEXT && depth == 1) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unexpected end of the feed");
                }
            }
            return text.toString().trim();
        }

        /** itunes:duration in seconds: H:MM:SS, MM:SS or plain seconds, fractions dropped; anything else 0. */
        private static int seconds(String text) {
            // The -1 limit keeps trailing empty parts, so "5:" gives ["5", ""] and returns 0
            // instead of 5.
            String[] parts = text.split(":", -1);
            int seconds = 0;
            for (int i = 0; i < parts.length && parts.length <= 3; i++) {
                // A fraction is cut only from the last part: "45:30.5" gives 2730, while "1.5:30"
                // gives 0.
                String part = i == parts.length - 1 ? parts[i].replaceFirst("\\.\\d*$", "") : parts[i];
                if (!part.matches("\\d{1,7}")) {
                    return 0;
                }
                // "1:02:03" becomes (1·60 + 2)·60 + 3 = 3723. Plain "90" gives 90.
                seconds = seconds * 60 + Integer.parseInt(part);
            }
            // More than three parts skip the loop, so "1:2:3:4" gives 0. An empty string fails the
            // digit test and gives 0.
            return parts.length <= 3 ? seconds : 0;
        }

        /**
         * A new playlist of the items appended so far, or null when expand() failed or was cancelled.
         */
        public Playlist build() {
            // Works after fromResources() alone, while still PENDING: only FAILED or CANCELLED
            // give null.
            if (state == PlaylistLoader.LoadState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.activityClassName = activityClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Stamped at build time; toJson saves this value and load() requires it to be
            // positive.
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        /**
         * Synchronized with setState so a concurrent setState cannot overwrite CANCELLED between
         * its check and its write.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        private synchronized void setState(PlaylistLoader.LoadState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file (JSON, UTF-8, in the app's files folder). A file is read in two phases: load()
     * reads the header (format and timestamp), createPlaylist() builds the playlist from the body.
     */
    public static class PlaylistLoader {

        /**
         * Shared by PlaylistExpander and PlaylistLoader.
         */
        public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * The loader has no cancel method; CANCELLED can only come from outside through this
         * public field, and setState never replaces it.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Set by load() from the file header and copied onto the created playlist.
         */
        public long timestamp;

        /**
         * Null when built with the no-arg constructor, which is only for loading; save() then
         * throws.
         */
        private final Playlist playlist;
        /**
         * Set by load() and read by createPlaylist(); null when the file has no "playlist" object.
         */
        private JSONObject body;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; bad JSON or a bad header leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            String text;
            // A missing file throws FileNotFoundException, an IOException, so it is caught, marked
            // FAILED and rethrown.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A missing or non-numeric timestamp or format throws JSONException, which leaves
                // FAILED without throwing. On failure, timestamp and body keep their earlier
                // values.
                long time = json.getLong("timestamp");
                // Only format 1 with a positive timestamp is accepted, matching what toJson
                // writes.
                if (json.getInt("format") != 1 || time <= 0) {
                    setState(LoadState.FAILED);
                    return;
                }
                timestamp = time;
                body = json.optJSONObject("playlist");
                setState(LoadState.FINISHED);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
            }
        }

        /**
         * The playlist of the file load() read; null when cancelled. An unreadable body throws IOException.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            // Also reached when load() failed before setting body, which then throws here.
            JSONArray array = body == null ? null : body.optJSONArray("items");
            if (array == null) {
                setState(LoadState.FAILED);
                throw new IOException("The playlist file has no playlist or no items");
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) {
                    setState(LoadState.FAILED);
                    throw new IOException("Item " + i + " of the playlist file is no object");
                }
                // Missing fields read as "" through optString and 0 through optInt; an unknown
                // type goes to TrackType.fromWord as read.
                AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"),
                        AudioItem.TrackType.fromWord(o.optString("type")));
                item.date = o.optString("date");
                item.duration = o.optInt("duration");
                item.artist = o.optString("artist");
                item.album = o.optString("album");
                items.add(item);
            }
            Playlist p = new Playlist(body.optString("id"), items);
            p.title = body.optString("title");
            p.author = body.optString("author");
            p.imageUrl = body.optString("imageUrl");
            p.description = body.optString("description");
            p.link = body.optString("link");
            // toJson puts a null class name, and org.json drops a key set to null, so a missing
            // key means null. optString alone would give "".
            p.activityClassName = body.has("activityClassName") ? body.optString("activityClassName") : null;
            // Saved names that are unknown or empty fall back to the defaults shown.
            p.loadMode = named(LoadMode.class, body.optString("loadMode"), LoadMode.MANUAL);
            p.shuffleMode = named(ShuffleMode.class, body.optString("shuffleMode"), ShuffleMode.SEQUENTIAL);
            p.repeatMode = named(RepeatMode.class, body.optString("repeatMode"), RepeatMode.OFF);
            p.timestamp = timestamp;
            setState(LoadState.FINISHED);
            return p;
        }

        /**
         * Writes the playlist to filename + ".tmp", then renames it over the file, so a cancelled or failed save
         * leaves the previous file whole.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            if (playlist == null) {
                setState(LoadState.FAILED);
                throw new IOException("No playlist to save");
            }
            byte[] bytes;
            try {
                bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
            String tmp = filename + ".tmp";
            // MODE_PRIVATE replaces any old temporary file; a write error deletes the partial temp
            // file.
            try (OutputStream out = context.openFileOutput(tmp, Context.MODE_PRIVATE)) {
                out.write(bytes);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                context.getFileStreamPath(tmp).delete();
                throw e;
            }
            File tmpFile = context.getFileStreamPath(tmp);
            File file = context.getFileStreamPath(filename);
            // The cancel check sits between writing and renaming, so a cancelled save leaves the
            // old file untouched.
            if (isCancelled()) {
                tmpFile.delete();
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            // First renames over the existing file; if that fails, deletes the file and renames
            // again. The save is FAILED only when both attempts fail.
            if (!tmpFile.renameTo(file) && !(file.delete() && tmpFile.renameTo(file))) {
                setState(LoadState.FAILED);
                throw new IOException("Cannot rename " + tmp + " to " + filename);
            }
            setState(LoadState.FINISHED);
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            // Reads the private items field directly, in list order, which createPlaylist
            // restores.
            for (AudioItem item : p.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("date", item.date)
                        .put("duration", item.duration)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("type", item.type.word));
            }
            JSONObject body = new JSONObject()
                    .put("id", p.id)
                    .put("title", p.title)
                    .put("author", p.author)
                    .put("imageUrl", p.imageUrl)
                    .put("description", p.description)
                    .put("link", p.link)
                    .put("activityClassName", p.activityClassName)
                    .put("loadMode", p.loadMode.name())
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("items", items);
            // A timestamp of 0 or less is replaced by the current time, so the header always
            // passes load()'s positive-timestamp check.
            return new JSONObject()
                    .put("format", 1)
                    .put("timestamp", p.timestamp > 0 ? p.timestamp : System.currentTimeMillis())
                    .put("playlist", body);
        }

        /**
         * CANCELLED is sticky: later RUNNING, FINISHED or FAILED calls are ignored.
         */
        private void setState(LoadState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
