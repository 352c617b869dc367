package com.alrevia.obmedex.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import account.TileEntry;
import app.input.FrameRenderer;
import app.journal.GameClient;
import app.scene.World;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import render.text.GlyphCommand;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GpuDriver;

/**
 * The login screen's FPS and GL-info options as a user taps them: the stats overlay's figures over the world and the
 * GL strings, drawn in the interface text pass.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayOptionsTest {
    World world;
    GameClient client;

    @Before
    public void startToTheLoginScreen() throws Exception {
        world = new World();
        client = world.client;
    }

    @After
    public void stop() {
        world.close();
        GameClient.persistentToggle = false;
        GameClient.sessionToggle = false;
    }

    /** A finger down and up on the middle of the login screen's tile, then frames until the option has flipped. */
    TileEntry tap(String key) throws InterruptedException {
        world.frames(() -> World.tile(client, key) != null);
        TileEntry tile = World.tile(client, key);
        boolean was = tile.active;
        World.touch(world.renderer.glView, tile);
        world.frames(() -> World.tile(client, key).active != was);
        world.frames(1);
        return tile;
    }

    /** The overlay's text in the frame's published queue: its glyphs in queue order (spaces take no glyph). */
    static String drawn() {
        StringBuilder text = new StringBuilder();
        for (Object command : TerrainAtlas.activeCommands) {
            if (command instanceof GlyphCommand glyph && glyph.rgb == 0xffff00 && glyph.isPassCommand()) text.append((char) glyph.c);
        }
        return text.toString();
    }

    @Test
    public void theFpsOptionOpensTheStatsOverlayOverTheWorldAndClosesIt() throws Exception {
        TileEntry fps = tap("fps");
        assertEquals("FPS on", World.tile(client, "fps").label);
        // The login screen draws no scene frames, so the overlay has no figures there.
        assertEquals("", drawn());
        world.enter();
        world.frames(() -> client.statsFrames >= 3);
        world.frames(1);
        String text = drawn();
        assertTrue(text, text.matches("FPS[0-9.]+frame[0-9.]+mswork[0-9.]+msupload[0-9.]+msdraws[0-9.]+text[0-9.]+shadow[0-9.]+"));
        // The figures are averages over the frames gathered: the scene is drawn in more than one call.
        assertTrue(text, client.statsDrawCalls / client.statsFrames > 0 && client.statsFrameNanos > 0 && client.statsDeltaSum > 0);

        // The option off again (its action, as its tap runs it) closes the overlay and drops its figures.
        fps.action.run();
        world.frames(2);
        assertEquals("", drawn());
        assertEquals(0, client.statsFrames);
        assertTrue(FrameRenderer.overlayLines(client).isEmpty());
    }

    @Test
    public void theGlInfoOptionShowsTheGlStringsOnTheLoginScreenAndInTheWorld() throws Exception {
        String strings = ("GL renderer " + GpuDriver.RENDERER + "GL version " + GpuDriver.VERSION).replace(" ", "");
        tap("gl");
        assertEquals(strings, drawn());
        tap("gl");
        assertEquals("", drawn());
        tap("gl");
        world.enter();
        world.frames(2);
        assertEquals(strings, drawn());
    }
}
