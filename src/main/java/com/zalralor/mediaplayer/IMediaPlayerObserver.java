/*
 * Callbacks that MediaPlayerService sends for each player state and each connectivity change.
 */
package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;

public interface IMediaPlayerObserver {
    void handleStateChanged(MediaPlayerStates newState);

    void handleNetworkStateChanged(boolean isConnected);
}
