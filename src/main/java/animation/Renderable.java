/*
 * Base type for drawable entities. renderModel asks subclasses for a ModelData through buildModel,
 * stamps per-entity values onto it (a clamped fog weight, a clamped scale, the identity hash, a
 * class tag and a projectile flag), then draws it. renderWithState wraps that call: it publishes
 * the clip listener and draw index in static TerrainRenderer fields for the length of the draw and
 * resets them afterwards. Render failures are swallowed and reported once per exception type and
 * object hash.
 */
package animation;

import app.base.BuildListener;
import app.loader.SpriteBase;
import app.ui.Rect;
import com.alrevia.obmedex.client.model.entity.Player;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import app.journal.GameClient;
import app.journal.ModelData;

import java.util.concurrent.ConcurrentHashMap;

public abstract class Renderable extends SpriteBase
{
    
    public double scale = 1.0;
    public Rect[] parts;

    public int animFrame = 0;

    public int animStart = 0;
    public int animEnd = 0;
    public int animIndex = 0;
    public boolean animLooping = false;
    public int animLength = 1000;

 
    /**
     * The default returns null, so renderModel draws nothing unless a subclass overrides this or
     * buildModel.
     */
    public ModelData getRenderModel() {
        return null;
    }
    public ModelData buildModel(long partialRenderTime,int x,int z) {
        return getRenderModel();
    }

    public BuildListener clip;

    public void renderModel(int pitch,int yaw,int plane,int orientation,int pitchSin,int pitchCos,int yawSin,int yawCos,int x,int y, int z, int objectHash, long renderDeltaMs) {
        try {
            ModelData model = buildModel(renderDeltaMs, pitch, yaw);
            if (model != null) {
                Player localPlayer = GameClient.localPlayer;
                int areaTag;
                float distanceWeight;
                // The local player always gets full scale and weight 1. Every other entity takes
                // its weight from TerrainRenderer, keyed by identity hash and a tag: 1 for class
                // names ending in .Player, 2 for .NPC, 3 otherwise.
                if (this == localPlayer)
                {
                    scale = 1.0;
                    distanceWeight = 1.0f;
                }
                else
                {
                    int entityIdentityHash = System.identityHashCode(this);
                    String cn = this.getClass().getName();
                    int type = cn.endsWith(".Player") ? 1 : cn.endsWith(".NPC") ? 2 : 3;
                    distanceWeight = (float) TerrainRenderer.getAreaWeight(entityIdentityHash, type);
                }
                float scaleFactor = (float) scale;
                int entityIdentityHash = System.identityHashCode(this);
                String cn = this.getClass().getName();

                areaTag = cn.endsWith(".Player") ? 1 : cn.endsWith(".NPC") ? 2 : 3;
                // NaN or infinite weights fall back to 1, and finite ones are clamped to [0,1], so
                // 1.7 becomes 1 and -0.2 becomes 0.
                if (!Float.isFinite(distanceWeight)) {
                    distanceWeight = 1.0f;
                } else if (distanceWeight < 0f) {
                    distanceWeight = 0f;
                } else if (distanceWeight > 1f) {
                    distanceWeight = 1f;
                }
                model.fogStart = distanceWeight;
                // scale is treated the same way: a finite value is clamped to [0,1] and a
                // non-finite one becomes 1, so the scale of 0 set by AnimatedEntity reaches the
                // model as 0.
                if (Float.isFinite(scaleFactor)) {

                    if (scaleFactor < 0f) {
                        scaleFactor = 0f;
                    } else if (scaleFactor > 1f) {
                        scaleFactor = 1f;
                    }
                } else {
                    scaleFactor = 1f;
                }
                model.scale3 = scaleFactor;
                model.faceCount = entityIdentityHash;
                model.bufferLength = areaTag;

                // boost is only ever 0 or 1, so texturedFaceCount ends up 1 for a Projectile and 0 for
                // everything else.
                int boost = this instanceof Projectile ? 1 : 0;
                if (boost != 1 && boost != 2) {
                    model.texturedFaceCount = 0;
                } else {
                    model.texturedFaceCount = boost;
                }

                // animLength is overwritten with the model's animLength on every draw that gets
                // a model.
                animLength = model.animLength;

                model.renderModel(pitch, yaw, plane, orientation, pitchSin, pitchCos, yawSin, yawCos, x, y, z, renderDeltaMs,
                        objectHash, true);
            }
        } catch (Exception ex) {
            // The key is the exception class name hash XORed with the object hash. The same
            // failure on the same object prints once, though unrelated pairs can share a key.
            int key = ex.getClass().getName().hashCode() ^ objectHash;
            if (loggedErrors.add(key)) {
                System.err.println("[Animable.renderModel] skipped objID=" + objectHash
                        + " ex=" + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }

        }
    }

    // Keys of render failures that were already reported once.
    public static final ConcurrentHashMap.KeySetView<Integer, Boolean>
            loggedErrors = ConcurrentHashMap.newKeySet();

    public final void renderWithState(BuildListener clip, int typeField, int pitch, int yaw, int plane, int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y, int z, long renderDeltaMs, int appearanceTag)
    {
        // The statics are reset in finally, so even an Error escaping renderModel leaves treeStats
        // null and drawIndex 0. A negative typeField is stored as 0.
        TerrainRenderer.treeStats = clip;
        TerrainRenderer.drawIndex = Math.max(0, typeField);
        try {
            // appearanceTag fills the objectHash position, so it becomes part of the error key.
            renderModel(pitch,yaw,plane,orientation,pitchSin,pitchCos,yawSin,yawCos,x,y,z,appearanceTag,renderDeltaMs);
        } finally {
            TerrainRenderer.treeStats = null;
            TerrainRenderer.drawIndex = 0;
        }
    }

}
