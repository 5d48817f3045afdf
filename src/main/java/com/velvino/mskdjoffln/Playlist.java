/*
 * Holds a playlist's metadata and a read-only track list, with two helpers that produce one.
 * PlaylistBuilder turns parallel arrays of files, titles, descriptions and types into tracks.
 * PlaylistLoader writes a playlist to an app private file and reads it back in two steps:
 * readHeader first, then readPlaylist on the same loader. Both helpers keep a volatile state that
 * another thread may set to cancelled, and the working thread checks it between steps.
 */
package com.velvino.mskdjoffln;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {

    public final String id;
    public final String title;
    public final String author;
    public final String genre;
    public final String description;
    public final String artwork;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String author, String genre, String description,
             String artwork, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.genre = genre;
        this.description = description;
        this.artwork = artwork;
        // Wraps the list as a read-only view. The builder passes its own list here, and its
        // addTracks adds nothing once its state has left PENDING.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads and writes a playlist in an app private file: a marker, the time it was saved, the
     * metadata, the track count and each track's four strings.
     */
    public static class PlaylistLoader {

        /**
         * IDLE until the first read or write. The loader itself sets READING, WRITING, DONE and
         * FAILED; CANCELLED is set from outside.
         */
        public enum LoaderMode { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Written first in every file and checked by open, so a file of any other kind is rejected
         * before its fields are read.
         */
        private static final String MARKER = "com.velvino.mskdjoffln.Playlist";

        /** Set from other threads to CANCELLED; a cancelled loader stops and stays cancelled. */
        public volatile LoaderMode mode = LoaderMode.IDLE;
        public long timestamp;
        /**
         * Null for a loader made with the no-argument constructor; save reads its fields, so only
         * a loader given a playlist can save.
         */
        private final Playlist playlist;
        /**
         * Set by readHeader and used by open, so readPlaylist works only after a readHeader on the
         * same loader.
         */
        private String filename;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        public boolean isFailed() {
            return mode == LoaderMode.FAILED;
        }

        public boolean isReading() {
            return mode == LoaderMode.READING;
        }

        public boolean isWriting() {
            return mode == LoaderMode.WRITING;
        }

        /** Moves to the next mode unless cancelled; returns false once cancelled. */
        private boolean enter(LoaderMode next) {
            if (mode == LoaderMode.CANCELLED) {
                return false;
            }
            mode = next;
            return true;
        }

        /**
         * Reads the time the file was saved; throws FileNotFoundException when there is no such
         * file. A file that is not a playlist leaves the loader failed.
         */
        public void readHeader(Context context, String filename) throws IOException {
            this.filename = filename;
            // When already cancelled, nothing is opened and timestamp keeps its old value.
            if (enter(LoaderMode.READING)) {
                // open has read past the marker, so the next eight bytes are the save time that
                // save wrote.
                try (DataInputStream in = open(context)) {
                    timestamp = in.readLong();
                } catch (EOFException | UTFDataFormatException e) {
                    enter(LoaderMode.FAILED);
                }
            }
        }

        /** Opens the file and reads past its marker; a wrong marker fails the loader. */
        private DataInputStream open(Context context) throws IOException {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            // readUTF reads a two-byte length and then modified UTF-8; a file too short for that
            // throws EOFException instead.
            if (!MARKER.equals(in.readUTF())) {
                // Closed here because the caller never receives the stream when this throws. The
                // exception type is one that both readers catch to mark the loader failed.
                in.close();
                throw new UTFDataFormatException();
            }
            return in;
        }

        /** Reads the rest of the file that readHeader read; null when cancelled or failed. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Opens the file again and checks the marker again, then skips the save time that
            // readHeader already kept.
            try (DataInputStream in = open(context)) {
                in.readLong();
                // Fields come in the order save writes them; a field saved as null comes back as
                // an empty string.
                String id = in.readUTF();
                String title = in.readUTF();
                String author = in.readUTF();
                String genre = in.readUTF();
                String description = in.readUTF();
                String artwork = in.readUTF();
                // A negative count runs the loop zero times and gives an empty track list.
                int count = in.readInt();
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    // Checked once per track, so a cancel during a long list stops reading early
                    // and the partial list is dropped.
                    if (isCancelled()) {
                        return null;
                    }
                    // Java evaluates arguments left to right, so the four strings are title,
                    // description, path and track type, in the order save wrote them.
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // enter fails only when the loader was cancelled after the last track; null is
                // then returned even though the whole file was read.
                return enter(LoaderMode.DONE)
                        ? new Playlist(id, title, author, genre, description, artwork, tracks) : null;
            } catch (EOFException | UTFDataFormatException e) {
                enter(LoaderMode.FAILED);
                return null;
            }
        }

        /** Writes the playlist with the current time to the app private file filename. */
        public void save(Context context, String filename) throws IOException {
            if (!enter(LoaderMode.WRITING)) {
                return;
            }
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE creates or replaces the file, readable only by this app.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeUTF(MARKER);
                out.writeLong(timestamp);
                // Each null is written as an empty string through text, because writeUTF cannot
                // write null.
                for (String s : new String[]{playlist.id, playlist.title, playlist.author,
                        playlist.genre, playlist.description, playlist.artwork}) {
                    out.writeUTF(text(s));
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    out.writeUTF(text(item.title));
                    out.writeUTF(text(item.description));
                    out.writeUTF(text(item.path));
                    out.writeUTF(text(item.trackType));
                }
            }
            // Reached only when closing the stream threw nothing, so DONE means the buffered data
            // reached the file.
            enter(LoaderMode.DONE);
        }

        private static String text(String s) {
            return s == null ? "" : s;
        }
    }

    /**
     * Builds a playlist from metadata and the four track arrays.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until addTracks runs, RUNNING while it adds, BUILT after build, CANCELLED from
         * cancel on any thread.
         */
        private enum State { PENDING, RUNNING, BUILT, CANCELLED }

        public String title;
        public String author;
        public String genre;
        public String description;
        public String artwork;
        private final String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** One track per index of files; a missing title, description or type is empty. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // Only the first call adds tracks. Any later call, including one after cancel or
            // build, returns the builder unchanged.
            if (state == State.PENDING) {
                state = State.RUNNING;
                // A cancel stops the loop and keeps the tracks added so far. After a full pass the
                // state stays RUNNING until build replaces it.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                            at(trackTypes, i)));
                }
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // Example: titles of length 2 with i = 2 gives the third file an empty title; a null
            // array gives an empty string for every index.
            return (values != null && i < values.length) ? values[i] : "";
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            // Once cancelled, every later build returns null, even after an earlier successful
            // build.
            if (state == State.CANCELLED) {
                return null;
            }
            // Each call wraps the same track list in a new Playlist.
            state = State.BUILT;
            return new Playlist(id, title, author, genre, description, artwork, tracks);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }
}
