/*
 * Builds one section at one level of detail, recording the state it was started under. The
 * constructor snapshots several counters and flags: the section's stamp, the renderer counter,
 * ModelData and LocDefinition ids, the asset revision, SceneObjectManager.enabled and
 * TextureRaster.highDetail. isUpToDate() compares each snapshot with its current value. Any change, or a
 * camera that is paused, inactive or disabled, makes the job's work stale.
 */
package app.render2;

import androidx.fragment.app.I_2;

import com.alrevia.obmedex.client.model.definition.LocDefinition;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderState;

import app.journal.GameClient;
import app.journal.ModelData;

import app.loop.TextureRaster;

import terrain.cache.AssetStore;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;

public final class ChunkJob {
   public final int lod;
   public final boolean forceUpdate;
   public final Camera renderer;
   public boolean done;
   public int priority;
   public final long stamp;
   public final long renderStamp;
   public final long paletteStamp;
   public final long configStamp;
   public final int tileSet;
   public final boolean wireframe;
   public final boolean fancy;
   public final I_2 lock;
   public FutureTask future;
   public final RenderSection section;
   public final TerrainRenderState[][] tilesByPass;
   public int dimX;
   public int dimY;
   public int dimZ;
   public final ArrayList results;
   public ChunkData data;
   public ChunkGrid world;

   public ChunkJob(Camera renderer, RenderSection section, int lod, boolean forceUpdate) {
      this.renderer = renderer;
      this.renderStamp = renderer.renderCounter.get();
      this.paletteStamp = ModelData.nextId.get();
      this.configStamp = LocDefinition.stamp.get();
      AssetStore store = AssetStore.instance;
      // -1 stands for no AssetStore, and isUpToDate applies the same rule, so the two sides stay
      // comparable.
      int tileSet = store == null ? -1 : store.revision;
      this.tileSet = tileSet;
      this.wireframe = SceneObjectManager.enabled;
      this.fancy = TextureRaster.highDetail;
      this.lock = new I_2(2);
      this.tilesByPass = new TerrainRenderState[4][];
      this.results = new ArrayList();
      this.section = section;
      this.lod = lod;
      this.forceUpdate = forceUpdate;
      // The stamp slot index is chunkX times gridWidth plus chunkZ. isUpToDate rereads the same
      // slot.
      this.stamp = renderer.sectionStamps.get(section.chunkX * renderer.gridWidth + section.chunkZ);
   }

   public final boolean isUpToDate() {
      // A paused, inactive or disabled renderer makes every job stale.
      if (!this.renderer.paused
         && GameClient.activeScene == this.renderer
         && !this.renderer.disabled) {
         // While a dialog is open, blocked input, or a pointer offset that no longer matches the
         // renderer's scroll, also makes the job stale.
         if (GameClient.instance.dialogInterfaceId != -1) {
            if (GameClient.isInputBlocked()) {
               return false;
            }

            if (GameClient.instance.mouseX - GameClient.instance.pressX != this.renderer.scrollX
               || GameClient.instance.mouseY - GameClient.instance.pressY != this.renderer.scrollY) {
               return false;
            }
         }

         AssetStore store = AssetStore.instance;
         // Every snapshot must still match the current value, and the renderer must report the
         // section as ready.
         return this.stamp == this.renderer.sectionStamps.get(this.section.chunkX * this.renderer.gridWidth + this.section.chunkZ)
            && this.renderStamp == this.renderer.renderCounter.get()
            && this.paletteStamp == ModelData.nextId.get()
            && this.configStamp == LocDefinition.stamp.get()
            && this.tileSet == (store == null ? -1 : store.revision)
            && this.wireframe == SceneObjectManager.enabled
            && this.fancy == TextureRaster.highDetail
            && this.renderer.isSectionReady(this.section);
      } else {
         return false;
      }
   }

   public final int getPriority() {
      return this.priority;
   }
}
