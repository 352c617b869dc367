/*
 * Checks that drawDecalQuad appends one quad to a FloatArray as six vertex records of 15 floats
 * each.
 */
package com.alrevia.obmedex.client.render.terrain;

import static org.junit.Assert.assertEquals;

import app.journal.Transform2D;
import com.badlogic.gdx.utils.FloatArray;
import org.junit.Test;

public class TerrainMeshBuilderTest {
    @Test
    public void decalQuadWritesSixVerticesOfTheFifteenFloatStride() {
        FloatArray buf = new FloatArray();
        Transform2D node = new Transform2D(1, 0x80FF00, null, 3.0F, 1.0F, 4.0F, 0.5F, 0.25F, null);
        TerrainMeshBuilder.drawDecalQuad(buf, node, 3.0F, 7.0F, 4.0F, 9);

        // Two triangles of three corners each give 6 × 15 = 90 floats.
        assertEquals(6 * 15, buf.size);
        // The last corner starts at record 5: position first, the shade closes the record.
        assertEquals(3.0F, buf.get(5 * 15), 0.0F);
        // Floats 10 and 11 of the last record are 0 and 1, and float 14 is the 9 passed as the
        // last argument.
        assertEquals(0.0F, buf.get(5 * 15 + 10), 0.0F);
        assertEquals(1.0F, buf.get(5 * 15 + 11), 0.0F);
        assertEquals(9.0F, buf.get(5 * 15 + 14), 0.0F);
    }
}
