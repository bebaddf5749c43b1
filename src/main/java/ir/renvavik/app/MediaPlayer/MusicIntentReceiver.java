/*
 * Turns system broadcasts into commands for MusicService. A becoming-noisy broadcast pauses
 * playback, and media button presses are mapped by key code to the matching service action, which
 * is delivered with startService.
 */
package ir.renvavik.app.MediaPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Callback that receives broadcasts sent by the system.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Becoming noisy is sent when audio output is about to move to the speaker, for example
        // when headphones are unplugged, so pausing avoids sudden loud playback.
        if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Setting the package keeps this action-only intent resolved within this app.
            context.startService(new Intent(MusicService.ACTION_PAUSE).setPackage(context.getPackageName()));
        }
        else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent key = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only the key-down half of each press is handled, so one press sends one command
            // instead of two; key codes not listed below are ignored.
            if(key.getAction() == KeyEvent.ACTION_DOWN) {
                switch(key.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // The headset extra lets the service tell a headset hook apart from a
                        // play/pause key, though both toggle playback.
                        context.startService(new Intent(MusicService.ACTION_TOGGLE_PLAYBACK).setPackage(context.getPackageName()).putExtra("headset", true));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        context.startService(new Intent(MusicService.ACTION_TOGGLE_PLAYBACK).setPackage(context.getPackageName()));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        context.startService(new Intent(MusicService.ACTION_STOP).setPackage(context.getPackageName()));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        context.startService(new Intent(MusicService.ACTION_NEXT).setPackage(context.getPackageName()));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        context.startService(new Intent(MusicService.ACTION_PREVIOUS).setPackage(context.getPackageName()));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        context.startService(new Intent(MusicService.ACTION_PLAY).setPackage(context.getPackageName()));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        context.startService(new Intent(MusicService.ACTION_PAUSE).setPackage(context.getPackageName()));
                        break;
                }
            }
        }
    }
}
