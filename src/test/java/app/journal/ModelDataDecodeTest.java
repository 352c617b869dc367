/*
 * Feeds hand-built bytes to the two model decoders: ModelData.fromPrepared for prepared records,
 * and the ModelData constructor for compact data held in a CachedModel's rawModelData. Both
 * builders encode the same three-vertex triangle, so the decoded coordinates can be checked
 * against one table. Each builder also takes a corner index, so the value 3, one past the last
 * vertex, can be fed in to test rejection. One test swaps the static definitionCache for its own
 * map and restores it afterwards.
 */
package app.journal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrevia.obmedex.client.model.definition.CachedModel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;

/** The model decoders, fed bytes in their formats: prepared records and compact models. */
public class ModelDataDecodeTest {
  /**
   * The coordinates are whole numbers, so the compact builder can write them as shorts without
   * losing anything.
   */
  private static final float[][] TRIANGLE = {{0f, 0f, 0f}, {128f, 0f, 0f}, {0f, -128f, 32f}};

  /** A prepared record of one triangle with the given corners and extra bytes at the end. */
  private static byte[] prepared(int[] corners, int trailing) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(0x58525331);
    out.writeInt(1);
    out.writeInt(3); // vertices
    out.writeInt(1); // triangles
    out.writeInt(0); // textured faces
    out.writeInt(77); // model id
    out.writeInt(0);
    out.writeInt(5); // bind pose
    for (float[] vertex : TRIANGLE) {
      for (float value : vertex) {
        out.writeFloat(value);
      }
    }
    // Each corner is written as a one-element int array, a length of 1 followed by the value. The
    // face-colour array below uses the same length-prefixed form, and -1 marks an absent array.
    for (int corner : corners) {
      out.writeInt(1);
      out.writeInt(corner);
    }
    out.writeInt(1); // face colours
    out.writeInt(0x1234);
    for (int i = 0; i < 23; i++) { // the other int arrays are absent
      out.writeInt(-1);
    }
    for (int i = 0; i < 4 + 2 + 1 + 2 + 2; i++) { // byte, float, morph, matrix and normal sections
      out.writeInt(-1);
    }
    // The decoder stores the second of these ints as animLength, which the first test expects to
    // be 96.
    for (int i = 0; i < 23; i++) {
      out.writeInt(i == 1 ? 96 : 0); // the second is the model height
    }
    for (int i = 0; i < 6; i++) {
      out.writeFloat(1f);
    }
    for (int i = 0; i < 6; i++) {
      out.writeBoolean(true);
    }
    out.writeInt(-1); // no texture list
    // Bytes left over after the record make fromPrepared throw instead of ignoring them.
    for (int i = 0; i < trailing; i++) {
      out.writeByte(0);
    }
    return bytes.toByteArray();
  }

  @Test
  public void preparedRecordBuildsTheTriangle() throws IOException {
    ModelData model = ModelData.fromPrepared(prepared(new int[] {0, 1, 2}, 0));

    assertEquals(77, model.modelId);
    assertEquals(3, model.vertexCount);
    assertEquals(1, model.triangleCount);
    assertEquals(128f, model.vertexX[1], 0f);
    assertEquals(-128f, model.getY(2), 0f);
    assertEquals(32f, model.getZ(2), 0f);
    // The third corner array holds the last corner written, 2.
    assertArrayEquals(new int[] {2}, model.faceVertexC);
    assertArrayEquals(new int[] {0x1234}, model.attrA);
    assertEquals(96, model.animLength);
    assertNull(model.altTypesA);
    assertNull(model.groupList);
  }

  @Test
  public void preparedRecordRejectsACornerPastTheVertices() throws IOException {
    try {
      // With 3 vertices the valid corners are 0 to 2, so corner 3 is one past the end.
      ModelData.fromPrepared(prepared(new int[] {0, 1, 3}, 0));
      fail("corner 3 of 3 vertices was accepted");
    } catch (IOException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("vertex"));
    }
  }

  @Test
  public void preparedRecordRejectsTrailingBytes() throws IOException {
    try {
      ModelData.fromPrepared(prepared(new int[] {0, 1, 2}, 4));
      fail("trailing bytes were accepted");
    } catch (IOException expected) {
      assertEquals("trailing prepared rest bytes", expected.getMessage());
    }
  }

  /** One compact ("XCM1") triangle with one colour. */
  private static byte[] compact(int corner) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(0x58434D31);
    out.writeByte(0);
    out.writeShort(3);
    out.writeShort(1);
    for (float[] vertex : TRIANGLE) {
      for (float value : vertex) {
        out.writeShort((int) value);
      }
    }
    // The face corners are written as shorts (0, 1 and the given corner), followed by the colour.
    out.writeShort(0);
    out.writeShort(1);
    out.writeShort(corner);
    out.writeShort(0x1234);
    out.write(new byte[] {0, 0, 0});
    out.writeShort(-1);
    out.writeShort(-1);
    out.writeByte(0);
    return bytes.toByteArray();
  }

  @Test
  public void clearingTheCacheKeepsTheModelsQueuedForPicking() {
    HashMap cache = ModelData.definitionCache;
    // definitionCache is static, so the finally block puts the original map back whether or not
    // the asserts pass.
    ModelData.definitionCache = new HashMap();
    ModelData.definitionCache.put(5, new CachedModel());
    DistanceKey picked = new DistanceKey(1L, 0, 0);
    ModelData.pendingRemoval.add(picked);
    try {
      // A sweep with true removes the definition cached under key 5 but must leave the queued
      // DistanceKey in pendingRemoval.
      ModelData.sweepCache(true);
      assertNull(ModelData.definitionCache.get(5));
      assertTrue(ModelData.pendingRemoval.contains(picked));
    } finally {
      ModelData.clearRecycled();
      ModelData.definitionCache = cache;
    }
  }

  @Test
  public void compactModelIsDecodedByTheConstructor() throws IOException {
    CachedModel definition = new CachedModel();
    definition.rawModelData = compact(2);

    // The constructor decodes rawModelData itself and writes the vertex and triangle counts back
    // into the definition's sizeX and sizeY, here 3 and 1.
    ModelData model = new ModelData(70000, false, definition);

    assertEquals(3, model.vertexCount);
    assertEquals(1, model.triangleCount);
    assertEquals(-128f, model.getY(2), 0f);
    assertArrayEquals(new int[] {0x1234}, model.attrA);
    assertEquals(3, definition.sizeX);
    assertEquals(1, definition.sizeY);
  }

  @Test
  public void compactModelWithACornerPastTheVerticesIsRejected() throws IOException {
    CachedModel definition = new CachedModel();
    definition.rawModelData = compact(3);
    try {
      new ModelData(70000, false, definition);
      fail("corner 3 of 3 vertices was accepted");
    } catch (IllegalArgumentException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("out of range"));
    }
  }
}
