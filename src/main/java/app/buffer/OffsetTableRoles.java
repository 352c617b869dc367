package app.buffer;

/* The other version's holder of its libGDX statics (the application, input, GL handles, file stores and loader
 * state; the program takes them from libGDX's Gdx), merged into OffsetTable by the shrinker and moved out of it as
 * the fields stood. Its users are the other version's classes. Left out of the build. */

import app.core.AndroidActivityBase;
import app.core.ApplicationGraph;
import app.core.ChannelHandle;
import app.core.IndexStore;
import app.core.InputRouter;
import app.core.LogWriter;

public abstract class OffsetTableRoles {
    public static AndroidActivityBase pageSource;
    public static InputRouter sessionRecord;
    public static ChannelHandle readerHandle;
    public static ChannelHandle writerHandle;
    public static IndexStore indexer;
    public static ApplicationGraph loaderState;
    public static LogWriter primaryStore;
    public static LogWriter secondaryStore;
    public static LogWriter tertiaryStore;
}
