/*
 * A lazily created singleton. Each download call starts a new thread, which fetches the URL into
 * folder/name and then posts the result to the main looper. The callback therefore always runs on
 * the main thread, with the saved path or null. fetch keeps only 2xx responses; any other status,
 * or any exception, gives null. The instance holds only the main-thread handler, so downloads
 * share nothing else and may overlap.
 */
package com.b.a.h;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Copies a URL's body into a file on a background thread and reports the file on the main thread. */
public class FileDownloader {

    public interface DownloadCallback {
        void onDownloaded(String savedFile);
    }

    /**
     * Made on the first getInstance; synchronized there stops two threads from each making one.
     */
    private static FileDownloader instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    /**
     * callback must not be null, because it is called on the main thread even when the fetch
     * fails.
     */
    public void download(final String url, final String folder, final String name, final DownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String saved = fetch(url, folder, name);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDownloaded(saved);
                    }
                });
            }
        }).start();
    }

    private static String fetch(String url, String folder, String name) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // For example, a 404 is logged and returns null before any folder or file is made.
            if (code < 200 || code > 299) {
                Logger.warn("FileDownloader", url + " answered " + code);
                return null;
            }
            File dir = new File(folder);
            // The result of mkdirs is ignored; a folder that could not be made surfaces as an
            // exception from FileOutputStream, which is caught below.
            dir.mkdirs();
            File file = new File(dir, name);
            // try-with-resources closes both streams even when a read or write throws.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end, and n may be smaller than the buffer, so only n
                // bytes are written.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getPath();
        } catch (Exception e) {
            Logger.logException("FileDownloader", e);
            return null;
        } finally {
            // Disconnects on every path once a connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
