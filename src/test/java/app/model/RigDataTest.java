package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;
import rig.NativeRig;

public class RigDataTest {
    /** A rig record of two faces on one mast part (pivot 1, the main mast), as version 3 writes it. */
    private static byte[] rig(int version, int tag, int damage, float hinge) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeByte(1);
        for (float value : new float[] {0f, 0f, 1f, 1f, 0f, 0f, 0f, 1f}) {
            out.writeFloat(value);
        }
        if (version >= 3) {
            for (int k = 0; k < 12; k++) {
                out.writeFloat(k == 11 ? hinge : k);
            }
        }
        out.write(new byte[] {1, (byte) tag});
        if (version >= 3) {
            out.write(new byte[] {0, (byte) damage});
        }
        return bytes.toByteArray();
    }

    private static NativeRig read(byte[] record, int version) throws IOException {
        return AircraftModels.readRig(new DataInputStream(new ByteArrayInputStream(record)), 7, version);
    }

    @Test
    public void theBundledRigsLoadOnePerBoatAndVariantWithALiveryByteForEachFace() {
        assertEquals(8, RigData.rigs.length);
        for (int slot = 0; slot < 8; slot++) {
            assertEquals(slot, RigData.rigs[slot].modelId);
            assertEquals(RigData.rigs[slot].topology.length, RigData.liveries[slot].length);
        }
    }

    @Test
    public void aRigRecordIsReadWithItsMastClassAndFaceTags() throws IOException {
        NativeRig rig = read(rig(3, 1, 0x4A, 11f), 3);
        assertArrayEquals(new byte[] {1, 1}, rig.topology);
        // The main mast's kind slot is rewritten to 0: it stands on the main pivot.
        assertEquals(0f, rig.normals[3], 0f);
        assertEquals(11f, rig.weights[11], 0f);
        assertArrayEquals(new byte[] {0, 0x4A}, rig.groups);

        NativeRig old = read(rig(2, 0, 0, 0f), 2);
        assertNull(old.weights);
        assertNull(old.groups);
    }

    @Test
    public void brokenRigRecordsAreRefused() {
        // a face tag past the part count, a damage code outside its group, a hinge that is not finite
        assertThrows(IOException.class, () -> read(rig(3, 2, 0, 0f), 3));
        assertThrows(IOException.class, () -> read(rig(3, 1, 0x28, 0f), 3));
        assertThrows(IOException.class, () -> read(rig(3, 1, 0, Float.NaN), 3));
    }
}
