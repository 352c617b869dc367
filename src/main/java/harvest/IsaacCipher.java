/*
 * The ISAAC random generator (Bob Jenkins' public-domain algorithm) as the stream cipher of the
 * game connection: both sides seed one with the same key words, and every opcode of a frame is
 * offset by the next value, so the two streams stay in step as long as each frame draws one value.
 */
package harvest;

public final class IsaacCipher {
    public final int[] results = new int[256];
    public final int[] memory = new int[256];
    public int count;
    public int accumulator;
    public int last;
    public int counter;

    public IsaacCipher(int[] seed) {
        System.arraycopy(seed, 0, results, 0, Math.min(seed.length, 256));
        init();
    }

    public final int nextInt() {
        if (count-- == 0) {
            generate();
            count = 255;
        }
        return results[count];
    }

    public final void generate() {
        last += ++counter;
        for (int i = 0; i < 256; i++) {
            int x = memory[i];
            switch (i & 3) {
                case 0: accumulator ^= accumulator << 13; break;
                case 1: accumulator ^= accumulator >>> 6; break;
                case 2: accumulator ^= accumulator << 2; break;
                default: accumulator ^= accumulator >>> 16;
            }
            accumulator += memory[(i + 128) & 255];
            int y = memory[(x >>> 2) & 255] + accumulator + last;
            memory[i] = y;
            last = memory[(y >>> 10) & 255] + x;
            results[i] = last;
        }
    }

    public final void init() {
        int[] m = new int[8];
        java.util.Arrays.fill(m, 0x9e3779b9);
        for (int i = 0; i < 4; i++) {
            mix(m);
        }
        for (int pass = 0; pass < 2; pass++) {
            int[] source = pass == 0 ? results : memory;
            for (int i = 0; i < 256; i += 8) {
                for (int j = 0; j < 8; j++) {
                    m[j] += source[i + j];
                }
                mix(m);
                System.arraycopy(m, 0, memory, i, 8);
            }
        }
        generate();
        count = 256;
    }

    public static void mix(int[] m) {
        m[0] ^= m[1] << 11; m[3] += m[0]; m[1] += m[2];
        m[1] ^= m[2] >>> 2; m[4] += m[1]; m[2] += m[3];
        m[2] ^= m[3] << 8; m[5] += m[2]; m[3] += m[4];
        m[3] ^= m[4] >>> 16; m[6] += m[3]; m[4] += m[5];
        m[4] ^= m[5] << 10; m[7] += m[4]; m[5] += m[6];
        m[5] ^= m[6] >>> 4; m[0] += m[5]; m[6] += m[7];
        m[6] ^= m[7] << 8; m[1] += m[6]; m[7] += m[0];
        m[7] ^= m[0] >>> 9; m[2] += m[7]; m[0] += m[1];
    }
}
