/*
 * Animation sequence definitions: for each sequence the frames it plays (frame2IDS, ids of
 * AnimationCache frames), how long each lasts in client ticks (frameLengths), how many frames to
 * rewind when it runs past the end (frameStep, -1 for no loop), the bone groups an overlay
 * sequence animates (animationFlowControl) and its priority. load decodes them from seq.dat of
 * the config archive: an unsigned-short count, then for each sequence opcodes up to a 0 byte.
 *   1: unsigned-byte frame count, then the frame ids as ints and the lengths as unsigned shorts
 *   2: frameStep (unsigned short)
 *   3: unsigned-byte count and that many animationFlowControl bytes
 *   5: priority (unsigned byte)
 *   6, 7: the shield and weapon model a player shows while it plays (unsigned shorts, 65535 for
 *      none, kept as -1)
 * An unknown opcode ends the table with an IllegalArgumentException.
 */
package animation;

import app.io.ByteReader;
import app.loader.Archive;

public final class AnimationSequence {
    public static AnimationSequence[] sequences;

    public int frameCount;
    public int[] frame2IDS;
    public int[] frameLengths;
    public int frameStep = -1;
    public int[] animationFlowControl;
    public int priority = 5;
    public int shieldReplacement = -1;
    public int weaponReplacement = -1;
    /** Sum of the frame lengths, in client ticks. */
    public int length;

    public static void load(Archive archive) {
        ByteReader data = new ByteReader(archive.getByName("seq.dat"));
        int count = data.readUnsignedShort();
        AnimationSequence[] table = new AnimationSequence[count];
        for (int id = 0; id < count; id++) {
            AnimationSequence sequence = new AnimationSequence();
            sequence.readValues(data, id);
            table[id] = sequence;
        }
        sequences = table;
    }

    private void readValues(ByteReader data, int id) {
        for (;;) {
            int opcode = data.readUnsignedByte();
            if (opcode == 0)
                break;
            if (opcode == 1) {
                frameCount = data.readUnsignedByte();
                frame2IDS = new int[frameCount];
                frameLengths = new int[frameCount];
                for (int i = 0; i < frameCount; i++)
                    frame2IDS[i] = data.readInt();
                for (int i = 0; i < frameCount; i++)
                    frameLengths[i] = data.readUnsignedShort();
            } else if (opcode == 2) {
                frameStep = data.readUnsignedShort();
            } else if (opcode == 3) {
                int groups = data.readUnsignedByte();
                animationFlowControl = new int[groups];
                for (int i = 0; i < groups; i++)
                    animationFlowControl[i] = data.readUnsignedByte();
            } else if (opcode == 5) {
                priority = data.readUnsignedByte();
            } else if (opcode == 6) {
                shieldReplacement = none(data.readUnsignedShort());
            } else if (opcode == 7) {
                weaponReplacement = none(data.readUnsignedShort());
            } else {
                throw new IllegalArgumentException("sequence " + id + ": unknown opcode " + opcode);
            }
        }
        if (frameCount == 0) {
            frameCount = 1;
            frame2IDS = new int[] { -1 };
            frameLengths = new int[] { -1 };
        }
        length = 0;
        for (int i = 0; i < frameCount; i++)
            length += Math.max(0, frameLengths[i]);
    }

    private static int none(int value) {
        return value == 65535 ? -1 : value;
    }

    /** Ticks frame lasts; a frame stored without a length lasts 1 tick. */
    public double frameDuration(int frame) {
        if (frameLengths == null || frame < 0 || frame >= frameLengths.length)
            return 1.0;
        int ticks = frameLengths[frame];
        return ticks > 0 ? ticks : 1.0;
    }

    /**
     * Whether an overlay frame can be blended over a base frame: both must be real frames whose
     * data is loaded; the following frames may be absent (-1) but must be loaded when given.
     */
    public static boolean canBlend(int overlayFrame, int nextOverlayFrame, int baseFrame, int nextBaseFrame) {
        return overlayFrame >= 0 && baseFrame >= 0
                && AnimationCache.isModelLoaded(overlayFrame) && AnimationCache.isModelLoaded(baseFrame)
                && (nextOverlayFrame < 0 || AnimationCache.isModelLoaded(nextOverlayFrame))
                && (nextBaseFrame < 0 || AnimationCache.isModelLoaded(nextBaseFrame));
    }

    /** A start and an end frame, both real frames with their data loaded. */
    public static boolean validRange(int[] range) {
        return range != null && range.length == 2 && range[0] >= 0 && range[1] >= 0
                && AnimationCache.isModelLoaded(range[0]) && AnimationCache.isModelLoaded(range[1]);
    }
}
