package ir.renvavik.app.fragment;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.renvavik.app.MediaPlayer.MusicService;
import ir.renvavik.app.R;
import ir.renvavik.app.data.Playlist;
import ir.renvavik.app.data.PlaylistManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-column grid of playlists. Playlists with no tracks are removed from storage each time the
 * view is created.
 */
public class PlaylistsFragment extends android.support.v4.b.o {
    private PlaylistManager playlistSource;
    private Playlist trackSource;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_ritm_tracks_fragment, container, false);
        playlistSource = new PlaylistManager(j());

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        //RecyclerView layout manager
        recyclerView.setLayoutManager(new ap(j(), 2));
        //remove stored playlists that have no tracks
        List<PlaylistManager.PlaylistInfo> playlists = playlistSource.getPlaylists();
        List<PlaylistManager.PlaylistInfo> emptyPlaylists = new ArrayList<>();
        for (PlaylistManager.PlaylistInfo playlist : playlists) {
            // A Playlist is built for each entry only to count its tracks.
            if (new Playlist(j(), playlist.id, playlist.name).getTracks().size() == 0)
                emptyPlaylists.add(playlist);
        }
        // Removal runs in a second loop so playlists is not modified while it is being iterated.
        for (PlaylistManager.PlaylistInfo playlist : emptyPlaylists)
            playlistSource.removePlaylist(playlist);
        //Playlist adapter
        recyclerView.setAdapter(new PlaylistsAdapter(playlists));

        return view;
    }

    private class PlaylistsAdapter extends RecyclerView.a_2 {
        /**
         * The adapter's create and bind hooks are redirected respectively to
         * inflateHolder() and bindPlaylist(), which work with the concrete holder type.
         */
        private final List<PlaylistManager.PlaylistInfo> playlists;

        @Override
        public RecyclerView.v a(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void a(RecyclerView.v holder, int position) {
            bindPlaylist((PlaylistViewHolder) holder, position);
        }

        public PlaylistsAdapter(List<PlaylistManager.PlaylistInfo> playlists) {
            this.playlists = playlists;
        }

        public PlaylistViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_ritm_playlist_grid_item, parent, false);
            return new PlaylistViewHolder(v);
        }

        public void bindPlaylist(PlaylistViewHolder holder, int position) {
            // position indexes the list passed to the constructor.
            final PlaylistManager.PlaylistInfo playlist = playlists.get(position);

            holder.nameView.setText(playlist.name);
            //load cover art if it's not null
            loadCover(holder.coverView1, playlist.cover1);
            loadCover(holder.coverView2, playlist.cover2);
            loadCover(holder.coverView3, playlist.cover3);
            loadCover(holder.coverView4, playlist.cover4);
            // The "id" and "name" keys must match what PlaylistTracksFragment reads.
            holder.a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v4.b.o f = new PlaylistTracksFragment();
                    Bundle args = new Bundle();
                    args.putLong("id", playlist.id);
                    args.putString("name", playlist.name);
                    f.g(args);
                    PlaylistsFragment.this.l().a()
                            .b(R.id.myRitmContainer, f)
                            .a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .a((String) null)
                            .b();
                }
            });
            // Deletion works by emptying the playlist. The PlaylistsFragment shown afterwards
            // removes empty playlists when its view is created.
            holder.a.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    android.support.v7.app.c_2.a_2 alert = new android.support.v7.app.c_2.a_2(PlaylistsFragment.this.j());
                    alert.a(R.string.noticeDeletePlaylist)
                            .a(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Empty the playlist, then reload the list
                                    trackSource = new Playlist(PlaylistsFragment.this.j(), playlist.id, playlist.name);
                                    // getTracks is queried again on every pass, and the first
                                    // track is removed until none remain.
                                    while (!trackSource.getTracks().isEmpty())
                                        trackSource.removeTrack((MusicService.TrackInfo) trackSource.getTracks().get(0));
                                    android.support.v4.b.o f = new PlaylistsFragment();
                                    f.g(new Bundle());
                                    PlaylistsFragment.this.l().a()
                                            .b(R.id.myRitmContainer, f)
                                            .a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                            .a((String) null)
                                            .b();
                                }
                            }).b(R.string.no, null).b().show();
                    return false;
                }
            });
        }

        private void loadCover(ImageView iv, String imagePath) {
            if (imagePath != null) {
                // The size suffix is appended to the stored path, e.g. "x.jpg" becomes
                // "x.jpg/r/100x100". A null path leaves the view untouched.
                com.f.a.t.a(PlaylistsFragment.this.j())
                        .a(imagePath + "/r/100x100")
                        .a(R.drawable.default_cover)
                        .a(iv);
            }
        }

        @Override
        public int a() {
            return playlists.size();
        }

        public class PlaylistViewHolder extends RecyclerView.v {

            TextView nameView;
            ImageView coverView1, coverView2, coverView3, coverView4;

            public PlaylistViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.playlistName);
                coverView1 = (ImageView) itemView.findViewById(R.id.playlistCoverImg1);
                coverView2 = (ImageView) itemView.findViewById(R.id.playlistCoverImg2);
                coverView3 = (ImageView) itemView.findViewById(R.id.playlistCoverImg3);
                coverView4 = (ImageView) itemView.findViewById(R.id.playlistCoverImg4);
            }
        }
    }
}
