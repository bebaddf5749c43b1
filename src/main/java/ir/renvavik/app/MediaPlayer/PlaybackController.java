/*
 * Defines the calls used to drive a music queue: loading tracks by list or by content query,
 * seeking and playback modes, transport controls, and reading the queue's ids, details and current
 * index.
 */
package ir.renvavik.app.MediaPlayer;

import android.database.Cursor;
import android.net.Uri;

import ir.renvavik.app.model.Track;

import java.util.ArrayList;

/**
 * Common interface for controlling a music queue
 */
public interface PlaybackController {
    MusicService.TrackInfo getNowPlaying();
    void appendCursor(Cursor c);
    /**
     * Takes the parts of a content resolver query plus a shuffle flag; MusicServiceClient defers
     * running it until its service is connected.
     */
    void queryTracks(Uri uri, String[] projection, String selection, String[] selectionArgs,
                     String sortBy, boolean shuffle);
    void setTracks(ArrayList<Track> tracks);

    /* Playback state preferences */
    void setPosition(int position);
    MusicService.PlaybackState getPlaybackState();
    boolean isShuffleEnabled();
    void setShuffle(boolean on);
    void setRepeatMode(int repeatMode);
    void seekTo(int position);

    /* Media related queries */
    long getDuration();
    long getPosition();

    /* Controls */
    void play();
    void pause();
    void stop();
    void next();
    void previous();


    public ArrayList<Integer> getPlaylistIds();
    public ArrayList<ArrayList<String>> getPlaylistDetails();
    public int getQueueIndex();
}
