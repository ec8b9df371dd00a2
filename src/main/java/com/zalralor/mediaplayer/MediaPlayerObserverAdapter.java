/*
 * Implements both callbacks as no-ops, so an observer can extend it and override only the one it
 * needs.
 */
package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;

public class MediaPlayerObserverAdapter implements IMediaPlayerObserver {
    @Override
    public void handleStateChanged(MediaPlayerStates newState) {
    }

    @Override
    public void handleNetworkStateChanged(boolean isConnected) {
    }
}
