/*
 * Downloads files over HTTP for the cache while sharing one process-wide failure backoff among all
 * callers. Every connection goes through establish, which refuses to connect while the backoff
 * deadline is in the future; it clears the failure state on success and extends it through
 * noteNetworkFailure on failure. requestDataFile builds a URL from a base and a relative path,
 * skips paths already seen as 404, and reads the body into a byte array. requestDataFileOnUpdate
 * first asks an update endpoint, through updateRequired, whether the local copy's size is stale,
 * and downloads only if so. Read-side failures in requestDataFile feed the same backoff state.
 */
package com.taldafen.client.net.request;

import com.taldafen.client.model.Client;
import com.taldafen.client.signlink;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpRequest implements Request {

    /**
     * Static and volatile, so every instance and thread shares one backoff window, one failure
     * count and one log rate-limit.
     */
    private static volatile long lastNetworkFailureLog;
    private static volatile long networkBackoffUntil;
    private static volatile int networkFailureCount;
    private static volatile int suppressedNetworkFailures;
    private static final ExecutorService service = Executors.newCachedThreadPool();

    /**
     * Each pass checks the backoff deadline before connecting. A failure pushes that deadline at
     * least 1s ahead, so the next pass normally throws the backoff IOException right away rather
     * than connecting again.
     */
    public static URLConnection establish(URL url, int maxTries) throws IOException {
        int timeoutC = 2000;
        int timeoutR = 2000;
        for (int i = 0; i < maxTries; i++) {
            long now = System.currentTimeMillis();
            if (now < networkBackoffUntil) {
                throw new IOException("cache network backoff active for "
                        + (networkBackoffUntil - now) + "ms");
            }
            // the first attempt gets doubled timeouts
            final int mult = i == 0 ? 2 : 1;
            try {
                URLConnection urlConn = url.openConnection();
                urlConn.setDoOutput(false);
                urlConn.setAllowUserInteraction(false);
                // The first attempt waits 4000ms to connect and 4000ms to read; later attempts
                // wait 2000ms each.
                urlConn.setConnectTimeout(timeoutC * mult);
                urlConn.setReadTimeout(timeoutR * mult);
                urlConn.setRequestProperty("User-Agent", "Obmedex-Client/" + Client.CLIENT_VERSION);
                urlConn.connect();
                noteNetworkSuccess();
                return urlConn;
            } catch (Exception e) {
                noteNetworkFailure(url, e);
                // A host that cannot be resolved or a timeout ends the retry loop at once, and the
                // generic "connect error" is thrown.
                if (isOfflineFailure(e)) {
                    break;
                }
            }
        }
        throw new IOException("connect error");
    }

    /**
     * Walks the whole cause chain, so a wrapped UnknownHostException or SocketTimeoutException
     * still counts as offline.
     */
    private static boolean isOfflineFailure(Throwable t) {
        Throwable e = t;
        while (e != null) {
            if (e instanceof UnknownHostException
                    || e instanceof SocketTimeoutException) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    private static void noteNetworkSuccess() {
        networkFailureCount = 0;
        networkBackoffUntil = 0;
    }

    public static boolean isNetworkBackoffActive() {
        return System.currentTimeMillis() < networkBackoffUntil;
    }

    public static long networkBackoffRemainingMs() {
        long remaining = networkBackoffUntil - System.currentTimeMillis();
        return Math.max(0, remaining);
    }

    /**
     * The count is capped at 10 and picks the delay: failure 1 gives 1s, failures 2 to 4 give 2s,
     * 5 to 9 give 4s, and 10 or more give 8s. For example, a third failure in a row sets count 3
     * and a deadline 2000ms ahead.
     */
    private static void noteNetworkFailure(URL url, Throwable e) {
        long now = System.currentTimeMillis();
        networkFailureCount = Math.min(networkFailureCount + 1, 10);
        long delay;
        if (networkFailureCount < 2) {
            delay = 1_000;
        } else if (networkFailureCount < 5) {
            delay = 2_000;
        } else if (networkFailureCount < 10) {
            delay = 4_000;
        } else {
            delay = 8_000;
        }
        // Math.max keeps a later deadline already set by another thread from being shortened.
        networkBackoffUntil = Math.max(networkBackoffUntil, now + delay);

        // rate-limit failure logging to one line per 5 seconds
        if (now - lastNetworkFailureLog < 5_000) {
            suppressedNetworkFailures++;
            return;
        }

        // Reports how many failures were hidden since the last printed line, then starts that
        // count again.
        int suppressed = suppressedNetworkFailures;
        suppressedNetworkFailures = 0;
        lastNetworkFailureLog = now;
        System.err.println("[CacheNetwork] " + url.getHost()
                + " unavailable: " + e.getClass().getSimpleName()
                + " (" + e.getMessage() + ")"
                + ", backoff=" + delay + "ms"
                + (suppressed > 0 ? " suppressed=" + suppressed : ""));
    }

    /**
     * Keyed by the dir string exactly as the caller passed it. A path lands here after a
     * FileNotFoundException and is never fetched again while the process runs.
     */
    public final static Set<String> permanently404Paths = ConcurrentHashMap.newKeySet();
    /**
     * Set.add returns false for a path already present, so each missing path is printed once.
     */
    private final static Set<String> logged404 = ConcurrentHashMap.newKeySet();

    /**
     * Returns true only when the first response line is exactly "update". Any other line, or an
     * exception, lets the loop continue, so the endpoint can be read up to five times before
     * false. While backoff is active, establish throws at once and the five passes end quickly.
     */
    public static boolean updateRequired(String url) {
        for (int i = 0; i < 5; i++)
            try {
                URLConnection urlConn = establish(new URL(url), 10);
                try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()))) {
                    if ("update".equals(in.readLine()))
                        return true;
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        return false;
    }

    @Override
    public byte[] requestDataFileOnUpdate(String fileName, int tries, String cacheDirectory, int CHUNK_SIZE) throws FileNotFoundException {
        // The local file lives in the signlink cache directory, not in cacheDirectory, which is
        // used only as the remote base.
        File localFile = new File(signlink.findcachedir() + "/" + fileName);
        if (!localFile.exists())
            return requestDataFile(fileName, tries, cacheDirectory, CHUNK_SIZE);
        // For a local file "a.dat" of 1200 bytes this asks for "update.php?file=a.dat&size=1200"
        // under cacheDirectory.
        String updateChecker = cacheDirectory + "update.php?file=" + fileName + "&size=" + localFile.length();
        boolean updateRequired = updateRequired(updateChecker);
        if (updateRequired)
            return requestDataFile(fileName, tries, cacheDirectory, CHUNK_SIZE);
        // null means the local copy is current and nothing was downloaded.
        return null;
    }

    @Override
    public byte[] requestDataFile(String dir, int tries, String updateDir, final int CHUNK_SIZE) throws FileNotFoundException {
        if (tries >= 2)
            return null;

        if (HttpRequest.permanently404Paths.contains(dir)) {
            return null;
        }

        dir.replace("/", " ").replace("Sprites", "").replace(".png", "").replace("_", "").replace("  ", "").trim();
        String relPath = dir;
        while (relPath.startsWith("/")) {
            relPath = relPath.substring(1);
        }
        relPath = relPath.replace("///", "/").replace("//", "/");
        String base = updateDir;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String fullUrl = base + "/" + relPath;
        final URL url;
        try {
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        final URLConnection connection;
        final InputStream in;
        try {
            connection = establish(url, 5);
        } catch (IOException e) {
            // establish has already recorded the failure and updated the backoff, so nothing more
            // is logged here.
            return null;
        }

        try {
            in = connection.getInputStream();
        } catch (SocketTimeoutException e) {
            noteNetworkFailure(url, e);
            return null;
        } catch (FileNotFoundException e) {
            if (logged404.add(dir)) {
                System.out.println("File doesn't exist: " + dir + ", " + url.getPath());
            }
            permanently404Paths.add(dir);
            return null;
        } catch (IOException e) {
            noteNetworkFailure(url, e);
            return null;
        }

        final int length = connection.getContentLength();

        // Without a Content-Length the body is streamed into a growing buffer until end of stream.
        if (length < 0) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(CHUNK_SIZE * 4);
            try {
                final byte[] buffer = new byte[CHUNK_SIZE];
                int bytesRead;

                while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
            } catch (Exception e) {
                System.err.println("download (unknown length) failed for " + dir + ": " + e);
                e.printStackTrace();
                return null;
            } finally {
                try {
                    in.close();
                } catch (final IOException e) {
                }
            }

            return baos.toByteArray();
        }

        if (length == 0) {
            try {
                in.close();
            } catch (final IOException e) {
            }
            // An empty array, not null, so an empty file is told apart from a failed download.
            return new byte[0];
        }

        int pos = 0;
        // Sized to Content-Length. More bytes than that make arraycopy throw and return null.
        // Fewer also return null.
        final byte[] fileData = new byte[length];

        try {
            while (true) {

                // Each chunk is read into a fresh buffer and then copied to offset pos. Reads may
                // return fewer than CHUNK_SIZE bytes, and pos advances by the actual count.
                final byte[] buffer = new byte[CHUNK_SIZE];

                final int bytesRead = in.read(buffer, 0, buffer.length);
                final float progress = fileData.length > 0 ? (pos / (float) fileData.length) * 100 : 0;

                final double percentage = length / 1024F;

                if (bytesRead == -1)
                    break;

                try {
                    System.arraycopy(buffer, 0, fileData, pos, bytesRead);
                } catch (final Exception e) {
                    System.err.println("pos: " + pos + ", len: " + fileData.length);
                    e.printStackTrace();
                    return null;
                }
                pos += bytesRead;
            }
            if (pos < fileData.length) {
                System.err.println("pos: " + pos + ", len: " + fileData.length);
                return null;
            }
            return fileData;
        } catch (final Exception e) {
            System.err.println("pos: " + pos + ", len: " + fileData.length);
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit from the fixed-length path, including the early returns inside
            // the loop.
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
