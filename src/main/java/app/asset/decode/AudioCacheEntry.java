/*
 * Turns audio bytes into a libGDX FileHandle. When Gdx.app and Gdx.files are both set, getOrCreate
 * writes the bytes into the local audio-cache directory under a name built from the cleaned base
 * name, the data length and its hash, and it reuses a file already there if the length matches.
 * Otherwise it returns an AudioCacheEntry that keeps the array in memory and overrides file, name,
 * length and read to serve it without touching the disk.
 */
package app.asset.decode;

import app.passkey.GlConstants;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class AudioCacheEntry extends FileHandle {
    public final byte[] data;
    public final String extension;

    public AudioCacheEntry(String extension, byte[] data) {
        this.data = data;
        this.extension = extension;
    }

    /**
     * Returns a file entry in the audio cache directory holding the given bytes, or an in-memory
     * entry when no file storage is available.
     */
    public static FileHandle getOrCreate(String formatPrefix, String fileBaseName, byte[] data) {
        // A file is used only when both Gdx.app and Gdx.files are set. Otherwise the bytes
        // stay in memory.
        if (Gdx.app != null) {
            Files cache = Gdx.files;
            if (cache != null) {
                FileHandle cacheDir = cache.local("audio-cache");
                cacheDir.mkdirs();
                
                // Every character other than a letter, digit, dot, underscore or dash becomes an
                // underscore, so "my track!" gives "my_track_".
                String safeBase = fileBaseName.isEmpty() ? "audio" : fileBaseName.replaceAll("[^A-Za-z0-9._-]", "_");
                String safeExt = formatPrefix.isEmpty() ? "bin" : formatPrefix.replaceAll("[^A-Za-z0-9]", "");
                
                // Length and content hash make up the file name, so equal data maps to one file
                int hash = Arrays.hashCode(data);
                // The length fills the high 32 bits and the hash the low 32 bits. The mask stops a
                // negative hash from sign-extending over the length, so length 3 with hash -1
                // gives 0x3ffffffff.
                long combined = ((long) (data == null ? 0 : data.length) << 32) ^ (hash & 0xFFFFFFFFL);
                
                String cacheId = GlConstants.buildPair(safeBase, "-").append(Long.toHexString(combined)).append(".").append(safeExt).toString();
                FileHandle entry = cacheDir.child(cacheId);
                
                // A file of the right size is reused without reading its contents. Only a missing
                // file or a length mismatch causes a rewrite.
                if (!entry.exists() || entry.length() != (data == null ? 0L : data.length)) {
                    if (data == null) data = new byte[0];
                    // Passing false overwrites instead of appending, so an old file of another
                    // length is replaced whole.
                    OutputStream stream = entry.write(false);
                    try {
                        stream.write(data);
                    } catch (IOException e) {
                        throw new GdxRuntimeException("Error writing file: " + entry.file() + " (" + entry.type() + ")", e);
                    } finally {
                        StreamUtils.closeQuietly(stream);
                    }
                }
                return entry;
            }
        }
        // In this fallback, formatPrefix is stored without cleaning and the caller's array is kept
        // by reference.
        return new AudioCacheEntry(formatPrefix, data);
    }

    @Override
    public final File file() {
        // This only carries a name; new File creates nothing on disk.
        return new File("audio." + this.extension);
    }

    @Override
    public final long length() {
        byte[] bytes = this.data;
        if (bytes == null) {
            return 0L;
        }
        return bytes.length;
    }

    @Override
    public final String name() {
        return "audio." + this.extension;
    }

    @Override
    public final InputStream read() {
        return new ByteArrayInputStream(this.data == null ? new byte[0] : this.data);
    }
}
