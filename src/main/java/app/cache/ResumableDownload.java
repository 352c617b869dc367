/*
 * Holds one archive download in memory and resumes it with HTTP Range and If-Range. prepareRequest
 * runs before connecting and sets the headers, or resets when nothing can be resumed.
 * validateResponse then checks the reply: 200 restarts from zero, and 206 must continue exactly
 * after the saved bytes. appendBytes adds each chunk. Any mismatch calls reset, which clears the
 * bytes, the ETag and the timing state. 33554432 bytes is a hard cap; limit is the size the caller
 * expects, and 0 leaves the length open until the response declares one. Progress goes to the
 * listener's client at most once per 100 ms unless forced.
 */
package app.cache;

import app.base.StringUtil;

import app.journal.GameClient;
import app.client.LoginRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResumableDownload {
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream(131072);
    /**
     * Only a quoted ETag is kept, so a weak one such as W/"x" is dropped and that download cannot
     * be resumed.
     */
    public String etag;
    /**
     * Starts at limit and is replaced by Content-Length when a 200 response declares one.
     */
    public int expectedLength;
    public final LoginRequest listener;
    public long lastProgressTime;
    public final int limit;
    public String url;

    public ResumableDownload(int limit, LoginRequest loginRequest) {
        if (limit < 0 || limit > 33554432) {
            throw new IllegalArgumentException("required archive exceeds download limit");
        }
        this.limit = limit;
        this.listener = loginRequest;
        this.expectedLength = limit;
    }

    public final int getSize() {
        return this.buffer.size();
    }

    public final int getExpectedLength() {
        return this.expectedLength;
    }

    public final void reportProgress(boolean force) {
        long jCurrentTimeMillis = System.currentTimeMillis();
        LoginRequest loginRequest = this.listener;
        // Skipped when there is no listener, or when less than 100 ms have passed and force is
        // false.
        if (loginRequest == null || !(force || jCurrentTimeMillis - this.lastProgressTime >= 100)) {
            return;
        }
        int size = this.buffer.size();
        int i = this.expectedLength;
        GameClient appInfo = loginRequest.client;
        appInfo.getClass();
        // With 51200 bytes of 102400 this shows "Downloading name - 50 / 100 KB" and 50 percent;
        // size*100L is computed in long to avoid overflow, and an unknown length shows no total
        // and 0 percent.
        appInfo.showProgress(new StringBuilder("Downloading ").append(loginRequest.name).append(" - ").append(size / 1024).append(i > 0 ? " / " + (i / 1024) : "").append(" KB").toString(), i > 0 ? (int) ((size * 100L) / i) : 0);
        this.lastProgressTime = jCurrentTimeMillis;
    }

    public final void reset() {
        this.buffer.reset();
        // Clearing the ETag means the next prepareRequest sends no Range header.
        this.etag = null;
        this.expectedLength = this.limit;
        this.lastProgressTime = 0L;
    }

    public static ByteArrayOutputStream bufferOf(ResumableDownload resumableDownload) {
        return resumableDownload.buffer;
    }

    public static int expectedLengthOf(ResumableDownload resumableDownload) {
        return resumableDownload.expectedLength;
    }

    public static void validateResponse(ResumableDownload resumableDownload, HttpURLConnection httpURLConnection, int responseCode) throws IOException {
        resumableDownload.getClass();
        String headerField = httpURLConnection.getHeaderField("Content-Encoding");
        // Compressed bodies are rejected because Range offsets would not line up with the decoded
        // bytes.
        if (headerField != null && !"identity".equalsIgnoreCase(headerField)) {
            resumableDownload.reset();
            throw new IOException("encoded response cannot resume a required archive");
        }
        String etag = httpURLConnection.getHeaderField("ETag");
        if (etag == null || !etag.startsWith("\"") || !etag.endsWith("\"")) {
            etag = null;
        }
        long contentLengthLong = httpURLConnection.getContentLengthLong();
        if (responseCode == 206) {
            // Partial content must continue exactly after the saved bytes of the same ETag
            String contentRange = httpURLConnection.getHeaderField("Content-Range");
            Matcher matcher = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(contentRange == null ? "" : contentRange);
            try {
                int size = resumableDownload.buffer.size();
                // With 1000 bytes saved of 5000, "bytes 1000-4999/5000" with Content-Length 4000
                // passes, while "bytes 900-4999/5000" fails the start check below.
                if (size == 0 || resumableDownload.etag == null || !resumableDownload.etag.equals(etag) || !matcher.matches()) {
                    throw new IOException("invalid required archive range response");
                }
                long rangeStart = Long.parseLong(matcher.group(1));
                long rangeEnd = Long.parseLong(matcher.group(2));
                long totalLength = Long.parseLong(matcher.group(3));
                // The range must start at the saved size, end at the last byte of a total equal to
                // the expected length, and match Content-Length when it is given.
                if (rangeStart != size || rangeEnd < rangeStart || rangeEnd != totalLength - 1 || totalLength > 33554432 || totalLength != resumableDownload.expectedLength || (contentLengthLong >= 0 && contentLengthLong != (rangeEnd - rangeStart) + 1)) {
                    throw new IOException("required archive range does not match saved bytes");
                }
            } catch (NumberFormatException e) {
                resumableDownload.reset();
                throw new IOException("required archive range is out of bounds", e);
            } catch (IOException e) {
                resumableDownload.reset();
                throw e;
            }
        } else {
            if (responseCode != 200) {
                resumableDownload.reset();
                throw new IOException(StringUtil.appendInt("unexpected required archive HTTP ", responseCode));
            }
            // A 200 carries the whole body, so saved bytes are always discarded even if some
            // existed.
            resumableDownload.reset();
            // Content-Length -1 means unknown and is accepted; a known length must equal a
            // non-zero limit.
            if (contentLengthLong > 33554432 || (contentLengthLong >= 0 && resumableDownload.limit > 0 && contentLengthLong != resumableDownload.limit)) {
                throw new IOException("required archive length differs from its manifest");
            }
            // The int cast cannot overflow because lengths above 33554432 were already rejected.
            resumableDownload.expectedLength = contentLengthLong >= 0 ? (int) contentLengthLong : resumableDownload.limit;
            resumableDownload.etag = etag;
        }
        resumableDownload.reportProgress(true);
    }

    public static void appendBytes(ResumableDownload resumableDownload, byte[] chunk, int length) throws IOException {
        // Written as a subtraction so that size + length cannot overflow.
        if (length <= 33554432 - resumableDownload.buffer.size()) {
            // When the length is unknown (0 or less) only the hard cap applies; otherwise with
            // 5000 expected and 4500 saved, a chunk of 600 exceeds the remaining 500 and fails.
            if (resumableDownload.expectedLength <= 0 || length <= resumableDownload.expectedLength - resumableDownload.buffer.size()) {
                resumableDownload.buffer.write(chunk, 0, length);
                boolean complete = false;
                // Reaching the expected length forces a final report, so the last progress update
                // is not skipped by the 100 ms throttle.
                if (resumableDownload.expectedLength > 0 && resumableDownload.buffer.size() == resumableDownload.expectedLength) {
                    complete = true;
                }
                resumableDownload.reportProgress(complete);
                return;
            }
        }
        // Any overflow discards all saved bytes before throwing.
        resumableDownload.reset();
        throw new IOException("required archive response exceeds declared length");
    }

    public static void resetIfNeeded(ResumableDownload resumableDownload, boolean force) {
        // Without an ETag the saved bytes cannot be resumed, so they are cleared.
        if (force || resumableDownload.etag == null) {
            resumableDownload.reset();
        }
    }

    public static void prepareRequest(ResumableDownload resumableDownload, URL url, URLConnection uRLConnection) throws IOException {
        String externalForm = url.toExternalForm();
        resumableDownload.getClass();
        // The saved bytes are bound to the first URL used; reset does not clear url, so a
        // different URL is refused even after a reset.
        if (resumableDownload.url != null && !resumableDownload.url.equals(externalForm)) {
            throw new IOException("partial archive belongs to another request");
        }
        resumableDownload.url = externalForm;
        // Asking for identity encoding matches the check in validateResponse.
        uRLConnection.setRequestProperty("Accept-Encoding", "identity");
        // A resume needs saved bytes, an ETag and a known length; missing any of these starts the
        // download fresh.
        if (resumableDownload.buffer.size() <= 0 || resumableDownload.etag == null || resumableDownload.expectedLength <= 0) {
            resumableDownload.reset();
            return;
        }
        // The open-ended Range starts at the current size; with If-Range the server sends a full
        // 200 when the ETag no longer matches, and validateResponse then restarts.
        uRLConnection.setRequestProperty("Range", "bytes=" + resumableDownload.buffer.size() + "-");
        uRLConnection.setRequestProperty("If-Range", resumableDownload.etag);
    }
}
