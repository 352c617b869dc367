package com.taldafen.client.model.music;

import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A libgdx file handle over audio bytes held in memory. Its name only carries the suffix, from
 * which the audio backend picks the decoder; read() and length() serve the bytes.
 */
final class InMemoryFileHandle extends FileHandle {

    private final byte[] bytes;

    InMemoryFileHandle(byte[] bytes, String suffix) {
        super("memory." + suffix);
        this.bytes = bytes;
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
