/*
 * Keeps a list of AudioItems with a current index and moves through it in sequential or shuffled
 * order under the repeat rules. PlaylistExpander gathers header fields and items, either from
 * resource arrays or by fetching and parsing RSS feeds. Its build() then copies them into a new
 * Playlist and derives the asset folder and owner fragment from the id. PlaylistFile turns a
 * playlist into JSON in private storage and back; its volatile state lets another thread cancel
 * between steps. Reading needs open first, and writing needs the playlist passed to the
 * constructor.
 */
package com.valmelio.indo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * A screen's list of tracks with its current position and play modes. Built by a
 * {@link PlaylistExpander} from the screen's track arrays (a feed entry becomes one item per
 * episode) and kept on disk by a {@link PlaylistFile}.
 */
public class Playlist {

    /** The track type of an entry that the playlist manager expands into the feed's episodes. */
    static final String TYPE_FEED = "feed";

    /**
     * Used both as the log tag and as the tag that isDebugEnabled checks.
     */
    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Whether the player moves on by itself when a track ends. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Why the playlist moves to another track. */
    public enum AdvanceReason { MANUAL }

    /** Template id, e.g. "Podcast16827/podcast_playlist_543692_341420_16827". */
    public String id;
    public String title;
    // Header fields, filled from the feed's channel when there is one.
    public String author;
    public String description;
    public String link;
    public String imageUrl;
    public String language;
    public String category;
    public String album;
    /** Asset folder that bundled items' uris are relative to. */
    public String folder;
    /** Class name of the activity that shows the items. */
    public String className;
    /** Part of the owning activities' class names: the screen name the id starts with. */
    public String classNameFragment;
    public AdvanceMode advanceMode = AdvanceMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The playing service's state, copied here when this is its playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order in SHUFFLE mode: item indexes. */
    public List<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1, and step
     * only stores indexes taken from the play order.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * True when a track type is a feed, so the list must be expanded by the playlist manager;
     * false when it is built at once from the arrays.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: with 3 items, index 3 or -5 both become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Guards -1 so that isCurrentIndex(-1) is false when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Returns the first match by isSameAs, so with duplicate tracks the later copies are never
        // found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Equal: the same id, the same tracks in the same order, and the same current track. */
    public boolean isEqualTo(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        final Playlist other = (Playlist) o;
        // Header fields, modes and shuffle order are not compared, so two playlists that differ
        // only in those count as equal.
        if (!isSamePlaylist(other) || other.items.size() != items.size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order for SHUFFLE mode, starting with the current track. */
    public void shuffle() {
        // Example: 4 items, current 2, shuffled to [3,0,2,1]; 2 is removed and put first, giving
        // [2,3,0,1]. With no current track the shuffled order is kept as it is.
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf picks remove(Object), so the value currentIndex is removed and not
            // the element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /** Item indexes in play order. */
    private List<Integer> playOrder() {
        // A stale shuffleOrder, for example after items were added, is ignored in favour of
        // 0..size-1. The stored list itself is returned, not a copy.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() == items.size()) {
            return shuffleOrder;
        }
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A track repeated by ONE_TRACK stays unless the move
     * is MANUAL; past the end it wraps for ALL_TRACKS and otherwise stays. Returns whether the
     * current track changed.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return false;
        }
        return step(1);
    }

    /** Moves to the previous track in play order, wrapping for ALL_TRACKS. */
    public boolean previous() {
        return step(-1);
    }

    /**
     * Example: order [2,0,1], current 1, delta +1 gives position 3. With repeat off this returns
     * false; with ALL_TRACKS it wraps to position 0, which is index 2. A one-item list that wraps
     * comes back to the same track and reports no change.
     */
    private boolean step(int delta) {
        final List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // Computed before the check below, which replaces it when the current track is not in the
        // order.
        int position = order.indexOf(currentIndex) + delta;
        if (order.indexOf(currentIndex) == -1) {
            // With no current track, moving forward starts at the first track in play order and
            // moving back starts at the last.
            position = delta > 0 ? 0 : order.size() - 1;
        } else if (position < 0 || position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Adding the size first keeps the result non-negative for position -1, because Java's
            // % keeps the sign of the left operand.
            position = (position + order.size()) % order.size();
        }
        final int index = order.get(position);
        final boolean changed = index != currentIndex;
        currentIndex = index;
        return changed;
    }

    /**
     * Builds playlists: a screen's template from its track arrays, or, in the playlist manager,
     * the expanded list where each feed entry is fetched and becomes its episodes.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand is called, RUNNING while it works, then DONE or FAILED;
         * withResources leaves it PENDING.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED }

        public String playlistId;
        public String title;
        public String author;
        public String description;
        public String link;
        public String imageUrl;
        public String language;
        public String category;
        public String album;
        public AdvanceMode advanceMode = AdvanceMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the activity that shows the items. */
        public String itemClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The volatile fields let cancel, called from another thread, be seen by an expand in
         * progress.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * Holds the feed connection that is open, so cancel can disconnect it and end a blocking
         * request or read.
         */
        private volatile HttpURLConnection connection;

        /** A screen's template; its title is the activity's. */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** Adds the arrays' tracks at once; feed entries are left to the manager's expansion. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                if (!TYPE_FEED.equals(at(types, i))) {
                    items.add(track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
                }
            }
            return this;
        }

        /**
         * Adds the tracks, fetching each feed entry over HTTP and adding its episodes. Runs on
         * the caller's thread; a feed that can't be fetched or read makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                // A cancel stops before the next entry, and the state still ends as DONE, so build
                // returns the items gathered so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (TYPE_FEED.equals(at(types, i))) {
                        // Parsing a feed also overwrites this expander's header fields from the
                        // channel, so with several feeds the header comes mostly from the last
                        // one.
                        items.addAll(fetchFeed(files[i], at(titles, i)));
                    } else {
                        items.add(track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
                    }
                }
                state = State.DONE;
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "Can't expand " + playlistId + ": " + e);
                state = State.FAILED;
            }
            return this;
        }

        public void cancel() {
            cancelled = true;
            // Read into a local first because fetchFeed's finally may set the field to null at the
            // same moment.
            final HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** The playlist, or null when an expansion failed. */
        public Playlist build() {
            // PENDING and RUNNING still build, from the items gathered so far.
            if (state == State.FAILED) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.language = language;
            playlist.category = category;
            playlist.album = album;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = itemClassName;
            // The id is "<Screen>/<name>": the screen names the asset folder and the owners.
            final String screen = (playlistId != null && playlistId.indexOf('/') > 0)
                    ? playlistId.substring(0, playlistId.indexOf('/')) : playlistId;
            playlist.folder = screen;
            // Without an id the fragment is the simple class name, e.g. "com.x.MainActivity" gives
            // "MainActivity"; a name with no dot is used whole, and no class name gives "".
            playlist.classNameFragment = (screen != null) ? screen
                    : (itemClassName != null ? itemClassName.substring(itemClassName.lastIndexOf('.') + 1) : "");
            // The items go into the playlist's own list, so later additions to the expander do not
            // reach it.
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Runs while currentIndex is still -1, so no track is pinned to the front.
                playlist.shuffle();
            }
            return playlist;
        }

        private static String at(String[] array, int i) {
            // A null or short array gives null, so arrays shorter than files still line up index
            // by index.
            return (array != null && i < array.length) ? array[i] : null;
        }

        private AudioItem track(String file, String trackTitle, String trackDescription, String type) {
            final AudioItem item = new AudioItem();
            item.uri = file;
            item.title = trackTitle;
            item.description = trackDescription;
            item.artist = author;
            // Artist and album are taken from the header at call time, so a channel author found
            // later does not change tracks added before it.
            item.album = (album != null) ? album : title;
            item.source = AudioItem.Source.fromType(type, file);
            return item;
        }

        /** Fetches an RSS feed and returns one remote item per episode with an enclosure. */
        private List<AudioItem> fetchFeed(String url, String feedTitle) throws IOException, XmlPullParserException {
            // The connection is published before any network I/O, so cancel can abort it;
            // getResponseCode is what sends the request.
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            // Connect timeout of 15 s and read timeout of 30 s, in milliseconds.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                final InputStream in = c.getInputStream();
                try {
                    return parseFeed(in, feedTitle);
                } finally {
                    in.close();
                }
            } finally {
                // Runs on success, parse failure and cancel alike, clearing the field before the
                // connection is closed.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * The stack holds the names of open elements not consumed by nextText. nextText also reads
         * the end tag, so those elements are never pushed and push and pop stay balanced.
         * Namespace processing is off, so prefixed tags arrive as literal names such as
         * "itunes:author", and each tag is matched by its direct parent. On cancel the loop stops
         * and returns the episodes found so far.
         */
        private List<AudioItem> parseFeed(InputStream in, String feedTitle) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            final List<AudioItem> episodes = new ArrayList<AudioItem>();
            final Deque<String> open = new ArrayDeque<String>();
            String channelTitle = null;
            AudioItem episode = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    // Closing an item finishes the episode; one without an enclosure url is
                    // dropped.
                    if ("item".equals(open.pop()) && episode != null) {
                        if (episode.uri != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                    continue;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                final String parent = open.peek();
                if ("item".equals(parent) && episode != null) {
                    if ("title".equals(name)) {
                        // nextText requires a text-only element and throws XmlPullParserException
                        // if child elements appear, which fails the whole expansion.
                        episode.title = parser.nextText().trim();
                        continue;
                    } else if ("description".equals(name)) {
                        episode.description = parser.nextText().trim();
                        continue;
                    } else if ("pubDate".equals(name)) {
                        episode.pubDate = parser.nextText().trim();
                        continue;
                    } else if ("itunes:author".equals(name)) {
                        episode.artist = parser.nextText().trim();
                        continue;
                    } else if ("itunes:duration".equals(name)) {
                        episode.duration = parseDuration(parser.nextText());
                        continue;
                    } else if ("enclosure".equals(name)) {
                        // There is no continue here, so enclosure is pushed and popped by its own
                        // end tag. A later enclosure in the same item overwrites the url, and a
                        // missing url attribute leaves it null, so the episode is dropped.
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                } else if ("channel".equals(parent)) {
                    if ("item".equals(name)) {
                        // Only an item directly under channel starts an episode; its artist
                        // defaults to the channel author known so far.
                        episode = new AudioItem();
                        episode.source = AudioItem.Source.REMOTE;
                        episode.artist = author;
                    } else if ("title".equals(name)) {
                        channelTitle = parser.nextText().trim();
                        continue;
                    } else if ("description".equals(name)) {
                        description = parser.nextText().trim();
                        continue;
                    } else if ("link".equals(name)) {
                        link = parser.nextText().trim();
                        continue;
                    } else if ("language".equals(name)) {
                        language = parser.nextText().trim();
                        continue;
                    } else if ("itunes:author".equals(name)) {
                        author = parser.nextText().trim();
                        continue;
                    } else if ("itunes:image".equals(name)) {
                        // itunes:image always overwrites, while image/url below fills in only when
                        // nothing is set yet, so itunes:image wins in either order when it has an
                        // href.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("itunes:category".equals(name) && category == null) {
                        category = parser.getAttributeValue(null, "text");
                    }
                } else if ("image".equals(parent) && "url".equals(name) && imageUrl == null) {
                    imageUrl = parser.nextText().trim();
                    continue;
                }
                open.push(name);
            }
            // Applied after the loop because the channel title and author may appear after the
            // items. The channel title wins over the array title given for the feed.
            final String podcast = (channelTitle != null) ? channelTitle : feedTitle;
            for (AudioItem item : episodes) {
                item.album = podcast;
                if (item.artist == null) {
                    item.artist = author;
                }
            }
            return episodes;
        }

        /** "1:02:03", "02:03" or "123" to seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files. Opening reads the file and its save
     * time; reading turns it into a playlist.
     */
    public static class PlaylistFile {
        /**
         * LOADING or SAVING while working, then DONE or FAILED; once CANCELLED is set, open and
         * write return at once and never replace it with DONE or FAILED.
         */
        public enum FileState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Written from the main thread to cancel. */
        public volatile FileState state = FileState.IDLE;
        /** When the opened file was saved, in epoch milliseconds. */
        public long timestamp;

        /**
         * The playlist that write saves; the no-argument form is for opening.
         */
        private final Playlist playlist;
        /**
         * The parsed document, kept from open until read turns it into a Playlist.
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none; a file that isn't a
         * playlist leaves the file failed.
         */
        public void open(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = FileState.LOADING;
            final File file = context.getFileStreamPath(name);
            // Throws FileNotFoundException here when the file does not exist; otherwise the whole
            // file is read into memory in 8 KiB chunks.
            final FileInputStream in = new FileInputStream(file);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            timestamp = file.lastModified();
            try {
                // Decoded as UTF-8, matching the encoding write uses.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A cancel that arrived during the read keeps CANCELLED.
                if (!isCancelled()) {
                    state = FileState.DONE;
                }
            } catch (JSONException e) {
                if (!isCancelled()) {
                    state = FileState.FAILED;
                }
            }
        }

        /** The opened playlist; null when nothing was opened, it failed or it was cancelled. */
        public Playlist read(Context context) {
            // Text fields missing from the JSON come back as null through optString. The mode
            // names, source, items, shuffleOrder and currentIndex are required. A missing one
            // throws JSONException and an unknown enum name throws IllegalArgumentException; both
            // mark the file FAILED. playbackState is not stored, so it starts at Stopped.
            if (json == null || state != FileState.DONE) {
                return null;
            }
            try {
                final Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.link = json.optString("link", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.language = json.optString("language", null);
                p.category = json.optString("category", null);
                p.album = json.optString("album", null);
                p.folder = json.optString("folder", null);
                p.className = json.optString("className", null);
                p.classNameFragment = json.optString("classNameFragment", null);
                p.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject o = items.getJSONObject(i);
                    final AudioItem item = new AudioItem();
                    item.uri = o.optString("uri", null);
                    item.title = o.optString("title", null);
                    item.description = o.optString("description", null);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.pubDate = o.optString("pubDate", null);
                    // A missing duration reads as 0.
                    item.duration = o.optInt("duration");
                    item.source = AudioItem.Source.valueOf(o.getString("source"));
                    p.items.add(item);
                }
                final JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    // Restored as saved; if its length no longer matches items, playOrder uses
                    // sequential order.
                    p.shuffleOrder.add(order.getInt(i));
                }
                // A saved index that no longer fits the items becomes -1.
                p.setCurrentIndex(json.getInt("currentIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                return null;
            }
        }

        /** Writes this file's playlist. */
        public void write(Context context, String name) throws IOException {
            // The whole text is built before the file is opened, so a JSON error throws before the
            // existing file is touched.
            if (isCancelled()) {
                return;
            }
            state = FileState.SAVING;
            final Playlist p = playlist;
            final String text;
            try {
                final JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    // org.json drops a key put with a null value, which is why read falls back to
                    // null with optString.
                    items.put(new JSONObject()
                            .put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("pubDate", item.pubDate)
                            .put("duration", item.duration).put("source", item.source.name()));
                }
                text = new JSONObject()
                        .put("id", p.id).put("title", p.title).put("author", p.author)
                        .put("description", p.description).put("link", p.link).put("imageUrl", p.imageUrl)
                        .put("language", p.language).put("category", p.category).put("album", p.album)
                        .put("folder", p.folder).put("className", p.className)
                        .put("classNameFragment", p.classNameFragment)
                        .put("advanceMode", p.advanceMode.name()).put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
                        .put("shuffleOrder", new JSONArray(p.shuffleOrder)).put("items", items)
                        .toString();
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // A cancel that arrived during the write keeps CANCELLED.
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }
    }
}
