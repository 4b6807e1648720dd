package com.belvotor.laguslanklengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index and its repeat and shuffle modes. It is built
 * from the screen's resource arrays by PlaylistExpander, and written to and read from the app's
 * files folder as JSON by PlaylistLoader.
 */
public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * MANUAL is a press of next, AUTOMATIC the end of a track.
     */
    public enum TrackAdvance {
        MANUAL,
        AUTOMATIC
    }

    public enum Origin {
        AUTOMATIC,
        USER
    }

    /**
     * Shared by every playlist's shuffle. invalidateOrder replaces it, so orders made after that
     * don't follow from the earlier ones.
     */
    private static Random orderRandom = new Random();

    String playlistId;
    String playlistKey;
    String baseUri;
    String titlesPath;
    String descriptionsPath;
    String typesPath;
    String folder;
    String ownerClassName;
    Origin origin = Origin.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    int currentIndex = -1;
    PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.EXPANDABLE;
    List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The shuffled play order as indexes into items; null until shuffle is called.
     */
    List<Integer> shuffledItems;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    Playlist() {
    }

    /**
     * Builds the playlist that the loader read from its file.
     */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        this.playlistId = json.optString("playlistId", null);
        this.playlistKey = json.optString("playlistKey", null);
        this.baseUri = json.optString("baseUri", null);
        this.titlesPath = json.optString("titlesPath", null);
        this.descriptionsPath = json.optString("descriptionsPath", null);
        this.typesPath = json.optString("typesPath", null);
        this.folder = json.optString("folder", null);
        this.ownerClassName = json.optString("ownerClassName", null);
        this.origin = Origin.valueOf(json.optString("origin", Origin.AUTOMATIC.name()));
        this.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        this.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        this.currentIndex = json.optInt("currentIndex", -1);
        this.expandState = PlaylistExpander.ExpandState.valueOf(json.optString("expandState",
                PlaylistExpander.ExpandState.EXPANDABLE.name()));
        this.playbackState = AudioService.PlaybackState.valueOf(json.optString("playbackState",
                AudioService.PlaybackState.Stopped.name()));
        JSONArray itemsJson = json.optJSONArray("items");
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.optJSONObject(i);
                AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                        itemJson.optString("description", null),
                        AudioItem.Kind.valueOf(itemJson.optString("kind", AudioItem.Kind.FILE.name())));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                this.items.add(item);
            }
        }
        JSONArray orderJson = json.optJSONArray("shuffledItems");
        if (orderJson != null) {
            this.shuffledItems = new ArrayList<Integer>();
            for (int i = 0; i < orderJson.length(); i++) {
                this.shuffledItems.add(orderJson.optInt(i));
            }
        }
    }

    /**
     * Whether the screen that context is has a saved playlist file ("<screen>_playlist.json").
     */
    static boolean hasSaved(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    static void invalidateOrder() {
        orderRandom = new Random();
    }

    public int size() {
        return (this.items != null) ? this.items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    public int getIndex() {
        return this.currentIndex;
    }

    public void setIndex(int index) {
        this.currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Two playlists match when they are the same list of the same screen, whatever their state.
     */
    public boolean matches(Playlist other) {
        return other != null && this.playlistId != null && this.playlistId.equals(other.playlistId);
    }

    /**
     * A new random order in which the current track comes first.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, orderRandom);
        if (isValidIndex(this.currentIndex)) {
            order.remove(Integer.valueOf(this.currentIndex));
            order.add(0, this.currentIndex);
        }
        this.shuffledItems = order;
    }

    /**
     * The play order: the items' own order, or the shuffled one, made anew when it doesn't fit the
     * items.
     */
    private List<Integer> playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            if (this.shuffledItems == null || this.shuffledItems.size() != size()) {
                shuffle();
            }
            return this.shuffledItems;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track before the current one in play order, wrapping to the last.
     */
    public int previous() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return -1;
        }
        int position = order.indexOf(this.currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK keeps the current track,
     * and the end of the list wraps with ALL_TRACKS or gives -1 with OFF, the index unchanged. A
     * manual move always goes on, wrapping at the end.
     */
    public int advance(TrackAdvance trackAdvance) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return -1;
        }
        if (trackAdvance == TrackAdvance.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        int position = order.indexOf(this.currentIndex) + 1;
        if (position >= order.size()) {
            if (trackAdvance == TrackAdvance.AUTOMATIC && this.repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", this.playlistId);
        json.put("playlistKey", this.playlistKey);
        json.put("baseUri", this.baseUri);
        json.put("titlesPath", this.titlesPath);
        json.put("descriptionsPath", this.descriptionsPath);
        json.put("typesPath", this.typesPath);
        json.put("folder", this.folder);
        json.put("ownerClassName", this.ownerClassName);
        json.put("origin", this.origin.name());
        json.put("shuffleMode", this.shuffleMode.name());
        json.put("repeatMode", this.repeatMode.name());
        json.put("currentIndex", this.currentIndex);
        json.put("expandState", this.expandState.name());
        json.put("playbackState", this.playbackState.name());
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : this.items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            itemJson.put("kind", item.kind.name());
            itemsJson.put(itemJson);
        }
        json.put("items", itemsJson);
        if (this.shuffledItems != null) {
            json.put("shuffledItems", new JSONArray(this.shuffledItems));
        }
        return json;
    }

    /**
     * Reads and writes a playlist file in the app's files folder. state may be set to CANCELLED
     * from another thread; a cancelled load keeps no result.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED,
            ERROR
        }

        volatile LoadState state = LoadState.IDLE;
        long lastModified;
        private JSONObject json;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read as a playlist.
         */
        void load(Context context, String fileName) throws IOException {
            this.state = LoadState.LOADING;
            File file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                this.state = LoadState.ERROR;
                throw new FileNotFoundException(file.getPath());
            }
            this.lastModified = file.lastModified();
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length && !isCancelled()) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                this.json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                this.state = LoadState.ERROR;
                throw new IOException("Not a playlist: " + fileName, e);
            }
            this.state = LoadState.LOADED;
        }

        void save(Context context, String fileName) throws IOException {
            this.state = LoadState.SAVING;
            byte[] data;
            try {
                data = this.playlist.toJson().toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                this.state = LoadState.ERROR;
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            this.state = LoadState.SAVED;
        }

        boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the four parallel arrays of files, titles, descriptions and types.
     * state may be set to CANCELLED from another thread, which ends build with null.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            NOT_EXPANDABLE,
            EXPANDABLE,
            PENDING,
            RUNNING,
            EXPANDED,
            CANCELLED
        }

        String playlistId;
        String playlistKey;
        String baseUri;
        String titlesPath;
        String descriptionsPath;
        String typesPath;
        String ownerClassName;
        Origin origin = Origin.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Whether the built playlist can be expanded again (from the arrays, by the manager).
         */
        ExpandState expandState = ExpandState.EXPANDABLE;
        /**
         * The progress of this expander's own build.
         */
        volatile ExpandState state = ExpandState.PENDING;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        /**
         * For the screen that context is: its playlists are kept under its name.
         */
        PlaylistExpander(Context context) {
            this.playlistKey = context.getClass().getSimpleName();
        }

        PlaylistExpander(String playlistId, String playlistKey) {
            this.playlistId = playlistId;
            this.playlistKey = playlistKey;
        }

        PlaylistExpander setEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * A missing title, description or type is left empty; an empty type is a remote file.
         */
        Playlist build() {
            this.state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.playlistId = this.playlistId;
            playlist.playlistKey = this.playlistKey;
            playlist.baseUri = this.baseUri;
            playlist.titlesPath = this.titlesPath;
            playlist.descriptionsPath = this.descriptionsPath;
            playlist.typesPath = this.typesPath;
            playlist.ownerClassName = this.ownerClassName;
            playlist.origin = this.origin;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.expandState = this.expandState;
            for (int i = 0; i < this.files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                playlist.items.add(new AudioItem(this.files[i],
                        i < this.titles.length ? this.titles[i] : "",
                        i < this.descriptions.length ? this.descriptions[i] : "",
                        AudioItem.Kind.fromType(i < this.types.length ? this.types[i] : "")));
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (isCancelled()) {
                return null;
            }
            this.state = ExpandState.EXPANDED;
            return playlist;
        }

        void cancel() {
            this.state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == ExpandState.CANCELLED;
        }
    }
}
