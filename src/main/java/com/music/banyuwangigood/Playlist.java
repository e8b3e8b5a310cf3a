package com.music.banyuwangigood;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. It is read from and written to the app's files by
 * Serializer, and built with new tracks by Expander.
 */
public class Playlist {
    public final String id, name, description, artist, album, genre;
    public final List<Track> tracks;

    /**
     * Takes the fields the serializer holds, so use it after read or on a Serializer(Playlist).
     */
    public Playlist(Serializer serializer, Context context) {
        this(serializer.id, serializer.name, serializer.description, serializer.artist,
                serializer.album, serializer.genre, serializer.tracks);
    }

    private Playlist(String id, String name, String description, String artist, String album,
                     String genre, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        // Copied and wrapped unmodifiable, so later changes to the source list do not reach the
        // playlist and its tracks cannot be changed.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    public static class Track {
        public final String file, title, description, type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads a playlist file (Serializer()) or writes one (Serializer(Playlist)). The file holds the
     * time of writing, then the metadata, then the tracks.
     */
    public static class Serializer {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long savedAtMillis;
        private String id, name, description, artist, album, genre;
        private final List<Track> tracks = new ArrayList<>();

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            description = playlist.description;
            artist = playlist.artist;
            album = playlist.album;
            genre = playlist.genre;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file from the app's files. A missing file throws FileNotFoundException. A
         * cancel stops the read between tracks and leaves the state CANCELLED.
         */
        public void read(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING, so a state already set to CANCELLED stays.
            if (state == State.PENDING) state = State.RUNNING;
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                savedAtMillis = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                description = in.readUTF();
                artist = in.readUTF();
                album = in.readUTF();
                genre = in.readUTF();
                // Old tracks are dropped only after the metadata has been read; a failure earlier
                // keeps them, though some metadata may already be replaced.
                tracks.clear();
                // A cancel stops between tracks, keeping those read so far; the rest of the file
                // is not read.
                for (int count = in.readInt(), i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Only RUNNING becomes DONE; a CANCELLED state is kept.
                if (state == State.RUNNING) state = State.DONE;
            } catch (IOException error) {
                // Any read error, a missing file included, sets FAILED before it is rethrown.
                state = State.FAILED;
                throw error;
            } finally {
                if (in != null) in.close();
            }
        }

        /** Writes the playlist and, as savedAtMillis, the time of writing. */
        public void write(DataOutputStream out) throws IOException {
            // Also updates savedAtMillis on this object.
            savedAtMillis = System.currentTimeMillis();
            out.writeLong(savedAtMillis);
            // Null fields are written as empty strings, so they read back as "" and not null.
            for (String text : new String[] {id, name, description, artist, album, genre}) {
                writeText(out, text);
            }
            // The count, then four strings per track, in the order read expects.
            out.writeInt(tracks.size());
            for (Track track : tracks) {
                writeText(out, track.file);
                writeText(out, track.title);
                writeText(out, track.description);
                writeText(out, track.type);
            }
        }

        private static void writeText(DataOutputStream out, String text) throws IOException {
            out.writeUTF(text != null ? text : "");
        }
    }

    /**
     * Builds a playlist from an existing one's id, name and metadata and the tracks given to
     * addTracks. A cancel stops adding tracks.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        public String description, artist, album, genre;
        private final String id, name;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Adds a track for each index that all four arrays hold. */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] trackTypesAsStrings) {
            if (state == State.PENDING) state = State.RUNNING;
            // Extra entries in longer arrays are ignored; for example lengths 3, 2, 2 and 2 add
            // two tracks.
            int count = Math.min(Math.min(files.length, titles.length),
                    Math.min(descriptions.length, trackTypesAsStrings.length));
            for (int i = 0; i < count && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypesAsStrings[i]));
            }
            return this;
        }

        public Playlist build() {
            // build works in any state; a cancelled expander builds with the tracks added so far.
            if (state == State.RUNNING) state = State.DONE;
            return new Playlist(id, name, description, artist, album, genre, tracks);
        }
    }
}
