/*
 * Bit variables: a named bit range (lowBit..highBit) of one config value. AnimatedEntity picks a
 * loc's variant from such a range. varbit.dat of the config archive holds an unsigned-short count,
 * then per variable the config index (unsigned short) and its low and high bit (unsigned bytes).
 */
package config;

import app.io.ByteReader;
import app.loader.Archive;

public final class BitVariable {
    /** Every bit variable by id; empty until load has read the config archive. */
    public static BitVariable[] definitions = new BitVariable[0];

    public final int settingIndex;
    public final int lowBit;
    public final int highBit;

    public BitVariable(int settingIndex, int lowBit, int highBit) {
        this.settingIndex = settingIndex;
        this.lowBit = lowBit;
        this.highBit = highBit;
    }

    public static void load(Archive archive) {
        ByteReader reader = new ByteReader(archive.getByName("varbit.dat"));
        BitVariable[] loaded = new BitVariable[reader.readUnsignedShort()];
        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = new BitVariable(reader.readUnsignedShort(), reader.readUnsignedByte(), reader.readUnsignedByte());
        }
        definitions = loaded;
    }
}
