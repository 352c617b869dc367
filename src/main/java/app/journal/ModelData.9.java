/*
 * Decodes a packed model definition into per-vertex and per-face arrays, measures the model's
 * extents, and places light attachments relative to it. loadFromDefinition must run first, because
 * it fills the vertex coordinates and face index arrays. computeBounds and computeScaledBounds
 * scan those arrays, and renderAttachmentsScaled averages them. The bounds methods write extentUp,
 * maxY and the three anchor radii, which renderAttachmentsScaled later passes to edgeBlend. Each
 * frame, both render methods walk the attachments list, resolve each entry to a face or node,
 * rotate its offset by the yaw and push the result into the shared LightGrid instance.
 */
package app.journal;

import animation.Renderable;
import com.alrevia.obmedex.client.model.definition.CachedModel;
import geometry.RotationMath;
import java.util.HashMap;
import java.util.List;
import app.lighting.LightGrid;
import app.lighting.LightSource;
import app.lighting.ModelAttachment;
import app.loader.OnDemandFetcher;
import app.mesh.BakedFrame;
import app.mesh.FaceSample;
import render.text.RenderConfig;
import stream.ByteReader;
import app.base.StringUtil;

public class ModelData extends Renderable {
   public static OnDemandFetcher renderState;
   public static float[][] colorTable;
   public int faceCount;
   public int[] indexData;
   public int bankD;
   public int maxY;
   public byte[] colorBytes;
   public int flags;
   public float scaleX2;
   public float scaleX;
   public float scaleY;
   public float scaleZ;
   public int anchorX;
   public int anchorY;
   public int anchorZ;
   public float[] vertexX;
   public int vertexCount;
   public int triangleCount;
   public int[] bankE;
   public int[] bankF;
   public int[] bankG;
   public int[] bankH;
   public int[] faceColors;
   public int[] faceVertexA;
   public int[] faceVertexB;
   public int[] faceVertexC;
   public int[] faceGroups;
   public int[] attrA;
   public int[] faceAlphas;
   public int[] faceSkinTypes;
   public int[] vertexSkinIds;
   public int[] attrD;
   public int colorIndex;
   public int modelId = -1;
   public boolean loaded;
   public int auxCount;
   public int effectCount;
   public int frameCount;
   public int boundsFlags;
   public int boneCount;
   public int colorCount;
   public boolean visible;
   public HashMap animationCache;
   public List attachments;
   /**
    * Lookup from group row and column to a face id. buildVertexIndexes builds it the first time an
    * indexed attachment needs it, and only when faceGroups exists. Otherwise it stays null, and
    * indexed lookups keep the attachment's default id.
    */
   public int[][] faceGroupIndex;
   public boolean enabled;
   public int cachedBestSlot = -1;
   /**
    * A negative value means unset, and renderAttachmentsScaled then gives alpha attachments the
    * full 255. Any other value multiplies 255, so 0.4 gives 102.
    */
   public float fogStart = -1.0F;
   public float scale3 = 1.0F;

   /**
    * Decoding reads one shared byte array through five cursors, each moved to a section offset
    * taken from the definition, so those offsets must match the layout of the data. Optional
    * per-vertex and per-face arrays exist only when their section offset is non-negative, and the
    * later loops test the arrays for null rather than the offsets.
    */
   public final void loadFromDefinition(CachedModel definition) {
      this.loaded = false;
      this.vertexCount = definition.sizeX;
      this.triangleCount = definition.sizeY;
      this.auxCount = definition.offsetX;
      // Vertex storage is sized here, before the decode loop writes positions into it.
      this.allocateVertices(this.vertexCount);
      this.faceVertexA = new int[this.triangleCount];
      this.faceVertexB = new int[this.triangleCount];
      this.faceVertexC = new int[this.triangleCount];
      this.bankE = new int[this.auxCount];
      this.bankF = new int[this.auxCount];
      this.bankG = new int[this.auxCount];
      if (definition.scaleY >= 0) {
         this.faceColors = new int[this.vertexCount];
      }

      if (definition.rotationZ >= 0) {
         this.faceSkinTypes = new int[this.triangleCount];
      }

      if (definition.translateX >= 0) {
         this.attrD = new int[this.triangleCount];
      } else {
         // With no section, the negative offset encodes a count instead: -5 gives colorCount 4,
         // and the byte cast keeps only the low eight bits.
         this.colorCount = (byte)(-definition.translateX - 1);
      }

      if (definition.translateY >= 0) {
         this.faceAlphas = new int[this.triangleCount];
      }

      if (definition.translateZ >= 0) {
         this.faceGroups = new int[this.triangleCount];
      }

      // attrA is always allocated, since every face reads a four-byte int from the first cursor
      // below.
      this.attrA = new int[this.triangleCount];
      ByteReader vertexBuffer = new ByteReader(definition.rawModelData);
      vertexBuffer.position = 0;
      ByteReader deltaXBuffer = new ByteReader(definition.rawModelData);
      deltaXBuffer.position = definition.offsetY;
      ByteReader deltaYBuffer = new ByteReader(definition.rawModelData);
      deltaYBuffer.position = definition.offsetZ;
      ByteReader deltaZBuffer = new ByteReader(definition.rawModelData);
      deltaZBuffer.position = definition.scaleX;
      ByteReader triangleBuffer = new ByteReader(definition.rawModelData);
      triangleBuffer.position = definition.scaleY;
      float x = 0.0F;
      float y = 0.0F;
      float z = 0.0F;

      int deltaX;
      int deltaY;
      int deltaZ;
      // vertex positions are stored as deltas from the previous vertex
      for(int i = 0; i < this.vertexCount; ++i) {
         // Bits 0, 1 and 2 of the flag choose which axes read a signed short. Flag 5 (binary 101)
         // moves X and Z and keeps Y, so a previous x of 10 with delta 5 gives 15.
         int flag = vertexBuffer.readUByte();
         deltaX = (flag & 1) != 0 ? deltaXBuffer.readShort() : 0;
         deltaY = (flag & 2) != 0 ? deltaYBuffer.readShort() : 0;
         deltaZ = (flag & 4) != 0 ? deltaZBuffer.readShort() : 0;
         this.vertexX[i] = x + deltaX;
         this.setVertexU(i, y + deltaY);
         this.setVertexV(i, z + deltaZ);
         // The running totals are read back from the stored values, so the next delta adds to
         // exactly what was stored.
         x = this.vertexX[i];
         y = this.getY(i);
         z = this.getVertexScale(i);
         if (this.faceColors != null) {
            this.faceColors[i] = triangleBuffer.readUByte();
         }
      }

      // The same cursors are reused for the per-face sections, and each optional array consumes
      // one byte per face from its own section.
      vertexBuffer.position = definition.rotationY;
      deltaXBuffer.position = definition.rotationZ;
      deltaYBuffer.position = definition.translateX;
      deltaZBuffer.position = definition.translateY;
      triangleBuffer.position = definition.translateZ;

      for(int face = 0; face < this.triangleCount; ++face) {
         this.attrA[face] = vertexBuffer.readInt();
         if (this.faceSkinTypes != null) {
            int skinType = deltaXBuffer.readUByte();
            // The byte cast makes values above 127 negative, so 200 is stored as -56.
            this.faceSkinTypes[face] = (byte)skinType;
         }

         if (this.attrD != null) {
            this.attrD[face] = deltaYBuffer.readUByte();
         }

         if (this.faceAlphas != null) {
            this.faceAlphas[face] = deltaZBuffer.readUByte();
         }

         if (this.faceGroups != null) {
            this.faceGroups[face] = triangleBuffer.readUByte();
         }
      }

      vertexBuffer.position = definition.scaleZ;
      deltaXBuffer.position = definition.rotationX;
      int vertexIndex = 0;
      int v3 = 0;
      int v1 = 0;
      int v2 = 0;

      // each face either starts a new strip (type 1) or reuses vertices of the previous face
      for(int face = 0; face < this.triangleCount; ++face) {
         // Starting from vertexIndex 0, type 1 with shorts 3, 2, 1 gives the face (3, 5, 6). A
         // following type 2 that reads 1 gives (3, 6, 7), sharing vertices 3 and 6. Any type other
         // than 1 to 4 leaves the face at its zero default, while the cursor still advances by one
         // type byte.
         int type = deltaXBuffer.readUByte();
         if (type == 1) {
            v1 = vertexBuffer.readShort() + vertexIndex;
            v2 = vertexBuffer.readShort() + v1;
            vertexIndex = vertexBuffer.readShort() + v2;
            this.faceVertexA[face] = v1;
            this.faceVertexB[face] = v2;
            this.faceVertexC[face] = vertexIndex;
            v3 = vertexIndex;
         }

         if (type == 2) {
            vertexIndex += vertexBuffer.readShort();
            this.faceVertexA[face] = v1;
            this.faceVertexB[face] = v3;
            this.faceVertexC[face] = vertexIndex;
            v2 = v3;
            v3 = vertexIndex;
         }

         if (type == 3) {
            vertexIndex += vertexBuffer.readShort();
            this.faceVertexA[face] = v3;
            this.faceVertexB[face] = v2;
            this.faceVertexC[face] = vertexIndex;
            v1 = v3;
            v3 = vertexIndex;
         }

         // Type 4 reads only a new third vertex, then swaps v1 and v2 for the faces that follow.
         if (type == 4) {
            v3 = vertexBuffer.readShort() + vertexIndex;
            this.faceVertexA[face] = v2;
            this.faceVertexB[face] = v1;
            this.faceVertexC[face] = v3;
            vertexIndex = v3;
            int v5 = v2;
            v2 = v1;
            v1 = v5;
         }
      }

      vertexBuffer.position = definition.ambient;

      // Each aux entry takes twelve bytes: three ints stored into bankE, bankF and bankG in that
      // order.
      for(int i = 0; i < this.auxCount; ++i) {
         this.bankE[i] = vertexBuffer.readInt();
         this.bankF[i] = vertexBuffer.readInt();
         this.bankG[i] = vertexBuffer.readInt();
      }

      // Clearing the cursor buffers drops their references to the raw array once decoding ends;
      // the definition's own reference is untouched.
      vertexBuffer.buffer = null;
      deltaXBuffer.buffer = null;
      deltaYBuffer.buffer = null;
      deltaZBuffer.buffer = null;
      triangleBuffer.buffer = null;
   }

   /**
    * Scans every vertex for the X and Z minimum and maximum, the largest negative Y (kept as a
    * positive extentUp), the largest positive Y (maxY), and the largest squared horizontal
    * distance. With zero vertices, the min fields keep 999999 and 99999 and the max fields keep
    * -999999 and -99999.
    */
   public final void computeBounds() {
      this.extentUp = 0;
      this.anchorX = 0;
      this.maxY = 0;
      this.effectCount = 999999;
      this.frameCount = -999999;
      this.boundsFlags = -99999;
      this.boneCount = 99999;

      for(int i = 0; i < this.vertexCount; ++i) {
         int x = (int)this.vertexX[i];
         int y = (int)this.getY(i);
         int z = (int)this.getVertexScale(i);
         if (x < this.effectCount) {
            this.effectCount = x;
         }

         if (x > this.frameCount) {
            this.frameCount = x;
         }

         if (z < this.boneCount) {
            this.boneCount = z;
         }

         if (z > this.boundsFlags) {
            this.boundsFlags = z;
         }

         if (-y > this.extentUp) {
            this.extentUp = -y;
         }

         if (y > this.maxY) {
            this.maxY = y;
         }

         int distSq = x * x + z * z;
         if (distSq > this.anchorX) {
            this.anchorX = distSq;
         }
      }

      // A vertex at x 3, z 4 gives 25 and a radius of 5. With extentUp 12, anchorY is 13, and
      // anchorZ adds the radius toward maxY, so maxY 0 makes it 18.
      this.anchorX = (int)Math.sqrt((double)this.anchorX);
      this.anchorY = (int)Math.sqrt((double)(this.extentUp * this.extentUp + this.anchorX * this.anchorX));
      this.anchorZ = this.anchorY + (int)Math.sqrt((double)(this.maxY * this.maxY + this.anchorX * this.anchorX));
   }

   /**
    * Refreshes the attachment lights only when overlays exist and the quality level is at least 1,
    * and each attachment is also filtered by its own minimum quality. Positions come from baked
    * frame samples in atlasData rather than from the model's vertices.
    */
   public final void renderAttachments(BakedFrame atlasData, int haloType, int roomOffsetY, int originX, int yaw, long modelKey, int wallX, int wallZ, int screenQuality) {
      if (this.hasOverlays() && QualitySettings.level >= 1) {
         // The mask wraps any yaw into 0 to 2047, the table index range, so 2049 behaves as 1.
         int yn = yaw & 2047;
         int sin = RenderConfig.sinTable[yn];
         int cos = RenderConfig.cosTable[yn];
         LightGrid glow = LightGrid.INSTANCE;

         for(int idx = 0; idx < this.attachments.size(); ++idx) {
            ModelAttachment defn = (ModelAttachment)this.attachments.get(idx);
            if (defn != null && defn.getMinQuality() <= QualitySettings.level) {
               int faceIdx = defn.getDefaultId();
               if (defn.isIndexed()) {
                  if (this.faceGroupIndex == null && this.faceGroups != null) {
                     this.buildVertexIndexes();
                  }

                  int row = defn.getRow();
                  int col = defn.getColumn();
                  // When the row is in range but lacks the column, the loop below scans forward. A
                  // starting row out of range leaves the default id in place.
                  if (this.faceGroupIndex != null && row >= 0 && row < this.faceGroupIndex.length) {
                     int[] rowArr = this.faceGroupIndex[row];
                     if (rowArr != null && col >= 0 && col < rowArr.length) {
                        faceIdx = rowArr[col];
                     } else {
                        // try up to 32 following rows for one that holds the column
                        for(int step = 0; step < 32; ++step) {
                           ++row;
                           if (row >= 0 && row < this.faceGroupIndex.length) {
                              rowArr = this.faceGroupIndex[row];
                              if (rowArr != null && col >= 0 && col < rowArr.length) {
                                 faceIdx = rowArr[col];
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               // Integer.MIN_VALUE marks an attachment with no position; it is skipped, and later
               // attachments still run.
               if (faceIdx != Integer.MIN_VALUE) {
                  float px = 0.0F;
                  float py = 0.0F;
                  float pz = 0.0F;
                  int alpha = -1;
                  boolean needOffset = true;
                  Transform2D nt = null;
                  if (defn.usesTransform()) {
                     nt = this.getRootNode();
                  }

                  // A root node overrides both the sample position and the attachment's own
                  // offsets.
                  if (nt != null) {
                     py = this.getFaceDepth(nt);
                     px = nt.x;
                     pz = nt.z;
                     needOffset = false;
                  } else if (faceIdx >= 0) {
                     FaceSample nodeCoords = atlasData.findNodeFrame(faceIdx);
                     if (nodeCoords == null) {
                        if (defn.isIndexed()) {
                           // An indexed attachment whose face has no sample is skipped. A
                           // non-indexed one continues at the origin plus its offsets.
                           continue;
                        }
                     } else {
                        px = nodeCoords.x * 0.25F;
                        py = nodeCoords.y * 0.25F;
                        pz = nodeCoords.z * 0.25F;
                        if (defn.usesAlpha()) {
                           // Sample alpha runs from 0 to 1, so 0.5 gives 128; averaged with an
                           // atlasData.offsetX of 64, it gives 96. A zero result falls back to
                           // offsetX further down.
                           alpha = Math.round(nodeCoords.alpha * 255.0F);
                           if (alpha > 0) {
                              alpha = Math.round((alpha + atlasData.offsetX) * 0.5F);
                           }
                        }
                     }
                  } else if (faceIdx == -2) {
                     float edge = edgeBlend(atlasData.scaleX, atlasData.offsetY, atlasData.scaleY, screenQuality);
                     py -= edge;
                     needOffset = false;
                  }

                  if (needOffset) {
                     px += defn.getOffsetX();
                     pz += defn.getOffsetY();
                     py += defn.getOffsetZ();
                  }

                  if (defn.usesAlpha() && alpha <= 0) {
                     alpha = Math.round(atlasData.offsetX);
                  }

                  float localX = px;
                  // Yaw 0 skips the rotation; the 1.5258789E-5 factor is 1/65536 and scales the
                  // products of the table values.
                  if (yn != 0) {
                     localX = StringUtil.blend(px, (float)cos, pz * (float)sin, 1.5258789E-5F);
                     pz = RotationMath.rotate(px, (float)sin, pz * (float)cos, 1.5258789E-5F);
                  }

                  int paletteOverride = this.getFaceColor(faceIdx);
                  // The light key is built from the model key, the attachment index, the base
                  // position and the yaw, so each attachment updates its own entry in the grid.
                  LightSource light = glow.updateLight(this.computeKey(modelKey, idx, haloType, roomOffsetY, originX, yn), (float)haloType + localX, (float)roomOffsetY + py, (float)originX + pz, wallX, defn.getLightFor(paletteOverride), wallZ);
                  defn.applyTo(light, paletteOverride, defn.usesAlpha() ? alpha : -1);
                  defn.updateTransform(light, haloType, roomOffsetY, originX, sin, cos);
               }
            }
         }

      }
   }

   /**
    * Works like computeBounds but multiplies vertices by the scale fields, and keeps only the Y
    * extents and the horizontal radius. Models with 16 or more vertices sample every fourth
    * vertex, so a 40-vertex model reads indices 0, 4, …, 36, and the bounds can miss the vertices
    * in between.
    */
   public final void computeScaledBounds(int minY) {
      this.extentUp = 0;
      this.anchorX = 0;
      this.maxY = 0;
      int step = this.vertexCount < 16 ? 1 : 4;

      for(int i = 0; i < this.vertexCount; i += step) {
         int x = (int)(this.vertexX[i] * this.scaleX);
         int y = (int)(this.getY(i) * this.scaleZ);
         int z = (int)(this.getVertexScale(i) * this.scaleY);
         if (-y > this.extentUp) {
            this.extentUp = -y;
         }

         if (y > this.maxY) {
            this.maxY = y;
         }

         int distSq = z * z + x * x;
         if (distSq > this.anchorX) {
            this.anchorX = distSq;
         }
      }

      // Adding 0.99 before truncating rounds most fractions up: a radius of 5.2 becomes 6, while
      // an exact 5.0 stays 5.
      double dist = Math.sqrt((double)this.anchorX) + 0.99D;
      this.anchorX = (int)dist;
      dist = Math.sqrt((double)(this.extentUp * this.extentUp + this.anchorX * this.anchorX)) + 0.99D;
      this.anchorY = (int)dist;
      dist = Math.sqrt((double)(this.maxY * this.maxY + this.anchorX * this.anchorX)) + 0.99D;
      this.anchorZ = this.anchorY + (int)dist;
      // For minY from 8349 to 8366, extentUp is replaced by 450 after the radii are computed, so
      // anchorY still reflects the measured value.
      if (minY >= 8349 && minY <= 8366) {
         this.extentUp = 450;
      }

   }

   /**
    * Face positions here come from the model's own triangles rather than baked samples. Edge
    * anchoring uses the extents left by computeBounds or computeScaledBounds, so one of those must
    * run first.
    */
   public final void renderAttachmentsScaled(int wallCenterX, int wallCenterZ, int originX, int yaw, long modelKey, int wallX, int wallZ, int screenQuality) {
      if (this.hasOverlays() && QualitySettings.level >= 1) {
         int yn = yaw & 2047;
         int sin = RenderConfig.sinTable[yn];
         int cos = RenderConfig.cosTable[yn];
         LightGrid glow = LightGrid.INSTANCE;

         for(int idx = 0; idx < this.attachments.size(); ++idx) {
            ModelAttachment defn = (ModelAttachment)this.attachments.get(idx);
            if (defn != null && defn.getMinQuality() <= QualitySettings.level) {
               int faceIdx = defn.getDefaultId();
               if (defn.isIndexed()) {
                  if (this.faceGroupIndex == null && this.faceGroups != null) {
                     this.buildVertexIndexes();
                  }

                  int row = defn.getRow();
                  if (this.faceGroupIndex != null && row >= 0 && row < this.faceGroupIndex.length) {
                     int col = defn.getColumn();
                     int[] rowArr = this.faceGroupIndex[row];
                     if (rowArr != null && col >= 0 && col < rowArr.length) {
                        faceIdx = rowArr[col];
                     } else {
                        // A missing column does not scan further rows here; it marks the
                        // attachment as unresolved.
                        faceIdx = Integer.MIN_VALUE;
                     }
                  }
               }

               // Returning ends the whole pass, so attachments after an unresolved one are not
               // updated in this call.
               if (faceIdx == Integer.MIN_VALUE) {
                  return;
               }

               // Face ids at or beyond triangleCount are skipped. Negative ids go on to the
               // root-node, -2 or offset-only paths.
               if (faceIdx < this.triangleCount) {
                  float px = 0.0F;
                  float py = 0.0F;
                  float pz = 0.0F;
                  boolean needOffset = true;
                  Transform2D nt = null;
                  if (defn.usesTransform()) {
                     nt = this.getRootNode();
                  }

                  if (nt != null) {
                     py = this.getFaceDepth(nt);
                     px = nt.x;
                     pz = nt.z;
                     needOffset = false;
                  } else if (faceIdx >= 0) {
                     if (this.faceVertexA == null || this.faceVertexB == null || this.faceVertexC == null) {
                        continue;
                     }

                     int v1 = this.faceVertexA[faceIdx];
                     int v2 = this.faceVertexB[faceIdx];
                     int v3 = this.faceVertexC[faceIdx];
                     // Faces whose vertices fall outside the vertex range are skipped rather than
                     // read.
                     if (v1 < 0 || v1 >= this.vertexCount || v2 < 0 || v2 >= this.vertexCount || v3 < 0 || v3 >= this.vertexCount) {
                        continue;
                     }

                     // centre of the face, scaled down by a further quarter
                     px = (this.vertexX[v1] + this.vertexX[v2] + this.vertexX[v3]) * 0.083333336F;
                     py = (this.getY(v1) + this.getY(v2) + this.getY(v3)) * 0.083333336F;
                     pz = (this.getVertexScale(v1) + this.getVertexScale(v2) + this.getVertexScale(v3)) * 0.083333336F;
                  } else if (faceIdx == -2) {
                     float edge = edgeBlend(this.extentUp, this.maxY, this.anchorX, screenQuality);
                     py -= edge;
                     needOffset = false;
                  }

                  if (needOffset) {
                     px += defn.getOffsetX();
                     pz += defn.getOffsetY();
                     py += defn.getOffsetZ();
                  }

                  float localX = px;
                  if (yn != 0) {
                     localX = StringUtil.blend(px, (float)cos, pz * (float)sin, 1.5258789E-5F);
                     pz = RotationMath.rotate(px, (float)sin, pz * (float)cos, 1.5258789E-5F);
                  }

                  int paletteOverride = this.getFaceColor(faceIdx);
                  long key = this.computeKey(modelKey, idx, wallCenterX, wallCenterZ, originX, yn);
                  int color = -1;
                  // Alpha here comes from fogStart rather than from a sample alpha.
                  if (defn.usesAlpha()) {
                     float fA = 255.0F;
                     if (this.fogStart >= 0.0F) {
                        fA *= this.fogStart;
                     }

                     color = Math.round(fA);
                  }

                  LightSource light = glow.updateLight(key, (float)wallCenterX + localX, (float)wallCenterZ + py, (float)originX + pz, wallX, defn.getLightFor(paletteOverride), wallZ);
                  defn.applyTo(light, paletteOverride, color);
                  defn.updateTransform(light, wallCenterX, wallCenterZ, originX, sin, cos);
               }
            }
         }

      }
   }
}
