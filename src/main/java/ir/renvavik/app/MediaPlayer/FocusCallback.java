/*
 * Receives focus loss, with whether ducking is allowed, and focus regain.
 */
package ir.renvavik.app.MediaPlayer;

/**
 * Present an interface for controlling playback based on
 * focus changes
 */
public interface FocusCallback {
    public void onFocusLost(boolean canDuck);

    public void onFocusGained();
}
