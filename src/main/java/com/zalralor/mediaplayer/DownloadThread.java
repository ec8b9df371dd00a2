package com.zalralor.mediaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.zalralor.app_2540.R;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.models.DataRow;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Copies the item's music URL into a cache file named after its GUID. It posts the callback once
 * enough bytes have been written so playback can start, or once the copy ends short of that.
 */
public class DownloadThread extends Thread {

    public static final String TAG = DownloadThread.class.getName();

    private URLConnection connection;
    private long currPos;
    private String fileName;
    private volatile boolean done = false, notified = false;
    private Context context;
    private Handler handler;
    private DataRow item;
    private Runnable callback;
    private File file, dir;
    private FileInputStream fis;//kept open so that the descriptor from getFd() stays valid.

    public static final String SAVE_DIR = "/livestream";
    /**
     * The callback is posted after 160000 bytes (about 156 KiB) have been written.
     */
    public static final int BUFFER_BEFORE_PLAY = 160000;


    public DownloadThread(Context context, Handler handler, DataRow item, Runnable callback) {
        super(Strings.build(TAG, "->", "constructor"));

        this.callback = callback;
        this.context = context;
        this.item = item;
        this.handler = handler;
        // The connection object is made on the caller's thread. Nothing is read until run().
        connection = HttpClient.get().makeUrlConnection(item.getValue(R.string.K_MUSIC_URL));

        buildFileName();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        try (FileOutputStream fos = new FileOutputStream(file);
             InputStream is = connection.getInputStream()) {
            byte[] buffer = new byte[1024];
            int i;

            while ((i = is.read(buffer)) != -1) {
                // Checked once per chunk of up to 1024 bytes, so done() called from outside stops
                // the copy after the current read.
                if(done) break;
                fos.write(buffer, 0, i);
                currPos += i;
                // notified makes sure the callback is posted only once, 1000 ms after the
                // threshold is crossed.
                if (currPos >= BUFFER_BEFORE_PLAY && !notified) {
                    handler.postDelayed(callback, 1000);
                    notified = true;
                }
            }
        } catch (Exception e) {
            L.e(TAG, "", e);
        }

        // Reached on completion, on a stop and on failure, so isDone() does not mean the file is
        // complete. A file shorter than the buffer, or a failed copy, still calls back once, so the
        // caller does not wait for ever.
        if (!done && !notified) {
            handler.post(callback);
        }
        done();
    }

    public void buildFileName() {
        // The same GUID always maps to the same file, and each run overwrites it.
        fileName = item.getValue(R.string.K_GUID) + ".mp3";

        dir = new File(context.getCacheDir() + SAVE_DIR);
        dir.mkdirs();

        file = new File(dir.getAbsolutePath(), fileName);
    }

    public void done() {
        done = true;
    }

    public boolean isDone() { return done; }

    public String getPath() {
        return file.getAbsolutePath();
    }

    /**
     * Returns null if the file cannot be opened.
     */
    public FileDescriptor getFd() {
        FileDescriptor fd = null;
        try {
            fis = new FileInputStream(file);
            fd = fis.getFD();
        } catch (Exception e) {
            L.e(TAG, "", e);
        }

        return fd;
    }

}
