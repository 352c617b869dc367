package app.journal;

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
    // Tables an earlier test decoded are let go, as in a new process: those that stand are the worker's.
    FloorDef.underlays = FloorDef.overlays = null;
    IdentityKit2.count = 0;
    AnimationSequence.sequences = null;
    BitVariable.definitions = null;
    SpotAnimDef.spotAnims = null;
    GameClient client = World.startWorker(new GameClient());
    try {
      assertTrue(GameClient.loadingText, client.ready);
      // Every table is in (DefinitionDecodeTest, FloorDefTest and SequenceDecodeTest decode them).
      assertTrue(FloorDef.underlays.length > 0 && FloorDef.overlays.length > 0 && IdentityKit2.count > 0);
      assertTrue(AnimationSequence.sequences.length > 0 && BitVariable.definitions.length > 0);
      assertNotNull(ItemDefinition.lookup(0, true));
      assertNotNull(NpcDefinition.forId(0));
      assertNotNull(LocDefinition.forId(0));
      // The loader's own recoloured copy of entry 250.
      assertNotNull(SpotAnimDef.lookup(3007));
    } finally {
      World.stopWorker(client);
      cache.stop();
    }
  }
}
