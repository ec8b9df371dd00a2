/*
 * Drives one MediaPlayer through a list of DataRows. startStreaming ends any earlier download,
 * resets the player, enters LOADING and starts a DownloadThread. That thread's callback plays the
 * item from its path, while a separate daemon thread reads the stream's ShoutCast title. Every
 * state change is stored in state first and then posted to the main looper for the observers in
 * the static list, which all instances share. Completion moves on to the next item.
 */
package com.zalralor.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import com.zalralor.app_2540.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.io.DataInputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's player: plays the playlist's current item from the file DownloadThread writes, and
 * tells every registered observer each state it passes and the network going down or up.
 */
public class MediaPlayerService {

    public static final String TAG = MediaPlayerService.class.getName();
    /**
     * Step used by rewindPlus and rewindMinus, in milliseconds like MediaPlayer positions.
     */
    private static final int REWIND_MS = 10000;
    /**
     * The lazy group stops the title at the first "';". For example, StreamTitle='A -
     * B';StreamUrl=''; yields A - B.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    /**
     * Static, so one registration hears every instance. The copy-on-write list lets an observer
     * register or unregister during a callback without a ConcurrentModificationException, because
     * each loop walks a snapshot.
     */
    private static final List<IMediaPlayerObserver> observers = new CopyOnWriteArrayList<>();

    private final Context context;
    /**
     * Bound to the main looper, so tell() always delivers on the UI thread, whatever thread calls
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final MediaSessionCompat mediaSession;
    /**
     * addPlaylist replaces this list rather than changing it; currentIndex points into it.
     */
    private List<DataRow> playlist = new ArrayList<>();
    private int currentIndex;
    private MediaPlayerStates state = MediaPlayerStates.IDLE;
    private DownloadThread downloadThread;
    /**
     * Written by the title thread and read from others, hence volatile. Both this flag and the
     * title are reset on each startStreaming.
     */
    private volatile boolean mpegStream;
    private volatile String shoutCastSongTitle = "";

    public MediaPlayerService(Context context) {
        this.context = context;
        mediaSession = new MediaSessionCompat(context, TAG);
        // Marks COMPLETED, then advances. On the last item playNextItem does nothing, so the state
        // stays COMPLETED.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(MediaPlayerStates.COMPLETED);
                playNextItem();
            }
        });
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Each connectivity broadcast reports the current up or down state to every
                // observer, even if that state is unchanged.
                for (IMediaPlayerObserver observer : observers) {
                    observer.handleNetworkStateChanged(Utils.isNetworkUp());
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void registerObserver(IMediaPlayerObserver observer) {
        observers.add(observer);
    }

    public static void unRegisterObserver(IMediaPlayerObserver observer) {
        observers.remove(observer);
    }

    /**
     * Observers hear of each state on the main thread, in the order the states were passed.
     */
    private void tell(final MediaPlayerStates newState) {
        handler.post(new Runnable() {
            public void run() {
                for (IMediaPlayerObserver observer : observers) {
                    observer.handleStateChanged(newState);
                }
            }
        });
    }

    private void setState(MediaPlayerStates newState) {
        // state changes at once on the calling thread, but observers hear of it only when the
        // posted message runs. So getPlayerState() can be ahead of what observers have seen.
        state = newState;
        tell(newState);
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mediaSession.getSessionToken();
    }

    public void addPlaylist(List<DataRow> list) {
        // The copy keeps later changes to the caller's list out of playback, and playback starts
        // again from the first item.
        playlist = new ArrayList<>(list);
        currentIndex = 0;
    }

    public List<DataRow> getCurrentPlaylist() {
        return playlist;
    }

    public DataRow getCurrentPlayingItem() {
        // Null for an empty playlist or when the index is past the end.
        return currentIndex < playlist.size() ? playlist.get(currentIndex) : null;
    }

    public void startStreamingList(List<DataRow> rows) {
        addPlaylist(rows);
        startStreaming();
    }

    /**
     * Plays the row: its place in the playlist, or a playlist of its own.
     */
    public void startStreaming(DataRow row) {
        // contains and indexOf use equals, which DataRow does not override, so only the same row
        // object counts as present. A row not in the list becomes a one-row playlist at index 0.
        if (!playlist.contains(row)) {
            addPlaylist(Collections.singletonList(row));
        }
        currentIndex = playlist.indexOf(row);
        startStreaming();
    }

    /**
     * Downloads the current item; it plays once DownloadThread has buffered enough.
     */
    public void startStreaming() {
        final DataRow item = getCurrentPlayingItem();
        // Nothing to play means no notification service and no state change.
        if (item == null) {
            return;
        }
        context.startService(new Intent(context, MediaPlayerNotificationService.class));
        // Ends the previous item's download before the player is reset and a new download begins.
        if (downloadThread != null) {
            downloadThread.done();
        }
        mediaPlayer.reset();
        // Cleared so the previous stream's flag and title don't linger until the new reader thread
        // finds them.
        mpegStream = false;
        shoutCastSongTitle = "";
        // Set before the download starts, because play() proceeds only while the state is LOADING.
        setState(MediaPlayerStates.LOADING);
        // The callback captures this item, which play() compares with the current item.
        downloadThread = new DownloadThread(context, handler, item, new Runnable() {
            public void run() {
                play(item);
            }
        });
        downloadThread.start();
        // The title is read on its own daemon thread over a second connection to the music URL,
        // independent of the download.
        ThreadFactory.newThread(new Runnable() {
            public void run() {
                readShoutCastTitle(item.getValue(R.string.K_MUSIC_URL));
            }
        }, Strings.build(TAG, "->readShoutCastTitle")).start();
    }

    private void play(DataRow item) {
        // A late callback does nothing. For example, after playNextItem moves from item 0 to item
        // 1, item 0's callback finds a different current item and returns here.
        if (item != getCurrentPlayingItem() || state != MediaPlayerStates.LOADING) {
            return;
        }
        try {
            mediaPlayer.setDataSource(downloadThread.getPath());
            // prepare() blocks the calling thread until the file can play.
            mediaPlayer.prepare();
            mediaPlayer.start();
            setState(MediaPlayerStates.PLAYING);
            // With 3 items at index 1, 2 < 3 gives SHOW_NEXT; at index 2 it gives HIDE_NEXT.
            tell(currentIndex + 1 < playlist.size() ? MediaPlayerStates.SHOW_NEXT : MediaPlayerStates.HIDE_NEXT);
        } catch (Exception e) {
            L.e(TAG, "Cannot play " + downloadThread.getPath(), e);
            // Resetting returns the player to a state where setDataSource can be called again on
            // the next startStreaming.
            mediaPlayer.reset();
            setState(MediaPlayerStates.IDLE);
        }
    }

    /**
     * A ShoutCast stream answers a request for metadata with icy-metaint: after that many bytes of
     * audio comes a length byte (in 16-byte blocks) and the metadata holding StreamTitle='...';.
     */
    private void readShoutCastTitle(String url) {
        try {
            URLConnection connection = HttpClient.get().makeUrlConnection(url);
            // The property must be set before getHeaderField, because reading a header sends the
            // request.
            connection.setRequestProperty("Icy-MetaData", "1");
            String metaInt = connection.getHeaderField("icy-metaint");
            try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                // Without icy-metaint no title is read and mpegStream stays false; the try block
                // still closes the stream.
                if (metaInt == null) {
                    return;
                }
                mpegStream = true;
                // Example: icy-metaint "16000" skips 16000 bytes of audio; a length byte of 3 then
                // reads 48 bytes of metadata. readFully throws if the stream ends early, and the
                // catch below handles that.
                in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
                byte[] metadata = new byte[in.readUnsignedByte() * 16];
                in.readFully(metadata);
                Matcher m = STREAM_TITLE.matcher(new String(metadata, StandardCharsets.UTF_8));
                // Only the first metadata block is read, so the title is set at most once per
                // startStreaming. REFRESH_TITLE tells observers to call getShoutCastSongTitle().
                if (m.find()) {
                    shoutCastSongTitle = m.group(1);
                    tell(MediaPlayerStates.REFRESH_TITLE);
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a bad URL or a non-numeric header, only logs a warning;
            // playback goes on.
            L.w(TAG, "No stream title", e);
        }
    }

    public boolean getMpegStream() {
        return mpegStream;
    }

    public String getShoutCastSongTitle() {
        return shoutCastSongTitle;
    }

    public MediaPlayerStates getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        return state == MediaPlayerStates.PAUSED;
    }

    public void pause() {
        // Only a playing player is paused, so pausing during LOADING changes nothing.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            setState(MediaPlayerStates.PAUSED);
        }
    }

    public void resume() {
        // Any state other than PAUSED makes this a no-op.
        if (state == MediaPlayerStates.PAUSED) {
            mediaPlayer.start();
            setState(MediaPlayerStates.PLAYING);
        }
    }

    /**
     * Does nothing at the end of the playlist.
     */
    public void playNextItem() {
        // With 3 items at index 1, this moves to 2 and starts the whole load cycle for it.
        if (currentIndex + 1 < playlist.size()) {
            currentIndex++;
            startStreaming();
        }
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    public void rewindPlus() {
        // Example: at 55000 of 60000 ms, min(60000, 65000) seeks to 60000, the end.
        seekTo(Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + REWIND_MS));
        tell(MediaPlayerStates.REWIND_PLUS);
    }

    public void rewindMinus() {
        // Example: at 4000 ms, max(0, -6000) seeks to 0.
        seekTo(Math.max(0, mediaPlayer.getCurrentPosition() - REWIND_MS));
        tell(MediaPlayerStates.REWIND_MINUS);
    }

    public int getProgress() {
        return mediaPlayer.getCurrentPosition();
    }

    public String getElapsedTime() {
        // Example: 125000 ms gives 125 s, shown as "2:05".
        int seconds = mediaPlayer.getCurrentPosition() / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
