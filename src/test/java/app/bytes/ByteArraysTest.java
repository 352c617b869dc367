/*
 * Builds small animation archives byte by byte with DataOutputStream and checks what
 * ByteArrays.unpack makes of them. The frames helper writes a version 1 archive with two types,
 * two groups and two frame slots. The first slot is a pose with clip id 7 and the second is empty.
 * Adding one byte to that archive shows that unread trailing data is refused, as an unknown
 * version is. The last test writes a version 4 clip with one bone and one matrix, and checks the
 * poses that follow the matrix's x translation.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import animation.SkeletalPose;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The packed animation archive, built byte by byte in its layout. */
public class ByteArraysTest {

  /**
   * Every archive here opens with the same four-byte tag and a one-byte version. isPacked accepts
   * data that starts this way, and unpack picks its layout by the version: 1 and 4 are read here,
   * and 9 is refused.
   */
  private static DataOutputStream header(ByteArrayOutputStream bytes, int version) throws IOException {
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes("EMPS");
    out.writeByte(version);
    return out;
  }

  /** Floats stored at eight times their value, as versions 1 and 3 hold them. */
  private static void scaled(DataOutputStream out, float... values) throws IOException {
    out.writeByte(values.length);
    for (float v : values) {
      out.writeFloat(v * 8);
    }
  }

  /** Types 0 and 1, one frame (id 7) using both, then an empty slot. */
  private static byte[] frames(int trailing) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = header(bytes, 1);
    // Type count 2, then the types 0 and 1 that unpacked.types returns.
    out.writeByte(2);
    out.writeByte(0);
    out.writeByte(1);
    out.writeByte(2); // rows
    // Each group is a one-byte length followed by that many shorts, giving {5} and {6, 7} as
    // unpacked.groups.
    out.writeByte(1);
    out.writeShort(5);
    out.writeByte(2);
    out.writeShort(6);
    out.writeShort(7);
    out.writeShort(2); // frame slots
    // Slot 0 has clip id 7.
    out.writeShort(7);
    scaled(out, 1, 2); // z
    out.writeShort(2);
    scaled(out, 3, 4); // x
    // Two bone indices, 0 and 1, so the frame uses both types.
    out.writeByte(2);
    out.writeShort(0);
    out.writeShort(1);
    scaled(out, 5, 6); // y
    // This is the empty slot, and it unpacks to a null pose.
    out.writeShort(0xFFFF);
    // unpack must end exactly on the last of these zero bytes, because frames(1) adds one more
    // byte and is refused as trailing.
    out.writeByte(0);
    out.writeShort(0);
    out.writeByte(0);
    out.writeByte(0);
    out.writeByte(0);
    out.write(new byte[trailing]);
    return bytes.toByteArray();
  }

  @Test
  public void unpacksFramesAndScalesTypeOneOffsets() throws IOException {
    byte[] data = frames(0);
    // True for the built data, false for four bytes that lack the tag.
    assertTrue(ByteArrays.isPacked(data));
    assertFalse(ByteArrays.isPacked(new byte[] {0, 1, 2, 3}));

    ByteArrays unpacked = ByteArrays.unpack(3, data);
    assertArrayEquals(new int[] {0, 1}, unpacked.types);
    assertArrayEquals(new int[][] {{5}, {6, 7}}, unpacked.groups);
    SkeletalPose pose = unpacked.poses[0];
    assertEquals(7, pose.clipId);
    assertEquals(2, pose.frameCount);
    assertArrayEquals(new int[] {0, 1}, pose.boneIndices);
    // Worked example: x is stored as 24 and 32. Entry 0 (type 0) reads 24 / 8 = 3, and entry 1
    // (type 1) reads 32 / 8 / 4 = 1. y goes the same way: 40 and 48 become 5 and 1.5.
    assertArrayEquals(new float[] {3, 1}, pose.boneX, 0f);
    assertArrayEquals(new float[] {5, 1.5f}, pose.boneY, 0f);
    assertArrayEquals(new float[] {1, 0.5f}, pose.boneZ, 0f);
    // A version 1 frame has no hitbox clip.
    assertNull(pose.hitbox);
    assertNull(unpacked.poses[1]);
  }

  @Test
  public void rejectsTrailingBytesAndUnknownVersions() throws IOException {
    try {
      // The same valid archive with one extra zero byte at its end; the message must mention
      // trailing.
      ByteArrays.unpack(3, frames(1));
      fail("trailing byte accepted");
    } catch (IllegalStateException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("trailing"));
    }
    try {
      // Only the tag and version 9. The message must name the version.
      ByteArrays.unpack(3, new byte[] {'E', 'M', 'P', 'S', 9});
      fail("version 9 accepted");
    } catch (IllegalStateException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("version 9"));
    }
  }

  /** One bone at x 10 following one matrix whose x translation is 0 in frame 0 and 5 in frame 1. */
  @Test
  public void skeletalClipPosesFollowTheirMatrix() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = header(bytes, 4);
    out.writeShort(2); // frames
    out.writeShort(1); // bones
    out.writeShort(0); // faces
    out.writeShort(1); // matrices
    out.writeShort(0); // alpha tracks
    out.writeFloat(10);
    out.writeFloat(0);
    out.writeFloat(0);
    out.writeByte(1);
    out.writeShort(0);
    out.writeByte(255);
    // The matrix is 12 values in rows of four. Entries 0, 5 and 10 are 1, and entry 3 is the
    // animated x translation.
    float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
    for (int row = 0; row < 12; row++) {
      // Each value has a flag byte: 0 is followed by one float, and 1 by per-frame bytes.
      if (row == 3) {
        // per frame, four byte planes XORed into a running word: 0.0f then 5.0f (0x40A00000)
        out.writeByte(1);
        out.write(new byte[] {0x00, 0x40, 0x00, (byte) 0xA0, 0, 0, 0, 0});
      } else {
        out.writeByte(0);
        out.writeFloat(identity[row]);
      }
    }
    out.writeInt(0); // corrections

    ByteArrays unpacked = ByteArrays.unpack(12, bytes.toByteArray());
    assertArrayEquals(new int[] {240}, unpacked.types);
    assertEquals(2, unpacked.poses.length);
    // Both frame poses point at one shared clip object.
    assertSame(unpacked.poses[0].hitbox, unpacked.poses[1].hitbox);
    assertEquals(1, unpacked.poses[1].clipId);
    // Under an identity rotation the bone at x 10 would end at 10 plus the translation, yet boneX
    // reads 0 and then 5. The pose therefore holds the bone's movement from its rest position, not
    // where it ends up.
    assertEquals(0f, unpacked.poses[0].hitbox.getPose(0).boneX[0], 0f);
    assertEquals(5f, unpacked.poses[1].hitbox.getPose(1).boneX[0], 0f);
  }
}
