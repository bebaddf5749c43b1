/*
 * Process-wide singleton that starts and binds MusicService and forwards PlaybackController calls
 * to it. Until the connection callback delivers the service, setTracks, setPosition and
 * queryTracks store their arguments, and onServiceConnected then replays them. The other controls
 * call the service directly and need it to be connected first. start must run before bind so that
 * serviceIntent exists, and unbind only acts once a connection has been made.
 */
package ir.renvavik.app.MediaPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import ir.renvavik.app.model.QueryParams;
import ir.renvavik.app.model.Track;

import java.util.ArrayList;

public class MusicServiceClient implements PlaybackController {

    private MusicService service;
    private Context context;
    private Intent serviceIntent;
    private boolean bound = false;
    private boolean bindRequested = false;
    /**
     * Last requested queue index, kept so it can be applied together with tracks stored before the
     * service connected.
     */
    int position;

    private static MusicServiceClient instance;
    private ArrayList<Track> tracks;

    public static MusicServiceClient getInstance(Context context) {
        if(instance == null) {
            instance = new MusicServiceClient(context);
        }

        // The context is replaced on every call, so binding and unbinding use whichever context
        // asked last.
        instance.context = context;

        return instance;
    }

    public boolean isBindRequested() {
        return bindRequested;
    }

    /**
     * Holds only the most recent query made before connection; an earlier pending query is
     * overwritten.
     */
    QueryParams pendingQuery;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            MusicService.LocalBinder binder = (MusicService.LocalBinder) iBinder;
            service = binder.getService();
            bound = true;

            // Pending work is replayed in this order: the query first, then the stored tracks with
            // the stored index. Each is cleared afterwards so it runs only once.
            if(pendingQuery != null) {
                service.playFromQuery(pendingQuery);
                pendingQuery = null;
            }

            if(tracks != null) {
                service.setTracks(tracks);
                service.setCurrentIndex(position);
                tracks = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the service reference stays set.
            bound = false;
        }
    };

    private MusicServiceClient(Context context) {
        this.context = context;
    }

    /**
     * Binding with auto-create and also starting the service keeps it running after unbind,
     * because it is then a started service as well as a bound one.
     */
    public void start() {
        serviceIntent = new Intent(context, MusicService.class);
        bind();
        context.startService(serviceIntent);
    }

    public void bind() {
        context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        // Marks that binding was asked for before the connection arrives; bound only turns true in
        // onServiceConnected.
        bindRequested = true;
    }

    public void unbind() {
        // Nothing happens while no connection has been made, so a pending bind is not cancelled
        // and bindRequested stays true.
        if(bound) {
            context.unbindService(connection);
            bound = false;
            bindRequested = false;
        }
    }

    public boolean isStopped() {
        // Reports stopped while no service is connected, as well as when the service reports
        // itself paused.
        return service == null || service.isPaused();
    }

    public void shutdown() {
        service.close();
    }


    @Override
    public void play() {
        service.play();
    }

    @Override
    public void pause() {
        service.pause();
    }

    @Override
    public void stop() {
        service.stop();
    }

    @Override
    public void setTracks(ArrayList<Track> tracks) {
        if(service != null) {
            service.setTracks(tracks);
        }
        else {
            // Replaces any earlier stored list, so only the latest list is handed to the service
            // on connection.
            this.tracks = tracks;
        }
    }

    @Override
    public void setPosition(int position) {

        // The index is saved even when the service is connected, so a later replay uses the newest
        // value.
        this.position = position;
        if(service != null) {
            service.setCurrentIndex(position);
        }
    }

    @Override
    public long getDuration() {
        return service.getDuration();
    }

    @Override
    public long getPosition() {
        // Returns 0 when the service has no media player or the call throws, which includes the
        // case where no service is connected yet.
        try {
            if (service.getMediaPlayer() != null) {
                return service.getCurrentPosition();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void seekTo(int position) {
        service.seekTo(position);
    }

    @Override
    public MusicService.TrackInfo getNowPlaying() {
        // Null here means no service is connected yet.
        return service == null ? null : service.getTrackInfoWithModes();
    }

    @Override
    public MusicService.PlaybackState getPlaybackState() {
        return service == null ? null : service.playbackState;
    }

    @Override
    public boolean isShuffleEnabled() {
        return service.isShuffle();
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        service.setRepeatMode(repeatMode);
    }

    @Override
    public void setShuffle(boolean on) {
        service.setShuffle(on);
    }

    @Override
    public void queryTracks(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortBy, boolean shuffle) {

        QueryParams params = new QueryParams();
        params.uri = uri;
        params.projection = projection;
        params.selection = selection;
        params.selectionArgs = selectionArgs;
        params.sortOrder = sortBy;
        params.shuffle = shuffle;

        // Without a connected service the query waits in pendingQuery and plays once
        // onServiceConnected runs.
        if(service == null) {
            pendingQuery = params;
        }
        else {
            service.playFromQuery(params);
        }
    }

    public void playSource(String path, long albumId) {
        service.playAlbumTrack(path, albumId);
    }

    public Cursor getQueryCursor() {
        return service.getCursor();
    }

    @Override
    public void appendCursor(Cursor c) {
        service.appendCursor(c);
    }

    @Override
    public void next() {
        service.skipNext();
    }

    @Override
    public ArrayList<Integer> getPlaylistIds() {
        return service.getQueue();
    }

    @Override
    public ArrayList<ArrayList<String>> getPlaylistDetails() {
        return service.getQueueMetadata();
    }

    @Override
    public int getQueueIndex() {
        return service.findQueueIndex();
    }

    @Override
    public void previous() {
        service.skipPrevious();
    }
}
