package com.taldafen.client.model.music;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A libgdx file handle over audio bytes held in memory. read() and length() serve the bytes; the
 * handle's file is a temporary copy with the given suffix, for audio backends that open by path.
 */
final class InMemoryFileHandle extends FileHandle {

    private final byte[] bytes;

    InMemoryFileHandle(byte[] bytes, String suffix) {
        super(copyToTempFile(bytes, suffix), FileType.Absolute);
        this.bytes = bytes;
    }

    private static File copyToTempFile(byte[] bytes, String suffix) {
        try {
            File file = File.createTempFile("audio", "." + suffix);
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return file;
        } catch (IOException e) {
            throw new GdxRuntimeException("cannot write audio bytes", e);
        }
    }

    @Override
    public InputStream read() {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public long length() {
        return bytes.length;
    }
}
