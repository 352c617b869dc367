/*
 * Receives the cells of an installed area mesh from StaticAreaMesh.emitSources, one call per
 * visible cell in array order.
 */
package com.alrevia.obmedex.client.render.terrain;

public interface SourceVisitor {
    void visit(int index, int fineX, int fineY, int stateFlags, int customId, int worldX, int worldY, int minZ, int type, int rotation, int variant);
}
