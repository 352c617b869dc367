/*
 * Loads a world catalog for a GameClient and installs it only when its generation still matches
 * owner.catalogGeneration, so a result from an older request can't replace a newer one.
 * loadCatalog reads at most 32768 bytes from an HTTP connection, parses them as UTF-8 JSON with
 * GameClient.parseWorldCatalog, and stores the result under the owner's lock. A non-200 status or
 * any exception leads to storeFallback, which installs a SkillSnapshot with null contents under
 * the same version check; failLoad does the same.
 */
package app.client;

import app.encoding.SessionStore;
import app.journal.GameClient;
import app.journal.SkillSnapshot;

import com.badlogic.gdx.net.HttpStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public final class WorldCatalogLoader {
    public final GameClient owner;
    public final long version;

    public WorldCatalogLoader(GameClient owner, long version) {
        this.owner = owner;
        this.version = version;
    }

    public final void failLoad() {
        storeFallback();
    }

    public final void storeFallback() {
        SkillSnapshot fallback = new SkillSnapshot(this.version, System.nanoTime(), null, null);
        GameClient owner = this.owner;
        synchronized (owner) {
            // Compared under the owner's lock, so the check and the store happen together.
            if (this.version == owner.catalogGeneration) {
                owner.worldCatalog = fallback;
            }
        }
    }

    public final void loadCatalog(SessionStore connection) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) connection.connection;
            InputStream inputReader = null;
            try {
                // On an HTTP error getInputStream throws, so the error stream is read instead; the
                // status check below still rejects anything but 200.
                inputReader = urlConnection.getInputStream();
            } catch (IOException e) {
                inputReader = urlConnection.getErrorStream();
            }
            try {
                if (((HttpStatus) connection.status).getStatusCode() != 200 || inputReader == null) {
                    throw new IOException("World catalog unavailable");
                }
                ByteArrayOutputStream candidate = new ByteArrayOutputStream();
                byte[] block = new byte[2048];
                int read;
                while ((read = inputReader.read(block)) != -1) {
                    // Checked before each write; for example, 31,000 buffered bytes plus a
                    // 2,048-byte read exceeds 32,768 and aborts.
                    if (candidate.size() + read > 32768) {
                        throw new IOException("World catalog too large");
                    }
                    candidate.write(block, 0, read);
                }
                String json = new String(candidate.toByteArray(), StandardCharsets.UTF_8);
                SkillSnapshot result = GameClient.parseWorldCatalog(json, version, System.nanoTime());
                GameClient owner = this.owner;
                synchronized (owner) {
                    // Compares the parsed snapshot's stamp with the current generation.
                    if (result.stamp == owner.catalogGeneration) {
                        owner.worldCatalog = result;
                    }
                }
            } finally {
                // Closed even when the status check or size limit throws.
                if (inputReader != null) {
                    inputReader.close();
                }
            }
        } catch (Exception e) {
            // Catches I/O and parse failures alike, so any failure ends in the fallback.
            storeFallback();
        }
    }
}
