/*
 * Requests music-stream audio focus and turns the system's focus change codes into FocusCallback
 * calls. requestFocus registers this object as the change listener, so later gains and losses
 * arrive in onAudioFocusChange and are forwarded to the callback given at construction.
 */
package ir.renvavik.app.MediaPlayer;

import android.content.Context;
import android.media.AudioManager;

/**
 * Centralize audio focus management and decisions based on changes.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    FocusCallback listener;

    public AudioFocusHelper(Context context, FocusCallback listener)
    {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /** Requests audio focus. Returns whether request was successful or not. */
    public boolean requestFocus() {
        // Asks for permanent focus on the music stream; only a granted result counts as success.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Called by AudioManager on audio focus changes. We implement this by calling our listener. */
    @Override
    public void onAudioFocusChange(int focusChange) {

        if(listener != null) {
            // Transient and permanent loss both report no ducking, a loss that allows ducking
            // reports true, and any other code is ignored; a null listener makes every change a
            // no-op.
            switch(focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    listener.onFocusGained();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    listener.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    listener.onFocusLost(true);
                    break;
            }
        }
    }
}
