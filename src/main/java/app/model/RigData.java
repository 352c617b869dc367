/*
 * Builds two static tables once, when the class initializes: eight sailing rig models read from a
 * binary resource, and one livery byte array per rig read from a gzip resource. The rig file first
 * maps each of four boat types to two model ids, then supplies one model record per id. Each
 * record is parsed by AircraftModels.readRig and stored in slot 2 * boat + variant. The
 * livery file must list the rigs in that same slot order, and each livery length must match its
 * rig's topology array. Any read or format failure is rethrown as IllegalStateException, so the
 * class fails to initialize and neither table is ever partly visible.
 */
package app.model;

import rig.NativeRig;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public abstract class RigData {
    /**
     * Indexed by 2 * boat type + (movable ? 1 : 0), so it holds eight entries for four boat types.
     */
    public static final NativeRig[] rigs;
    /**
     * Parallel to rigs: liveries[i] has the same length as the topology byte array of rigs[i].
     */
    public static final byte[][] liveries;

    static {
        HashMap byModel;
        int i;
        try (DataInputStream in =
                     new DataInputStream(
                             new BufferedInputStream(
                                     AircraftModels.class.getResourceAsStream(
                                             "/maritime/voyage-rigging.bin")))) {
            // Header: a fixed magic int, a version (2 or 3 accepted, and passed on to the model
            // reader), then a rig count of 8 and a boat count of 4 that must match the loop bounds
            // below.
            int MAGIC = in.readInt();
            int version = in.readUnsignedShort();
            if (MAGIC != 1481787719
                    || version != 2 && version != 3
                    || in.readUnsignedByte() != 8
                    || in.readUnsignedByte() != 4) {
                throw new IOException("Rig schema");
            }
            // Each boat type lists two model ids, mapped to slots 2 * boat + variant.
            byModel = new HashMap();
            for (int boat = 0; boat < 4; ++boat) {
                // Boat records must appear in order 0, 1, 2, 3, so the stored byte must equal the
                // loop counter.
                if (in.readUnsignedByte() != boat) {
                    throw new IOException("Rig boat type");
                }
                for (boolean movable : new boolean[] {false, true}) {
                    int rawModelId = in.readInt();
                    // A negative id, or an id already mapped, is rejected, so the map ends with
                    // exactly eight distinct ids. Example: boat 2 with movable true maps its id to
                    // slot 5.
                    if (rawModelId < 0
                            || byModel.put(Integer.valueOf(rawModelId), Integer.valueOf(2 * boat + (movable ? 1 : 0)))
                            != null) {
                        throw new IOException("Invalid or duplicate sailing model " + rawModelId);
                    }
                }
            }
            NativeRig[] loaded = new NativeRig[8];
            for (i = 0; i < 8; ++i) {
                int id = in.readInt();
                // Removing the id means a second record with the same id finds nothing and fails.
                // Eight successful removals therefore fill all eight slots exactly once.
                Integer key = (Integer) byModel.remove(Integer.valueOf(id));
                if (key == null) {
                    throw new IOException("Unknown or duplicate sailing rig " + id);
                }
                loaded[key.intValue()] = AircraftModels.readRig(in, id, version);
            }
            // The stream must end exactly after the last record; any extra byte is a format error.
            if (in.read() != -1) {
                throw new IOException("Trailing sailing rig bytes");
            }
            rigs = loaded;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load sailing appearances", e);
        }
        try {
            InputStream raw = AircraftModels.class.getResourceAsStream("/maritime/voyage-livery.bin.gz");
            try {
                // getResourceAsStream returns null when the resource is absent; this check turns
                // that into a clear IOException.
                if (raw == null) {
                    throw new IOException("Missing livery bindings");
                }
                try (DataInputStream in = new DataInputStream(new GZIPInputStream(raw))) {
                    if (in.readInt() != 1481397842
                            || in.readUnsignedShort() != 1
                            || in.readUnsignedByte() != 8) {
                        throw new IOException("Livery schema");
                    }
                    byte[][] table = new byte[8][];
                    // The livery records follow rig slot order, and each one repeats the rig's
                    // model id and topology length as a check before its bytes are read.
                    for (i = 0; i < rigs.length; ++i) {
                        NativeRig rig = rigs[i];
                        if (in.readInt() != rig.modelId
                                || in.readUnsignedShort() != ((byte[]) rig.topology).length) {
                            throw new IOException("Livery topology for sailing model " + rig.modelId);
                        }
                        table[i] = new byte[((byte[]) rig.topology).length];
                        in.readFully(table[i]);
                    }
                    if (in.read() != -1) {
                        throw new IOException("Trailing livery bytes");
                    }
                    liveries = table;
                }
            } catch (Throwable throwable) {
                // On any failure, the raw stream is closed before rethrowing; an error from that
                // close is attached as suppressed and does not replace the original.
                if (raw != null) {
                    try {
                        raw.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            if (raw != null) {
                raw.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load sailing liveries", e);
        }
    }
}
