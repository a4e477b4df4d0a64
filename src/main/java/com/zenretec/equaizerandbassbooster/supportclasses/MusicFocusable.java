package com.zenretec.equaizerandbassbooster.supportclasses;

/**
 * Told by MusicFocusHelper when audio focus is gained or lost.
 */
public interface MusicFocusable {
    void onGainedAudioFocus();

    /**
     * canDuck true means playback may go on at a lower volume.
     */
    void onLostAudioFocus(boolean canDuck);
}
