package app.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import animation.AnimationSequence;
import animation.SpotAnimDef;
import app.input.ObmedexRuntime;
import app.input.SystemInfo;
import app.scene.World;
import com.alrevia.obmedex.client.model.definition.IdentityKit2;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.model.definition.LocDefinition;
import com.alrevia.obmedex.client.model.definition.NpcDefinition;
import config.BitVariable;
import floor.FloorDef;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.CacheServer;

/** The definitions load at start, from the config archive the cache server serves. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoadTest {
  @Test
  public void theWorkerLoadsEveryDefinitionTableFromTheConfigArchive() throws Exception {
    CacheServer cache = CacheServer.start(0);
    ObmedexRuntime.baseDir = Files.createTempDirectory("obmedex").toFile();
    SystemInfo.initialize();
    GameClient client = World.startWorker(new GameClient());
    try {
      assertTrue(GameClient.loadingText, client.ready);
      assertEquals(1, FloorDef.underlays.length);
      assertEquals(2, FloorDef.overlays.length);
      assertEquals(7, IdentityKit2.count);
      assertEquals(6, IdentityKit2.definitions[6].bodyPart);
      assertEquals("Box", ItemDefinition.lookup(0, true).name);
      assertEquals(2, NpcDefinition.forId(0).modelIds[0]);
      assertEquals(3, LocDefinition.forId(0).modelIds[0]);
      assertEquals(9841, AnimationSequence.sequences.length);
      // The loader's own recoloured copy of entry 250.
      assertNotNull(SpotAnimDef.lookup(3007));
      assertEquals(1, BitVariable.definitions.length);
    } finally {
      World.stopWorker(client);
      cache.stop();
    }
  }
}
