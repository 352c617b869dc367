/*
 * Decodes one tagged terrain block into flat per-cell arrays covering 4 planes of 64 by 64 cells,
 * once ObjectManager accepts the header. Byte 7 of the source picks the layout: fixed-size editor
 * records, or an opcode stream per cell in which opcodes set fields and 0 or 1 sets the height and
 * ends the cell.
 */
package app.render;

import io.PacketBuffer;

public final class TerrainCellGrid {
    public final int[] heights = new int[16384];
    public final short[] tileIds = new short[16384];
    public final short[] tileTypes = new short[16384];
    public final byte[] shades = new byte[16384];
    public final byte[] rotations = new byte[16384];
    public final byte[] orientations = new byte[16384];
    public final byte[] flags = new byte[16384];
    public final byte[] source;
    /**
     * Source length plus 196608, which is 16384 cells times the 12 bytes each cell takes in these
     * arrays.
     */
    public final long sizeBytes;

    public TerrainCellGrid(int originX, byte[] source, int originY) {
        this.source = (byte[]) source.clone();
        byte[] bytes = this.source;
        this.sizeBytes = ((long) bytes.length) + 196608;
        PacketBuffer packetBuffer = new PacketBuffer(bytes);
        if (!ObjectManager.checkTerrainHeader(packetBuffer)) {
            throw new IllegalArgumentException("Tagged terrain required");
        }
        for (int plane = 0; plane < 4; plane++) {
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    // Plane 0, x 1, y 2 gives index 66; each plane adds 4096, which the height
                    // rules use to reach the cell below.
                    int index = (x * 64) + (plane * 64 * 64) + y;
                    if (this.source[7] == 2) {
                        // Editor format: every cell stores all of its fields.
                        short[] typeArray = this.tileTypes;
                        int readUnsignedShort = packetBuffer.readUnsignedShort();
                        typeArray[index] = (short) readUnsignedShort;
                        this.tileIds[index] = (short) packetBuffer.readUnsignedShort();
                        int readUByte = packetBuffer.readUByte();
                        int readUByte2 = packetBuffer.readUByte();
                        this.rotations[index] = (byte) (readUByte / 4);
                        this.orientations[index] = (byte) (readUByte & 3);
                        this.shades[index] = (byte) readUByte2;
                        // Heights are stored negated and times 8: a raw 100 becomes -800.
                        this.heights[index] = (-(short) packetBuffer.readUnsignedShort()) * 8;
                        if ((this.tileTypes[index] & 0xFFFF) > 4095 || (this.tileIds[index] & 0xFFFF) > 4095 || readUByte > 95 || readUByte2 > 32) {
                            throw new IllegalArgumentException("Invalid editor terrain cell");
                        }
                        // Both flag bits are set, since editor cells always carry a tile id and a
                        // type.
                        this.flags[index] = 3;
                    } else {
                        // Opcode stream: 0 and 1 finish the cell, other codes set a field and continue.
                        while (true) {
                            int opcode = packetBuffer.readUnsignedShort();
                            if (opcode == 0) {
                                int[] heightArray = this.heights;
                                // Opcode 0: on plane 0 the height comes from baseTerrainHeight at
                                // the offset cell coordinates; higher planes take the cell below
                                // minus 240.
                                if (plane == 0) {
                                    heightArray[index] = (-ObjectManager.baseTerrainHeight(originX + 932731 + x, originY + 556238 + y)) * 8;
                                } else {
                                    heightArray[index] = heightArray[index - 4096] - 240;
                                }
                                break;
                            } else if (opcode == 1) {
                                // Opcode 1 reads a height byte, with 0 and 1 both taken as 0, and
                                // subtracts it times 8 from the cell below (or from 0 on plane 0).
                                // Over -800, a byte of 30 gives -1040.
                                int readUByte3 = packetBuffer.readUByte();
                                if (readUByte3 <= 1) {
                                    readUByte3 = 0;
                                }
                                int[] heightArray = this.heights;
                                heightArray[index] = (plane == 0 ? 0 : heightArray[index - 4096]) - (readUByte3 * 8);
                                break;
                            } else if (opcode <= 49) {
                                this.tileIds[index] = (short) packetBuffer.readUnsignedShort();
                                int shape = opcode - 2;
                                this.rotations[index] = (byte) (shape / 4);
                                this.orientations[index] = (byte) (shape & 3);
                                byte[] flagArray = this.flags;
                                flagArray[index] = (byte) (flagArray[index] | 1);
                            } else if (opcode <= 81) {
                                // Opcodes 50 to 81 give shades 1 to 32; opcodes 82 and up give
                                // type opcode - 81 and set flag bit 2.
                                this.shades[index] = (byte) (opcode - 49);
                            } else {
                                this.tileTypes[index] = (short) (opcode - 81);
                                byte[] flagArray = this.flags;
                                flagArray[index] = (byte) (flagArray[index] | 2);
                            }
                        }
                    }
                }
            }
        }
    }
}
