/*
 * Downloads a file over HTTP into a cache directory while drawing progress on the client, resuming
 * from whatever part of the local file already exists, then unzips it if it is a zip archive.
 * Failed attempts sleep a second and retry by calling download again until the shared error count
 * reaches its limit. The static connection, stream, error count and percentage are shared by both
 * download methods, so they assume one transfer at a time. downloadFile is a simpler variant that
 * always starts fresh, shows no progress and reports success instead of retrying.
 */
package com.taldafen.client.net;

import com.taldafen.client.io.FileGrabber;
import com.taldafen.client.model.Client;
import com.taldafen.client.signlink;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Updater {
    /**
     * Bytes requested per read, and the size of each write to the local file.
     */
    private static final int chunkSize = 16384;
    /**
     * Number of consecutive failed attempts allowed before download stops retrying; each failure
     * sleeps one second, so this is roughly a minute of failures.
     */
    private static final int errorTimeoutSeconds = 60;
    /**
     * Reset to zero whenever a chunk arrives, so it counts only consecutive failures across
     * recursive retries.
     */
    private static int totalErrors = 0;
    private static URLConnection conn = null;
    private static InputStream in = null;

    /**
     * Kept between calls, so the "Preparing" message shows the last value drawn.
     */
    private static int percentage = 0;

    /**
     * Rounds c times a/b, e.g. a=512, b=2048, c=100 gives round(25.0) = 25.
     */
    private static int getPercentage(int a, int b, int c) {
        double p = ((double) a / b);
        return (int) (Math.round(c * p));
    }

    private static void showErrorMessage(Client client) {
        client.drawDownloadText(percentage, "Error downloading - Try restarting the client");
    }

    public static void download(URL url, String file, Client client, String fileType, String cacheLocation) {
        File cache = new File(signlink.findrawcachedir() + cacheLocation);

        if (!cache.exists()) cache.mkdirs();

        client.drawDownloadText(percentage, "Preparing " + fileType + " download...");
        long lastUpdate = 0L;
        boolean error = false;
        RandomAccessFile fOut = null;
        URLConnection urlConn = null;

        try {
            fOut = new RandomAccessFile(file, "rw");
            long bytesDownloaded = fOut.length();
            conn = url.openConnection();
            conn.setRequestProperty("User-Agent", "Obmedex-Client");
            // A second connection is opened only to learn the full remote size, so the main
            // connection can still receive a Range header before it connects.
            urlConn = url.openConnection();
            urlConn.setRequestProperty("User-Agent", "Obmedex-Client");

            long remoteSize = urlConn.getContentLength();
            ((HttpURLConnection) urlConn).disconnect();
            // Resume a partial download from where the local file ends
            if(bytesDownloaded > 0) {
                // The Range header must be added before getResponseCode, which makes the request.
                conn.addRequestProperty("Range", "bytes=" + bytesDownloaded + "-" + remoteSize);
                fOut.seek(bytesDownloaded);
            }

            boolean keepGoing = true;
            // A 416 means the requested range starts at or past the end, so the loop is skipped
            // and the file is treated as complete.
            if (((HttpURLConnection) conn).getResponseCode() == 416) {
                keepGoing = false;
            } else {
                // A 200 reply to a ranged request means the server is sending the whole file, so
                // the partial file is truncated and the count restarts at zero.
                if (bytesDownloaded > 0 && ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_OK) {
                    fOut.setLength(0);
                    fOut.seek(0);
                    bytesDownloaded = 0;
                }
                in = conn.getInputStream();
            }
            while(keepGoing && !client.cleanedforQuit) {
                // Redraws progress at most once every 100 ms.
                if(System.currentTimeMillis() - lastUpdate > 100) {
                    percentage = getPercentage((int) bytesDownloaded, (int) remoteSize, 100);
                    lastUpdate = System.currentTimeMillis();
                    String display ="";
                    if(GraphicsDisplay.enabled)
                        display = "Downloading " + fileType + "   " + (bytesDownloaded / 1024) + "KB  of  " + (remoteSize / 1024) + "KB ";
                    else
                        display = "Downloading " + fileType + "  -   " + (bytesDownloaded / 1024) + " / " + (remoteSize / 1024) + " KB  [" + percentage + "%]";
                    client.drawDownloadText(percentage, display);
                }

                try {
                    byte[] buffer = new byte[chunkSize];
                    int rc = in.read(buffer, 0, buffer.length);
                    if (rc == -1) {
                        keepGoing = false;
                        break;
                    }
                    // A zero-byte read writes nothing and just reads again.
                    if (rc <= 0) {
                        continue;
                    }
                    bytesDownloaded += rc;
                    totalErrors = 0;
                    fOut.write(buffer, 0, rc);
                } catch (Exception iox) {
                    iox.printStackTrace();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        // ignore
                    }
                    // The partial file is kept, so the retry below resumes from its length.
                    error = true;
                    totalErrors++;
                    break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Thread.sleep(1000);
            } catch (Exception e2) {
                // ignore
            }
            error = true;
            totalErrors++;
        } finally {
            try {
                // Each close is guarded separately so one failure, including a null field, does
                // not skip the others.
                fOut.close();
            } catch (Exception e) {
                // ignore
            }
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
            try {
                conn.getInputStream().close();
            } catch (Exception e) {
                // ignore
            }
            // Clearing the shared fields lets the next call start with no leftover connection.
            conn = null;
            in = null;
        }

        // On quit, neither unzip nor retry runs.
        if (client.cleanedforQuit) return;
        if (!error) {
            if (file.endsWith(".zip")) {
                FileGrabber.unzip(file, client, fileType, cacheLocation);
            }
        } else {

            // Below the limit the download is retried recursively, resuming from the partial file;
            // at the limit only the error text is drawn.
            if (totalErrors >= errorTimeoutSeconds) {
                showErrorMessage(client);
            } else {
                download(url, file, client, fileType, cacheLocation);
            }

        }
    }

    public static boolean downloadFile(URL url, String file, Client client) {
        RandomAccessFile fOut = null;
        boolean error = false;
        try {
            File outputFile = new File(file);
            // Any existing file is deleted first, so this method never resumes.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            fOut = new RandomAccessFile(file, "rw");
            conn = url.openConnection();
            conn.setRequestProperty("User-Agent", "Obmedex-Client");
            in = conn.getInputStream();
            while (!client.cleanedforQuit) {
                try {
                    byte[] buffer = new byte[chunkSize];
                    int rc = in.read(buffer, 0, buffer.length);
                    if (rc == -1) {
                        break;
                    }
                    if (rc <= 0) {
                        continue;
                    }
                    // Failures here never increment totalErrors; success only resets it.
                    totalErrors = 0;
                    fOut.write(buffer, 0, rc);
                } catch (Exception iox) {
                    error = true;
                    break;
                }

            }
        } catch (Exception e) {
            error = true;
        } finally {
            try {
                fOut.close();
            } catch (Exception e) {
                // ignore
            }
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
            try {
                conn.getInputStream().close();
            } catch (Exception e) {
                // ignore
            }
            conn = null;
            in = null;
        }
        // True only when the stream ended without an exception and the client is not quitting.
        return !error && !client.cleanedforQuit;
    }
}
