/*
 * Tests how a SceneBuilderJob reaches the client. A helper fills in a job by hand over one flat
 * region and registers it as the client's active job. The tests then check that tryApply installs
 * the scene only while the client's map region matches the job's, and only once. A cancelled job
 * disposes of itself and its scene, and a job with no terrain data throws instead of building.
 */
package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.journal.GameClient;
import app.render.Entity;
import app.render2.Camera;
import app.render2.SceneObjectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a region's scene build keeps between its worker and the client that applies it. */
@RunWith(RobolectricTestRunner.class)
public class SceneBuilderJobTest {
    /** A job over one flat region, built by hand as GameClient.buildScene makes it. */
    static SceneBuilderJob job(GameClient client) {
        // The height array is one larger per side than the flag array, 105 against 104.
        int[][][] heights = new int[4][105][105];
        byte[][][] flags = new byte[4][104][104];
        Entity[] maps = { new Entity(), new Entity(), new Entity(), new Entity() };
        Camera scene = new Camera(heights, flags, 3184, 3184, true, false, false);
        SceneObjectManager placements = new SceneObjectManager(flags, heights);
        SceneBuilderJob job = new SceneBuilderJob(client);
        job.regionX = job.regionY = 404;
        job.baseX = job.baseY = 3184;
        // The single region id packs the coordinates 50 and 50 into its high and low bytes.
        job.heightMap = new int[] { 50 << 8 | 50 };
        // 4*64*64 = 16384 zero bytes of terrain, which gives the flat region.
        job.terrainData = new byte[][] { new byte[4 * 64 * 64] };
        job.objectData = new byte[][] { { 0 } };
        job.entities = maps;
        job.scene = scene;
        job.visualPlacements = placements;
        job.terrainBuilder = new MapRegionLoader(placements, scene, maps);
        // Static, so the client treats this job as the current build.
        GameClient.activeSceneJob = job;
        return job;
    }

    @Test
    public void aReadyBuildIsAppliedOnlyForTheCurrentRegionAndOnlyOnce() {
        GameClient client = new GameClient();
        SceneBuilderJob job = job(client);
        // promoteObjects returns false here, yet after publishStatus the job's status still ends
        // up ready.
        assertFalse(job.promoteObjects());
        job.publishStatus();
        assertTrue(job.status.ready);
        // The client's region, 405, differs from the job's 404, so tryApply refuses and leaves the
        // job unclaimed, so it can still be applied later.
        GameClient.mapRegionX = GameClient.mapRegionY = 405;
        assertFalse(job.tryApply(client));
        assertFalse(job.claimed.get());
        GameClient.mapRegionX = GameClient.mapRegionY = 404;
        assertTrue(job.tryApply(client));
        assertEquals(job.scene, GameClient.activeScene);
        // Already claimed by the previous call, so a second apply is refused.
        assertFalse(job.tryApply(client));
        // An applied scene is on show: disposing the job leaves it alone.
        job.dispose("late");
        assertFalse(GameClient.activeScene.disposed);
    }

    @Test
    public void aCancelledJobIsDisposedAndNeverApplied() {
        GameClient client = new GameClient();
        SceneBuilderJob job = job(client);
        Camera scene = job.scene;
        // Cancelled before any build: promoteObjects then disposes of the job and its scene, drops
        // terrainBuilder, and the job can no longer be applied.
        job.requestCancel();
        assertFalse(job.promoteObjects());
        assertTrue(job.disposed);
        assertTrue(scene.disposed);
        assertTrue(job.terrainBuilder == null);
        assertFalse(job.tryApply(client));
    }

    @Test
    public void aBuildWithoutMapFilesHasNoSceneToPublish() {
        SceneBuilderJob job = job(new GameClient());
        // With no terrain data there is nothing to build from.
        job.terrainData = null;
        try {
            job.promoteObjects();
            // Reached only if promoteObjects did not throw.
            fail();
        } catch (IllegalStateException e) {
            // The failed build leaves sceneBuilt false.
            assertFalse(job.sceneBuilt);
        }
    }
}
