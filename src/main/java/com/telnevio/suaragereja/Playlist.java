/*
 * Holds a playlist's header and tracks, plus two helpers that produce one. Persister reads or
 * writes it as a single-line JSON object in an app-private file. Expander fills a new playlist
 * from parallel arrays of track data, dropping tracks the media type filter does not let through.
 * A loaded playlist is handed on by building a Playlist from the Persister. Both helpers keep a
 * volatile state that another thread can set to CANCELLED to end their track loops early.
 */
package com.telnevio.suaragereja;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of the audio player: its header and its tracks. The media type filter is a media
 * type ("audio/mpeg"), a family of them ("audio/*") or empty for all; it decides which tracks
 * expanding keeps.
 */
public class Playlist {
    String id = "";
    String title = "";
    String owner = "";
    String description = "";
    int version;
    String mediaTypeFilter = "";
    /**
     * Track objects are shared between a playlist and its copies; their fields are final, so none
     * changes after creation.
     */
    final List<Track> tracks = new ArrayList<>();

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist() {
    }

    // The playlist that the persister loaded.
    Playlist(Persister persister, Context context) {
        // Copies the header and the track list of the persister's playlist, so the result reflects
        // whatever load put there.
        final Playlist loaded = persister.playlist;
        id = loaded.id;
        title = loaded.title;
        owner = loaded.owner;
        description = loaded.description;
        version = loaded.version;
        mediaTypeFilter = loaded.mediaTypeFilter;
        tracks.addAll(loaded.tracks);
    }

    /**
     * Loads and saves a playlist as JSON in an app-private file, with the time it was saved.
     */
    static class Persister {
        enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * PENDING until load or save runs. A caller can set CANCELLED to cut a load's track loop
         * short, and load then keeps CANCELLED instead of DONE.
         */
        volatile State state = State.PENDING;
        /**
         * The save time in milliseconds, set from the clock by save and from the file by load.
         */
        long timestamp;
        private final Playlist playlist;

        Persister() {
            this(new Playlist());
        }

        Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // Throws FileNotFoundException when there is no file of that name.
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                // The whole object is on the first line. An empty file reads as the text "null",
                // which does not parse as an object, so the load ends FAILED.
                final JSONObject json = new JSONObject(String.valueOf(reader.readLine()));
                timestamp = json.getLong("timestamp");
                playlist.id = json.getString("id");
                playlist.title = json.getString("title");
                playlist.owner = json.getString("owner");
                playlist.description = json.getString("description");
                playlist.version = json.getInt("version");
                playlist.mediaTypeFilter = json.getString("mediaTypeFilter");
                final JSONArray tracks = json.getJSONArray("tracks");
                // Tracks are appended, so loading twice into the same Persister lists them twice.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.getString("file"), track.getString("title"),
                        track.getString("description"), track.getString("type")));
                }
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Only a load that ran to the end becomes DONE; a cancelled one keeps CANCELLED with
            // the tracks read so far.
            if (state == State.RUNNING)
                state = State.DONE;
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
                writer.write(new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("owner", playlist.owner)
                    .put("description", playlist.description)
                    .put("version", playlist.version)
                    .put("mediaTypeFilter", playlist.mediaTypeFilter)
                    .put("tracks", tracks)
                    .toString());
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Unlike load, save does not look at CANCELLED and ends DONE whenever nothing throws.
            state = State.DONE;
        }
    }

    /**
     * Builds a playlist from track arrays, keeping the tracks whose type the filter lets through.
     */
    static class Expander {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        volatile State state = State.PENDING;
        /**
         * Header fields the caller sets before build; the id and filter come from the constructor.
         */
        String title = "";
        String owner = "";
        String description = "";
        int version;
        private final Playlist expanded = new Playlist();

        Expander(String id, String mediaTypeFilter) {
            expanded.id = id;
            expanded.mediaTypeFilter = mediaTypeFilter != null ? mediaTypeFilter : "";
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * May be called more than once to append further arrays. The four arrays are read at the
         * same index, so each must be at least as long as files.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that came before the call is kept, and the loop then adds nothing.
            if (!isCancelled())
                state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (accepts(types[i]))
                    expanded.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            if (!isCancelled())
                state = State.DONE;
            return this;
        }

        private boolean accepts(String type) {
            final String filter = expanded.mediaTypeFilter;
            return filter.length() == 0 || filter.equalsIgnoreCase(type)
                || (filter.endsWith("/*") && type.regionMatches(true, 0, filter, 0, filter.length() - 1));
        }

        /**
         * Copies the header fields into the expanded playlist and returns that same object, so a
         * later expand or build changes a playlist already handed out.
         */
        Playlist build() {
            expanded.title = title;
            expanded.owner = owner;
            expanded.description = description;
            expanded.version = version;
            return expanded;
        }
    }
}
