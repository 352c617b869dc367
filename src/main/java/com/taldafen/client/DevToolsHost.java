package com.taldafen.client;

import com.taldafen.client.model.Client;

/**
 * Host-provided developer tools: the drop editor, cache snooping, model file
 * loading and the decompressor writer.
 */
public interface DevToolsHost {

    /**
     * Returns rows of cells in the same Object[][] shape that openDropEditor accepts as data.
     */
    Object[][] dropEditorRows();

    void openDropEditor(Client client, int started, String title,
                        Object[][] data, String[] columns);

    void setDropSaveEnabled(boolean enabled);

    byte[] getModelDataFullPath(String path);

    void snoop(boolean started);

    void openModelFileChooser(Client client);

    void writeDecompressors(Client client);
}
