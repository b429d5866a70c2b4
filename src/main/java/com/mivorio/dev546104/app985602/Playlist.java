/*
 * Holds an ordered list of audio tracks with a cursor on the current one, and moves that cursor
 * according to the shuffle and repeat modes. PlaylistExpander collects tracks from resource arrays
 * or, on a worker thread, from podcast RSS feeds it downloads and parses. Its build() then copies
 * its fields into a new Playlist and shuffles it when asked. PlaylistLoader writes a playlist's
 * fields and tracks to a private JSON file and reads them back, keeping a state that other threads
 * can poll. A new playlist starts with the cursor at 0, or at -1 when it has no tracks.
 */
package com.mivorio.dev546104.app985602;

import android.content.Context;
import android.content.res.Resources;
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the cursor of the current track and the shuffle and repeat modes.
 * Playlists are built by a PlaylistExpander or read back by a PlaylistLoader.
 */
public class Playlist {

    /**
     * SHUFFLE reorders the list itself when a playlist is built, so next() and previous() then
     * walk it just as they do for SEQUENTIAL.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * ONE_TRACK changes only next() at COMPLETION; ALL_TRACKS makes next() and previous() wrap
     * around between the two ends.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** AUTOMATIC takes the asset folder from the title: the part before its first "/". */
    public enum FolderMode {
        AUTOMATIC
    }

    /** Why the cursor moves on: a next asked for, or the end of the current track. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETION
    }

    /** The class name of the screen that owns the playlist. */
    public String id;
    public String title;
    /** The folder under assets/ that the uris of asset tracks are relative to. */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public String copyright;

    /**
     * The playlist's own copy of the tracks; shuffle() reorders it in place, and the cursor
     * indexes into it.
     */
    private final List<AudioItem> items;
    /**
     * -1 means there is no current track.
     */
    private int currentIndex;

    Playlist(String id, String title, String folder, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        // Copied, so later changes to the builder's list do not reach this playlist.
        this.items = new ArrayList<>(items);
        // The first track is current; an empty list has none.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when the track types hold a podcast feed, which only expanding can turn into tracks. */
    public static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) {
        // One PODCAST entry is enough, and the scan stops there.
        for (String type : context.getResources().getStringArray(typesArrayResId)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; they hold no state that needs preparing. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The index of the current track, or -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Stored as given, with no range check; getCurrentItem and getUri return null for an index out
     * of range.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means that, when there is no current track, no index counts as current, not
        // even -1.
        return index != -1 && index == currentIndex;
    }

    /** The uri of the item at the index, or null when the index is out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so a uri that appears twice always maps to its lower index.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the other is the same playlist, that is one of the same screen; null-safe. */
    public boolean matches(Playlist other) {
        // A null id on this side makes the result false, so two playlists with null ids never
        // match.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when the other is this very list. */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /** True when the other holds the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Lists of different sizes cannot match, and checking the size first also keeps
        // other.items.get(i) in range below.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Only the uris are compared; titles and the other fields may differ.
            if (!items.get(i).uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        // Keeps the current track before the reorder and then finds its new position. Example:
        // A,B,C with B current (index 1) shuffled to C,A,B leaves index 2. With no current track
        // the cursor stays as it was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves the cursor to the previous track. From the first track it goes to the last one when
     * all tracks repeat, and stays otherwise.
     *
     * @return false when the cursor did not move
     */
    public boolean previous() {
        // Example: three tracks at index 0 go to index 2 with ALL_TRACKS; with OFF or ONE_TRACK
        // they stay at 0 and the caller gets false.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // The empty check stops size()-1 from setting the cursor to -1 while reporting a move.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor to the next track. From the last track it goes to the first one when all
     * tracks repeat, and stays otherwise. At the end of a track that repeats (ONE_TRACK) the
     * cursor stays on it, so it plays again. A shuffled playlist holds its tracks in the shuffled
     * order, so the next track is the next one in the list.
     *
     * @return false when there is no next track to play
     */
    public boolean next(AdvanceReason reason) {
        // A repeated track holds only at COMPLETION, so a MANUAL next still moves on. The result
        // is false for an empty list, whose cursor is -1.
        if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        // Example: three tracks at index 1 move to 2. At index 2 the cursor wraps to 0 only with
        // ALL_TRACKS; otherwise it stays and the method returns false.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel track arrays: files, titles, descriptions and types.
     * fromResources reads them on the spot; expand, on a worker thread, also fetches each podcast
     * feed and puts the feed's items in its place.
     */
    public static class PlaylistExpander {

        /**
         * Only expand() moves the state, so an expander used only through fromResources stays
         * PENDING.
         */
        private enum State { PENDING, RUNNING, FINISHED }

        public String id;
        public String title;
        public FolderMode folderMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String copyright;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The state and cancel flag are volatile because cancel() and the state queries may run on
         * another thread while expand() runs.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * The connection that readFeed is using, published so that cancel() on another thread can
         * disconnect it; null between feeds.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set when a feed cannot be read; it stops the expand loop and makes build() return null.
         */
        private boolean failed;

        /**
         * Leaves id, title and folderMode null, so build() gives an empty folder.
         */
        public PlaylistExpander(Context context) {
        }

        /** For the playlist managers, which keep the folder of the screens' playlists. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            // AUTOMATIC makes build() derive the folder from the title.
            folderMode = FolderMode.AUTOMATIC;
        }

        /** Adds the tracks of the arrays as they are; for playlists with no podcast feed. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // files sets the count, and titles, descriptions and types are read at the same index,
            // so those arrays must be at least as long.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.fromName(types[i]), null, null, null));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, each podcast feed replaced by the items of the feed. A
         * feed that cannot be read makes build() return null; cancel() stops at the next track.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = State.RUNNING;
            // Stops before the next track once cancel() has been called or any feed has failed;
            // one unreadable feed fails the whole expansion, and the tracks added so far stay.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        // The feed's tracks take the podcast entry's place, in feed order; the
                        // entry's own title and description are not added.
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null,
                            null));
                }
            }
            state = State.FINISHED;
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before the request is made, so cancel() can disconnect it while a connect
            // or a read is under way.
            connection = conn;
            try {
                // Any status other than 200 is thrown as an IOException, so expand() marks the
                // expansion failed.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                InputStream in = conn.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration or
                // use its default.
                parser.setInput(in, null);
                parseFeed(parser);
            } finally {
                // Runs on success and failure alike; clearing the field stops cancel() from
                // disconnecting a connection that is already finished.
                conn.disconnect();
                connection = null;
            }
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes a file track, and the
         * channel's description, author, image, category and copyright become the playlist's.
         */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // inItem and inImage record which element the parser is inside, so that the same tag
            // name (title, description, url) goes to the track, the image or the channel. The item
            // fields are reset at the start of each item.
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            // Each pass handles one parser event; cancel() ends the walk at the next event, and
            // the tracks read so far stay.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                    event = parser.next()) {
                // getName is null for text and other non-tag events, and those fall through both
                // branches.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        enclosure = null;
                    } else if ("image".equals(name) && !inItem) {
                        // An image tag with an href attribute gives the artwork at once; without
                        // one, the url child inside the image element supplies it.
                        String href = parser.getAttributeValue(null, "href");
                        if (href != null) {
                            artwork = href;
                        } else {
                            inImage = true;
                        }
                    } else if ("enclosure".equals(name) && inItem) {
                        // A missing url attribute leaves enclosure null, and the item is then
                        // dropped at its end tag.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("category".equals(name) && !inItem && parser.getAttributeValue(null, "text") != null) {
                        category = parser.getAttributeValue(null, "text");
                    } else if (inItem && "title".equals(name)) {
                        // nextText reads the element's text and stops on its end tag, so the
                        // loop's next() moves past the element. An element that holds child tags
                        // makes it throw, which fails the feed.
                        itemTitle = parser.nextText();
                    } else if (inItem && "description".equals(name)) {
                        itemDescription = parser.nextText();
                    } else if (inImage && "url".equals(name)) {
                        artwork = parser.nextText();
                    } else if (!inItem && !inImage && "description".equals(name)) {
                        description = parser.nextText();
                    } else if (!inItem && "author".equals(name)) {
                        author = parser.nextText();
                    } else if (!inItem && "category".equals(name)) {
                        category = parser.nextText();
                    } else if (!inItem && "copyright".equals(name)) {
                        copyright = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        inItem = false;
                        // Items with no enclosure are skipped; the title and description of a kept
                        // item may be null.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription,
                                    AudioItem.Type.FILE, null, null, null));
                        }
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }

        /** Stops the expansion; may be called from any thread. */
        public void cancel() {
            // Set before the disconnect, so both loops see it whether or not a request is open.
            cancelled = true;
            // Read into a local once, because readFeed may clear the field between the check and
            // the call.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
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

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            String folder = "";
            // Example: the title "jazz/Late Night" gives the folder "jazz"; "jazz" or "/jazz"
            // (slash at index 0) give an empty folder.
            if (folderMode == FolderMode.AUTOMATIC && title != null && title.indexOf('/') > 0) {
                folder = title.substring(0, title.indexOf('/'));
            }
            Playlist playlist = new Playlist(id, title, folder, items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The shuffle reorders the new playlist's own copy, and the track that was first stays
            // current at its new position.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.copyright = copyright;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, and loads it back. timestamp is the time the
     * loaded file was last written, in milliseconds.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can read it, or set it to CANCELLED, while load
         * or save runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * 0 when the file's time cannot be read, because File.lastModified returns 0 in that case.
         */
        public long timestamp;
        /**
         * The playlist to save, or the one that load() read; it stays null on a loader made with
         * the no-argument constructor until a load succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the file.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // try-with-resources closes the stream on every path, including the rethrows below.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until read returns -1 at the end of the file, so the whole
                // file is taken before decoding.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the same charset save() writes.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // getFilesDir is the directory that openFileInput reads from, so this is the same
                // file.
                timestamp = new File(context.getFilesDir(), fileName).lastModified();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + fileName, e);
            }
            // Only RUNNING becomes FINISHED; a state that another thread set meanwhile, such as
            // CANCELLED, is kept.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        /** The loaded playlist. */
        public Playlist build(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name, and the file is readable only
            // by this app.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // Unlike load(), this sets FINISHED even if another thread changed the state
            // meanwhile.
            state = LoaderState.FINISHED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // putOpt skips null values, so artist, album and year appear only when known, and
                // fromJson reads their absence back as null.
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name())
                        .putOpt("artist", item.artist)
                        .putOpt("album", item.album)
                        .putOpt("year", item.year));
            }
            // Modes are stored by name and read back with valueOf, so renaming an enum constant
            // makes older files fail to load.
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("folder", playlist.folder)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .putOpt("description", playlist.description)
                    .putOpt("author", playlist.author)
                    .putOpt("artwork", playlist.artwork)
                    .putOpt("category", playlist.category)
                    .putOpt("copyright", playlist.copyright)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                        item.optString("description", null),
                        AudioItem.Type.valueOf(item.getString("type")), item.optString("artist", null),
                        item.optString("album", null), item.optString("year", null)));
            }
            // A missing folder reads as an empty string, matching the field's default.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null),
                    json.optString("folder", ""), items);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Without a stored index the constructor's choice stays, which is 0, or -1 when there
            // are no tracks. A stored value is taken as it is.
            playlist.currentIndex = json.optInt("currentIndex", playlist.currentIndex);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.category = json.optString("category", null);
            playlist.copyright = json.optString("copyright", null);
            return playlist;
        }
    }
}
