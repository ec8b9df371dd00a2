/*
 * Forwards player commands and queries to a MediaPlayerService obtained from
 * MediaPlayerTask.getMediaStreamer(). Every guarded method first calls updateMediaPlayerService,
 * which retries the lookup until it returns an instance and then keeps it. Until then, commands
 * are dropped and queries return null, 0, "", false or IDLE. Observer registration goes through
 * static service methods and works even before an instance exists. getElapsedTime and the
 * no-argument getProgress skip the lookup and need the service to have been found already.
 */
package com.zalralor.mediaplayer;

import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.SeekBar;

import com.zalralor.app_2540.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.MediaPlayerTask;
import com.zalralor.models.DataRow;

import java.util.List;

public class MediaPlayerHelper {

    public static final String TAG = MediaPlayerHelper.class.getName();

    private MediaPlayerService mediaPlayerService;

    /**
     * This method does not perform the lookup, so it returns null until some other call has found
     * the service.
     */
    public MediaSessionCompat.Token getMediaSessionToken() {
        return mediaPlayerService != null ? mediaPlayerService.getMediaSessionToken() : null;
    }

    public MediaPlayerHelper() {
        updateMediaPlayerService();
    }

    public void registerObserver(IMediaPlayerObserver observer) {
        MediaPlayerService.registerObserver(observer);
    }

    public void unRegisterObserver(IMediaPlayerObserver observer) {
        MediaPlayerService.unRegisterObserver(observer);
    }

    /**
     * The lookup only happens while the field is null, so the first instance found is kept for the
     * life of this helper.
     */
    private boolean updateMediaPlayerService() {
        if (mediaPlayerService == null) {
            mediaPlayerService = MediaPlayerTask.getMediaStreamer();
        }
        return mediaPlayerService != null;
    }

    void addPlaylist(List<DataRow> playlist) {
        if (updateMediaPlayerService()) {
            mediaPlayerService.addPlaylist(playlist);
        }
    }

    void startStreaming() {
        if (updateMediaPlayerService()) {
            mediaPlayerService.startStreaming();
        }
    }

    public void startStreaming(DataRow playlistItem) {
        if (updateMediaPlayerService()) {
            mediaPlayerService.startStreaming(playlistItem);
        }
    }

    void pause() {
        if (updateMediaPlayerService()) {
            mediaPlayerService.pause();
        }
    }

    void next() {
        Log.i(TAG, "--play next");
        if (updateMediaPlayerService()) {
            Log.i(TAG, "--play next - playNextItem");
            mediaPlayerService.playNextItem();
        }
    }

    public DataRow getCurrentPlayingItem() {
        if (updateMediaPlayerService()) {
            return mediaPlayerService.getCurrentPlayingItem();
        }

        return null;
    }

    public int getPlaylistCount() {
        if (updateMediaPlayerService()) {
            List<DataRow> currentPlaylist = mediaPlayerService.getCurrentPlaylist();
            if(currentPlaylist != null) return currentPlaylist.size();
        }

        return 0;
    }

    String getCurrentTitle() {
        try {
            if (updateMediaPlayerService()) {
                // For an MPEG stream with a non-empty ShoutCast title, that title wins; otherwise
                // the current item's K_TITLE is used. Failures such as a missing current item are
                // caught, and the method falls back to "".
                if (mediaPlayerService.getMpegStream() && !mediaPlayerService.getShoutCastSongTitle().isEmpty()) {
                    return mediaPlayerService.getShoutCastSongTitle();
                } else {
                    return mediaPlayerService.getCurrentPlayingItem().getValue(R.string.K_TITLE);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }

        return "";
    }

    /**
     * MPEG streams report 0. Any other stream, and the case with no service, return the caller's
     * serverProgress unchanged.
     */
    int getProgress(int serverProgress) {
        if (updateMediaPlayerService() && mediaPlayerService.getMpegStream()) {
            return 0;
        }
        return serverProgress;
    }

    public boolean isPlaying() {
        if (updateMediaPlayerService()) {
            return mediaPlayerService.isPlaying();
        }
        return false;
    }

    public boolean isPaused() {
        if (updateMediaPlayerService()) {
            return mediaPlayerService.isPaused();
        }
        return false;
    }

    public void playNextItem() {
        if (updateMediaPlayerService()) {
            mediaPlayerService.playNextItem();
        }
    }

    void seek(int position) {
        if (updateMediaPlayerService()) {
            mediaPlayerService.seekTo(position);
        }
    }

    public void seek(SeekBar seekBar) {
        // Seeking happens only while playing and only for a positive progress, so a seek bar left
        // at 0 is ignored.
        if (updateMediaPlayerService() && mediaPlayerService.isPlaying()) {
            int seekPosition = seekBar.getProgress();
            if (seekPosition > 0) {
                mediaPlayerService.seekTo(seekPosition);
            }
        }
    }

    MediaPlayerStates getPlayerState() {
        if (updateMediaPlayerService()) {
            return mediaPlayerService.getPlayerState();
        }
        return MediaPlayerStates.IDLE;
    }

    public void togglePlay() {
        if (updateMediaPlayerService()) {
            // Paused and not playing resumes; idle and not playing starts streaming; playing
            // pauses. Any other state while not playing does nothing.
            if (!mediaPlayerService.isPlaying() && mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED) {
                mediaPlayerService.resume();
            } else if (!mediaPlayerService.isPlaying() && mediaPlayerService.getPlayerState() == MediaPlayerStates.IDLE) {
                mediaPlayerService.startStreaming();
            } else if (mediaPlayerService.isPlaying()) {
                mediaPlayerService.pause();
            }
        }
    }

    /**
     * There is no service lookup here, so the service must already be cached by an earlier guarded
     * call.
     */
    String getElapsedTime() {
        return mediaPlayerService.getElapsedTime();
    }
    int getProgress() {
        return mediaPlayerService.getProgress();
    }

    public boolean isStreamAlreadyPlaying(String guid) {
        DataRow playingItem = getCurrentPlayingItem();

        // This is true only when the current item has a non-null GUID equal to guid; a null guid
        // never matches, because String.equals(null) is false.
        return playingItem != null
                && playingItem.getValue(R.string.K_GUID) != null
                && playingItem.getValue(R.string.K_GUID).equals(guid);
    }

    public void startStreamingList(List<DataRow> rows) {
        if (updateMediaPlayerService()) {
            mediaPlayerService.startStreamingList(rows);
        }
    }

    public void rewindPlus() {
        if (updateMediaPlayerService()) {
            mediaPlayerService.rewindPlus();
        }
    }

    public void rewindMinus() {
        if (updateMediaPlayerService()) {
            mediaPlayerService.rewindMinus();
        }
    }
}
