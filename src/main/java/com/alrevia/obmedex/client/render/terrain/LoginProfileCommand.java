/*
 * Render command that draws one model tagged with a profile id, slot and scale, carrying the same
 * mesh fields as ChunkData. execute narrows the GL depth range to the inherited depthNear and
 * depthFar and passes itself to TerrainModelRenderer.drawModel with the phase. A finally block
 * then resets the range to 0..1 and has the owning renderer restore its GL state.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;
import buffer.GameContext;
import level.TerrainLevel;

public final class LoginProfileCommand extends RenderCommand {
    public final int profileId;
    public final int profileSlot;
    public final int nearLimit;
    public final int farLimit;
    public final float depthOffset;
    public final float profileScale;

    public final TerrainLevel layout;
    public final int[] indices;
    public final float[] weights;
    public final int vertexCount;
    public final ModelUploadInfo owner;

    public LoginProfileCommand(int profileId, int vcount, float scale, TerrainLevel layout, int[] indices,
            float[] weights, int vertexCount, ModelUploadInfo owner) {
        this.profileId = profileId;
        // The vcount argument is stored as the slot, not as vertexCount.
        this.profileSlot = vcount;
        this.nearLimit = 2112;
        this.farLimit = 1984;
        this.depthOffset = -7000.0F;
        this.profileScale = scale;
        this.layout = layout;
        // A null index array becomes an empty one, so indicesOf never returns null; weights are
        // stored as given.
        this.indices = indices == null ? new int[0] : indices;
        this.weights = weights;
        this.vertexCount = vertexCount;
        this.owner = owner;
    }

    public static float profileScaleOf(LoginProfileCommand command) {
        return command.profileScale;
    }

    public static ModelUploadInfo ownerOf(LoginProfileCommand command) {
        return command.owner;
    }

    public static float depthOffsetOf(LoginProfileCommand command) {
        return command.depthOffset;
    }

    public static int vertexCountOf(LoginProfileCommand command) {
        return command.vertexCount;
    }

    public static float[] weightsOf(LoginProfileCommand command) {
        return command.weights;
    }

    public static TerrainLevel layoutOf(LoginProfileCommand command) {
        return command.layout;
    }

    public static int profileIdOf(LoginProfileCommand command) {
        return command.profileId;
    }

    public static int profileSlotOf(LoginProfileCommand command) {
        return command.profileSlot;
    }

    public static int[] indicesOf(LoginProfileCommand command) {
        return command.indices;
    }

    public static int nearLimitOf(LoginProfileCommand command) {
        return command.nearLimit;
    }

    public static int farLimitOf(LoginProfileCommand command) {
        return command.farLimit;
    }

    @Override
    public final String describeType() {
        // For id 7, slot 2, 36 vertices and scale 1.0 this gives
        // loginProfile(7,2,verts=36,scale=1.0,z=-7000.0).
        return "loginProfile(" + this.profileId + "," + this.profileSlot + ",verts=" + this.vertexCount + ",scale="
                + this.profileScale + ",z=" + this.depthOffset + ")";
    }

    @Override
    public final void execute(InterfacePrimitiveRenderer owner, int phase) {
        try {
            // apply the command's depth band
            GameContext.readerHandle.getClass();
            // depthNear and depthFar both default to 0.5 in RenderCommand, so unless a caller
            // changes them the model draws into a single depth value.
            GLES20.glDepthRangef(this.depthNear, this.depthFar);
            TerrainModelRenderer.drawModel(this, phase);
        } finally {
            // restore full depth range after draw
            GameContext.readerHandle.getClass();
            // Because this is in finally, it also runs when drawModel throws, which keeps the
            // narrowed range out of later draws.
            GLES20.glDepthRangef(0, 1);

            if (owner != null) {
                owner.restoreGlState();
            }
        }
    }
}
