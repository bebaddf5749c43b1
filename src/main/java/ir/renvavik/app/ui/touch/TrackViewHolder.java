/*
 * Holds the views of one track row in a RecyclerView, looked up once from the item view so that
 * binding code can set them directly. It takes part in drag and swipe as a DragStateListener, but
 * both callbacks are empty, so a gesture leaves the row's look unchanged.
 */
package ir.renvavik.app.ui.touch;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import ir.renvavik.app.R;

/**
 * ViewHolder for a track item.
 */

public class TrackViewHolder extends RecyclerView.ViewHolder implements
        DragStateListener {

    public final TextView trackNameView;

    public final TextView artistNameView;

    public final ImageView handleView;

    public final ImageView coverView;

    public final EqualizerView equalizerView;

    /**
     * Each field is null if the item layout lacks the matching id.
     */
    public TrackViewHolder(View itemView) {
        super(itemView);

        trackNameView = (TextView) itemView.findViewById(R.id.trackName);
        artistNameView = (TextView) itemView.findViewById(R.id.trackAlbumName);
        handleView = (ImageView) itemView.findViewById(R.id.handle);
        coverView = (ImageView) itemView.findViewById(R.id.trackImage);
        equalizerView = (EqualizerView) itemView.findViewById(R.id.equalizer_view);
    }

    @Override
    public void onItemSelected() {

    }

    @Override
    public void onItemCleared() {

    }
}
