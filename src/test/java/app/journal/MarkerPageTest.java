package app.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.input.ObmedexRuntime;
import app.input.SystemInfo;
import app.scene.World;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CacheServer;
import standin.GameServer;

/** The skill-unlocks frame the game server sends after the login fills the journal's unlocks page; the page format's rules. */
@RunWith(RobolectricTestRunner.class)
public class MarkerPageTest {
    static final char RS = 30;
    CacheServer cacheServer;
    GameServer gameServer;

    @Before
    public void startServers() throws Exception {
        cacheServer = CacheServer.start(0);
        gameServer = GameServer.start(0);
        ObmedexRuntime.baseDir = Files.createTempDirectory("obmedex").toFile();
        SystemInfo.initialize();
    }

    @After
    public void stopServers() {
        Widget.widgets = null;
        gameServer.stop();
        cacheServer.stop();
    }

    @Test
    public void theUnlocksFrameAfterTheLoginFillsTheUnlocksPage() throws Exception {
        int mining = TrainingCategory.MINING.skillId;
        gameServer.unlocks.add(mining + "|15|-1|Mine|Iron ore");
        GameClient client = new GameClient();
        GameClient.loggedIn = false;
        GameClient.loadStage = 0;
        World.startWorker(client);
        try {
            // The journal's unlocks page, as the interface boot builds and publishes it.
            Widget[] widgets = new Widget[70000];
            SkillUnlockPage.buildPage(widgets, client.fonts);
            Widget.widgets = widgets;
            World.requestLogin(client, "miner");
            World.waitFor(() -> "1 unlock".equals(widgets[64017].caption));
            // The worker fills the rows after the count: the page is read once the worker has ended.
            client.stop();
            client.workerThread.join(5_000L);
            assertEquals("1 unlock", widgets[64017].caption);
            assertEquals("1 / 1", widgets[64016].caption);
            assertFalse(widgets[64040].isHidden);
            assertTrue(widgets[64041].isHidden);
            assertEquals("Iron ore", widgets[64130 + 4].caption);
            assertEquals("Find an item, monster, action, skill or level", widgets[64014].caption);
        } finally {
            World.stopWorker(client);
        }
    }

    @Test
    public void aPageIsRefusedWhenItsNumbersOrRecordsBreakTheFormat() {
        int mining = TrainingCategory.MINING.skillId;
        String record = mining + "|15|-1|Mine|Iron ore";
        MarkerPage page = MarkerPage.parse("1|1|1|" + RS + record, false, false, false);
        assertNotNull(page);
        assertEquals(15, page.entries[0].minTier);
        // The page count must follow from the total; a record too many, or a trailing separator, breaks it.
        assertNull(MarkerPage.parse("1|2|1|" + RS + record, false, false, false));
        assertNull(MarkerPage.parse("1|1|1|" + RS + record + RS, false, false, false));
        assertNull(MarkerPage.parse("1|1|1|" + RS + record.replace("|15|", "|x|"), false, false, false));
        // The 8-field header needs its flag; a selected level range needs mode 2 and must hold each level.
        String scoped = "1|1|1||" + mining + "|2|10|20" + RS + record;
        assertNull(MarkerPage.parse(scoped, false, false, false));
        assertNotNull(MarkerPage.parse(scoped, false, false, true));
        assertNull(MarkerPage.parse(scoped.replace("|2|10|20", "|1|10|20"), false, false, true));
        assertNull(MarkerPage.parse(scoped.replace("|10|20", "|16|20"), false, false, true));
        // A sixth field (a quantity) needs the merchant flag; its prefixed forms need the second flag too.
        assertNull(MarkerPage.parse("1|1|1|" + RS + record + "|7", false, false, false));
        assertEquals(7, MarkerPage.parse("1|1|1|" + RS + record + "|7", true, false, false).entries[0].quantity);
        assertNull(MarkerPage.parse("1|1|1|" + RS + record + "|m:3210:3220", true, false, false));
    }
}
