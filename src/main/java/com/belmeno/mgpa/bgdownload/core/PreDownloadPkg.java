/*
 * Fetches one package over HTTP in 4096-byte chunks. After each chunk it checks a caller-given
 * stop test and reports the chunk's size to a byte counter. The result is COMPLETE or PAUSED, and
 * every failure surfaces as an IOException. Connect and read each time out after 10 s.
 */
package com.belmeno.mgpa.bgdownload.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 * One package of a task list, and its download: into "<name>.tmp", renamed to its name once all
 * bytes have arrived.
 */
public class PreDownloadPkg {
    private static final int CHUNK = 4096;

    public enum DownloadStatus {
        WAITING, DOWNLOADING, PAUSED, COMPLETE, FAILED
    }

    public final String name;
    public final URL url;
    public final long size;

    public PreDownloadPkg(String name, URL url, long size) {
        this.name = name;
        this.url = url;
        this.size = size;
    }

    /**
     * Returns COMPLETE, PAUSED when stopped asks to stop between chunks, else throws.
     */
    public DownloadStatus download(File dir, BooleanSupplier stopped, LongConsumer onBytes) throws IOException {
        // The file is opened without append, so each call writes it from the start and a paused
        // package restarts from byte zero.
        File tmp = new File(dir, name + ".tmp");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            // Any code but 200 is a failure, including a 206 partial response.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            long total = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[CHUNK];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // The stop test runs after a read and before its write, so the chunk in hand
                    // when stopping is dropped and the .tmp file stays partial.
                    if (stopped.getAsBoolean()) {
                        return DownloadStatus.PAUSED;
                    }
                    out.write(buffer, 0, n);
                    total += n;
                    onBytes.accept(n);
                }
            }
            // A size of 0 or less skips this check. For example, size 10000 with reads of 4096,
            // 4096 and 1808 passes.
            if (size > 0 && total != size) {
                throw new IOException(name + ": got " + total + " of " + size + " bytes");
            }
            File target = new File(dir, name);
            if (!tmp.renameTo(target)) {
                throw new IOException("can not move " + tmp + " to " + target);
            }
            return DownloadStatus.COMPLETE;
        } finally {
            // Runs on every path, including PAUSED and thrown exceptions.
            conn.disconnect();
        }
    }
}
