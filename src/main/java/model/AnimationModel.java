/*
 * Decodes one model record from a byte array into parallel per-vertex, per-face and
 * per-textured-face arrays on a Renderable subclass. load reads a fixed 23-byte trailer first. Bit
 * 8 of its type byte chooses the path: an unversioned layout, decoded inside a labelled block that
 * either returns or throws, or a versioned layout that also reads a format version, optional skin
 * data and texture entries sized by version. Seven ByteReader cursors share the one array, each
 * set to a section start computed by summing earlier section sizes, so several sections can be
 * read in step within one loop. The counts and raw bytes are also copied into the CachedModel
 * passed in.
 */
package model;

import animation.Renderable;
import com.alrevia.obmedex.client.model.definition.CachedModel;
import app.io.ByteReader;
import java.util.HashMap;
import app.loader.OnDemandFetcher;
import text.Messages;
import app.base.StringUtil;

// Reads a model from raw bytes in either the legacy or the current layout and fills the arrays
// declared in the class.
public class AnimationModel extends Renderable {

    public static OnDemandFetcher renderState;
    public static int[][] sharedRows;
    public static int[] sharedInts;
    /**
     * Second per-bone table, read as signed shorts divided by 4096; it holds boneCount entries.
     */
    public float[] kVFloat;
    public byte[] extraData;
    public int boundsC;
    /**
     * One entry per vertex: the running total of the per-vertex skin counts before that vertex.
     */
    public int[] kVarint;
    public byte[] kVTint;
    public byte[] kVHue;
    public byte[] kVLuminance;
    /**
     * First per-bone table, read as signed shorts divided by 4096; it holds boneCount entries.
     */
    public float[] kVintFloat;
    public float scale3 = 1.0F;
    public int mode;
    /**
     * One byte per textured face: 0 is a simple entry, 1 to 3 are complex entries, and 2 also
     * carries two translation bytes.
     */
    public byte[] faceTypes;
    /**
     * Per-face byte from the weight stream, lowered by one; -1 when the face has no bone link.
     */
    public int[] boneWeights;
    /**
     * Per-face link read as a ushort minus one, so -1 marks a face without a link.
     */
    public int[] boneLinks;
    /**
     * Set from modelStart at the start of load.
     */
    public int modelId;
    public int boneCount;
    public float[] vertexX;
    public int auxCount;
    /**
     * Holds the format version byte; only versioned records set it.
     */
    public int bindPose;
    public int vertexCount;
    public int triangleCount;
    /**
     * Indexed by vertex, not by face: one unsigned byte per vertex, or null when the record has
     * none.
     */
    public int[] faceColors;
    public int[] faceVertexA;
    public int[] faceVertexB;
    public int[] faceVertexC;
    /**
     * Per-face unsigned group byte, 0 to 255, or null when the record has none.
     */
    public int[] faceGroups;
    public int[] attrA;
    /**
     * Per-face alpha, normalised to 0 to 255.
     */
    public int[] faceAlphas;
    /**
     * Per-face signed byte, read only when the record carries per-face type bytes.
     */
    public int[] vertexGroups;
    /**
     * Per-face priority, either read per face or filled with the header's constant mode.
     */
    public int[] attrD;
    public int[] attrE;
    /**
     * attrE, attrF and attrG hold three ushorts per textured face, taken from the simple or
     * complex section by type.
     */
    public int[] attrF;
    public int[] attrG;
    public int[][] animRows;
    public int[] altTypesA;
    /**
     * The bank arrays hold per-textured-face scale, rotation, direction, speed and translation
     * values; whether every face gets its own slot depends on isLargeId.
     */
    public int[] bankD;
    public int[] bankE;
    public int[] bankF;
    public int[] bankG;
    public int[] bankH;
    public int[] bankI;
    public int[] bankJ;
    public int[] animIds;
    public HashMap animationCache;
    public int renderFlags;

    /**
     * Decodes rawModelData into this instance. modelStart acts as the model id: it is stored,
     * passed to isLargeId to decide whether optional arrays exist, quoted in error messages and
     * checked for extra scaling. cachedModel receives the data and the counts. Throws
     * IllegalArgumentException on truncated unversioned data or on a face index outside the vertex
     * range.
     */
    public final void load(byte[] rawModelData, int modelStart, CachedModel cachedModel) {
        this.modelId = modelStart;
        // Seven cursors over the same array. Within each loop every cursor sits on a different
        // section, so all positions are set before a loop and reset between loops.
        ByteReader buffer = new ByteReader(rawModelData);
        ByteReader oData = new ByteReader(rawModelData);
        ByteReader pData = new ByteReader(rawModelData);
        ByteReader hData = new ByteReader(rawModelData);
        ByteReader tData = new ByteReader(rawModelData);
        ByteReader fData = new ByteReader(rawModelData);
        ByteReader rData = new ByteReader(rawModelData);
        // The header sits in the last 23 bytes of the data.
        buffer.position = rawModelData.length - 23;
        // Reading two ushorts and two bytes leaves the cursor at length - 17. The versioned path
        // counts on this position below.
        int vertexCount = buffer.readUnsignedShort();
        int triangleCount = buffer.readUnsignedShort();
        int texturedTriangleCount = buffer.readUnsignedByte();
        int typeCode = buffer.readUnsignedByte();
        // Bit 1 marks per-face type bytes, bit 8 marks the versioned layout, and bit 0x80 marks an
        // info block found relative to the end; no other bits are tested.
        int faceTypeBit = typeCode & 1;
        boolean hasFaceTypes;
        if (faceTypeBit == 1) {
            hasFaceTypes = true;
        } else {
            hasFaceTypes = false;
        }
        boolean priority;
        if ((typeCode & 8) == 8) {
            priority = true;
        } else {
            priority = false;
        }
        boolean useFaceTypes = faceTypeBit == 1;
        boolean hasInfo;
        if ((typeCode & 0x80) == 128) {
            hasInfo = true;
        } else {
            hasInfo = false;
        }
        // Running X coordinate shared by both paths. It starts at zero, so the first vertex's
        // delta is its absolute X.
        float previousX = 0.0F;
        // Any record without bit 8 takes this branch, which always ends in a return or a throw.
        // Code after it therefore runs only for the versioned layout.
        if (!priority) {
            // Layout without a version byte.
            buffer = new ByteReader(rawModelData);
            oData = new ByteReader(rawModelData);
            pData = new ByteReader(rawModelData);
            hData = new ByteReader(rawModelData);
            tData = new ByteReader(rawModelData);
            fData = new ByteReader(rawModelData);
            rData = new ByteReader(rawModelData);
            // The trailer is read again from scratch. The type byte is read once more, but only
            // its low bit is kept.
            buffer.position = rawModelData.length - 23;
            vertexCount = buffer.readUnsignedShort();
            triangleCount = buffer.readUnsignedShort();
            texturedTriangleCount = buffer.readUnsignedByte();
            // No version byte precedes these flags here, so they follow the type byte directly.
            boolean hasTriangleTypes = (buffer.readUnsignedByte() & 1) == 1;
            int priorityMode = buffer.readUnsignedByte();
            int alphaFlag = buffer.readUnsignedByte();
            int faceGroupFlag = buffer.readUnsignedByte();
            int boneLinkFlag = buffer.readUnsignedByte();
            int faceColorFlag = buffer.readUnsignedByte();
            int xDataLength = buffer.readUnsignedShort();
            int yDataLength = buffer.readUnsignedShort();
            int zDataLength = buffer.readUnsignedShort();
            int faceDataLength = buffer.readUnsignedShort();
            int boneWeightDataLength = buffer.readUnsignedShort();
            // Every break decode out of this block falls through to the incomplete-model
            // exception; the normal end returns.
            decode: {
                int simpleCount;
                int complexCount;
                int animatedCount;
                // Texture types fill the first texturedTriangleCount bytes of the data. Types 1 to
                // 3 each use one complex entry and type 2 also needs translation bytes, so these
                // counts size the texture sections. For example, types 0, 2, 1 give simple 1,
                // complex 2 and animated 1.
                if (texturedTriangleCount > 0) {
                    faceTypes = new byte[texturedTriangleCount];
                    buffer.position = 0;
                    simpleCount = 0;
                    complexCount = 0;
                    animatedCount = 0;
                    for (int index = 0; index < texturedTriangleCount; index++) {
                        // Stops with the incomplete-model exception once fewer than two bytes
                        // remain.
                        if (buffer.position >= buffer.payload.length - 1) {
                            break decode;
                        }
                        byte type = buffer.readByte();
                        faceTypes[index] = type;
                        if (type == 0) {
                            simpleCount++;
                        }
                        if (type >= 1 && type <= 3) {
                            complexCount++;
                        }
                        if (type == 2) {
                            animatedCount++;
                        }
                    }
                } else {
                    simpleCount = 0;
                    complexCount = 0;
                    animatedCount = 0;
                }
                // Offsets are running sums of section sizes in file order: type bytes, vertex flag
                // bytes, optional per-face types, face layouts, optional priorities, groups,
                // colors and alphas, then index data. For example, 2 textured faces, 10 vertices
                // and 4 triangles with triangle types put vertex groups at 12, layouts at 16 and
                // priorities at 20.
                int vertexGroupOffset = texturedTriangleCount + vertexCount;
                int faceLayoutOffset;
                if (hasTriangleTypes) {
                    faceLayoutOffset = vertexGroupOffset + triangleCount;
                } else {
                    faceLayoutOffset = vertexGroupOffset;
                }
                int attrDOffset = faceLayoutOffset + triangleCount;
                int offset;
                if (priorityMode == 255) {
                    offset = attrDOffset + triangleCount;
                } else {
                    offset = attrDOffset;
                }
                int faceGroupOffset = offset;
                if (faceGroupFlag == 1) {
                    offset += triangleCount;
                }
                int faceColorOffset = offset;
                if (faceColorFlag == 1) {
                    offset += vertexCount;
                }
                int faceAlphaOffset = offset;
                if (alphaFlag == 1) {
                    offset += triangleCount;
                }
                int faceIndexOffset = offset;
                // The index data length comes from the trailer. Bone links take two bytes per face
                // when present.
                int boneLinkOffset = faceIndexOffset + faceDataLength;
                int boneWeightOffset;
                if (boneLinkFlag == 1) {
                    boneWeightOffset = triangleCount * 2 + boneLinkOffset;
                } else {
                    boneWeightOffset = boneLinkOffset;
                }
                int attrAOffset = boneWeightOffset + boneWeightDataLength;
                // Two bytes per face for attrA come before the three coordinate streams, whose
                // lengths come from the trailer.
                int vertexXOffset = triangleCount * 2 + attrAOffset;
                int vertexYOffset = vertexXOffset + xDataLength;
                int vertexZOffset = vertexYOffset + yDataLength;
                int simpleTextureOffset = vertexZOffset + zDataLength;
                // Simple entries are three ushorts (6 bytes). Complex entries use 6 bytes in the
                // mapping section and 6 in the scale section, then one byte each for rotation and
                // direction, then the speed bytes.
                int complexTextureOffset = simpleCount * 6 + simpleTextureOffset;
                int complexSize = complexCount * 6;
                int textureScaleOffset = complexTextureOffset + complexSize;
                int textureRotationOffset = textureScaleOffset + complexSize;
                int textureDirectionOffset = textureRotationOffset + complexCount;
                int textureSpeedOffset = textureDirectionOffset + complexCount;
                // Face index, color, priority, alpha and group arrays stay local until the end of
                // the block. They only reach the fields after every index has been checked.
                allocateVertices(vertexCount);
                int[] vertexA = new int[triangleCount];
                int[] vertexB = new int[triangleCount];
                int[] vertexC = new int[triangleCount];
                int[] vertexColors;
                // When isLargeId(modelStart) holds and there is no color section, no color array
                // exists and the vertex loop reads no colors.
                if (isLargeId(modelStart) && faceColorFlag != 1) {
                    vertexColors = null;
                } else {
                    vertexColors = new int[vertexCount];
                }
                // Priorities and alphas always get an array; alphas stay zero unless the alpha
                // flag is set.
                int[] priorities = new int[triangleCount];
                int[] alphas = new int[triangleCount];
                int[] groups;
                if (isLargeId(modelStart) && faceGroupFlag != 1) {
                    groups = null;
                } else {
                    groups = new int[triangleCount];
                }
                if (faceColorFlag == 1) {
                    vertexColors = new int[vertexCount];
                }
                if (hasTriangleTypes) {
                    vertexGroups = new int[triangleCount];
                }
                if (priorityMode == 255) {
                    priorities = new int[triangleCount];
                }
                if (alphaFlag == 1) {
                    alphas = new int[triangleCount];
                }
                if (faceGroupFlag == 1) {
                    groups = new int[triangleCount];
                }
                if (boneLinkFlag == 1) {
                    boneLinks = new int[triangleCount];
                }
                // Weights are only created alongside links, because the face loop tests boneLinks
                // before it reads a weight.
                if (boneLinkFlag == 1 && texturedTriangleCount > 0) {
                    this.boneWeights = new int[triangleCount];
                }
                attrA = new int[triangleCount];
                int[] texScaleX;
                int[] texScaleY;
                int[] texScaleZ;
                byte[] texRotation;
                byte[] texDirection;
                byte[] texSpeed;
                byte[] texTransU;
                byte[] texTransV;
                // Arrays for a type are created only when some face needs them. Any face of type 1
                // to 3 makes complexCount positive and type 2 makes animatedCount positive, so the
                // texture loop never meets a null array.
                if (texturedTriangleCount > 0) {
                    attrE = new int[texturedTriangleCount];
                    attrF = new int[texturedTriangleCount];
                    this.attrG = new int[texturedTriangleCount];
                    if (complexCount > 0) {
                        texScaleX = new int[texturedTriangleCount];
                        texScaleY = new int[texturedTriangleCount];
                        texScaleZ = new int[texturedTriangleCount];
                        texRotation = new byte[texturedTriangleCount];
                        texDirection = new byte[texturedTriangleCount];
                        texSpeed = new byte[texturedTriangleCount];
                    } else {
                        texSpeed = null;
                        texScaleX = null;
                        texScaleY = null;
                        texScaleZ = null;
                        texRotation = null;
                        texDirection = null;
                    }
                    if (animatedCount > 0) {
                        texTransU = new byte[texturedTriangleCount];
                        texTransV = new byte[texturedTriangleCount];
                    } else {
                        texTransV = null;
                        texTransU = null;
                    }
                } else {
                    texTransV = null;
                    texScaleX = null;
                    texSpeed = null;
                    texScaleY = null;
                    texScaleZ = null;
                    texRotation = null;
                    texDirection = null;
                    texTransU = null;
                }
                // Vertex flag bytes start right after the texture type bytes.
                buffer.position = texturedTriangleCount;
                oData.position = vertexXOffset;
                pData.position = vertexYOffset;
                hData.position = vertexZOffset;
                tData.position = faceColorOffset;
                float previousY = 0.0F;
                float previousZ = 0.0F;
                // Bits 1, 2 and 4 of each vertex's flag byte say whether an X, Y or Z delta is
                // read. A missing delta is zero, so that coordinate repeats the previous one. For
                // example, previous X 10, flag 1 and delta -4 give X 6.
                for (int vertex = 0; vertex < vertexCount; vertex++) {
                    int flags = buffer.readUnsignedByte();
                    int dx;
                    if ((flags & 1) != 0) {
                        // Only the X stream is checked for running out; a short X stream ends with
                        // the incomplete-model exception.
                        if (oData.position >= oData.payload.length - 1) {
                            break decode;
                        }
                        dx = oData.readSmart();
                    } else {
                        dx = 0;
                    }
                    int dy = (flags & 2) != 0 ? pData.readSmart() : 0;
                    int dz;
                    if ((flags & 4) != 0) {
                        dz = hData.readSmart();
                    } else {
                        dz = 0;
                    }
                    vertexX[vertex] = previousX + dx;
                    setVertexU(vertex, previousY + dy);
                    setVertexV(vertex, previousZ + dz);
                    previousX = vertexX[vertex];
                    // Running Y and Z are read back after the setters, so the next delta builds on
                    // whatever value was stored.
                    previousY = getY(vertex);
                    previousZ = getVertexScale(vertex);
                    if (vertexColors != null) {
                        // Colors are one unsigned byte per vertex, read in vertex order.
                        vertexColors[vertex] = tData.readUnsignedByte();
                    }
                }
                // The second pass walks the faces with each cursor on its own per-face section, so
                // all of one face's attributes are read together.
                buffer.position = attrAOffset;
                oData.position = vertexGroupOffset;
                pData.position = attrDOffset;
                hData.position = faceAlphaOffset;
                tData.position = faceGroupOffset;
                fData.position = boneLinkOffset;
                rData.position = boneWeightOffset;
                for (int face = 0; face < triangleCount; face++) {
                    attrA[face] = buffer.readUnsignedShort();
                    if (hasTriangleTypes) {
                        vertexGroups[face] = oData.readByte();
                    }
                    if (priorityMode == 255) {
                        priorities[face] = pData.readByte();
                    }
                    if (alphaFlag == 1) {
                        // Alpha bytes are read signed and moved into 0 to 255, so a stored -1
                        // becomes 255.
                        int alpha = hData.readByte();
                        alphas[face] = alpha;
                        if (alpha < 0) {
                            alpha += 256;
                            alphas[face] = alpha;
                        }
                    }
                    if (faceGroupFlag == 1) {
                        groups[face] = tData.readUnsignedByte();
                    }
                    if (boneLinkFlag == 1) {
                        // Values are stored minus one, so a 0 in the data becomes -1, meaning no
                        // link.
                        boneLinks[face] = fData.readUnsignedShort() - 1;
                    }
                    int[] weights = this.boneWeights;
                    if (weights != null) {
                        // A weight byte is consumed only for linked faces, so the weight stream
                        // holds one byte per linked face. The value is lowered by one and narrowed
                        // to a byte: 0 becomes -1 and 200 becomes -57.
                        if (boneLinks[face] != -1) {
                            weights[face] = (byte) (rData.readUnsignedByte() - 1);
                        } else {
                            weights[face] = -1;
                        }
                    }
                }
                buffer.position = faceIndexOffset;
                oData.position = faceLayoutOffset;
                // Face indices are delta coded against the previous face.
                int last = 0;
                int c = 0;
                int a = 0;
                int b = 0;
                // Layout 1 builds a new triangle from three deltas. Layouts 2 and 3 keep two
                // earlier corners and add one new vertex, and layout 4 swaps a and b and adds one.
                // For example, from last 0, layout 1 with deltas 3, 1, 1 gives (3, 4, 5); then
                // layout 2 with delta 1 gives (3, 5, 6). Any other layout byte reads nothing and
                // leaves the face at zeros.
                for (int face = 0; face < triangleCount; face++) {
                    int layout = oData.readUnsignedByte();
                    if (layout == 1) {
                        a = buffer.readSmart() + last;
                        b = buffer.readSmart() + a;
                        last = buffer.readSmart() + b;
                        vertexA[face] = a;
                        vertexB[face] = b;
                        vertexC[face] = last;
                        c = last;
                    }
                    if (layout == 2) {
                        last += buffer.readSmart();
                        vertexA[face] = a;
                        vertexB[face] = c;
                        vertexC[face] = last;
                        b = c;
                        c = last;
                    }
                    if (layout == 3) {
                        last += buffer.readSmart();
                        vertexA[face] = c;
                        vertexB[face] = b;
                        vertexC[face] = last;
                        a = c;
                        c = last;
                    }
                    if (layout == 4) {
                        last = buffer.readSmart() + last;
                        vertexA[face] = b;
                        vertexB[face] = a;
                        vertexC[face] = last;
                        c = last;
                        int swap = b;
                        b = a;
                        a = swap;
                    }
                }
                // Every corner must index an existing vertex. The first bad face stops the whole
                // load, naming the model id and the face number.
                int face = 0;
                while (face < triangleCount) {
                    int indexA = vertexA[face];
                    if (indexA >= 0 && indexA < vertexCount) {
                        int indexB = vertexB[face];
                        if (indexB >= 0 && indexB < vertexCount) {
                            int indexC = vertexC[face];
                            if (indexC >= 0 && indexC < vertexCount) {
                                face++;
                                continue;
                            }
                        }
                    }
                    throw new IllegalArgumentException(Messages.format(modelStart, face, "Invalid 525 face indices: model ",
                            ", face "));
                }
                // Entries follow the order of the type bytes, and each type reads from its own
                // sections, so a simple entry moves only the simple cursor.
                buffer.position = simpleTextureOffset;
                oData.position = complexTextureOffset;
                pData.position = textureScaleOffset;
                hData.position = textureRotationOffset;
                tData.position = textureDirectionOffset;
                fData.position = textureSpeedOffset;
                for (int index = 0; index < texturedTriangleCount; index++) {
                    // Masking makes the type unsigned, so bytes above 127 match no branch and read
                    // nothing.
                    int type = faceTypes[index] & 0xff;
                    if (type == 0) {
                        attrE[index] = buffer.readUnsignedShort();
                        attrF[index] = buffer.readUnsignedShort();
                        this.attrG[index] = buffer.readUnsignedShort();
                    }
                    if (type == 1) {
                        attrE[index] = oData.readUnsignedShort();
                        attrF[index] = oData.readUnsignedShort();
                        this.attrG[index] = oData.readUnsignedShort();
                        texScaleX[index] = pData.readUnsignedShort();
                        texScaleY[index] = pData.readUnsignedShort();
                        texScaleZ[index] = pData.readUnsignedShort();
                        texRotation[index] = hData.readByte();
                        texDirection[index] = tData.readByte();
                        texSpeed[index] = fData.readByte();
                    }
                    // Type 2 takes two translation bytes from the speed stream right after its
                    // speed byte, so speed and translation data alternate per entry.
                    if (type == 2) {
                        attrE[index] = oData.readUnsignedShort();
                        attrF[index] = oData.readUnsignedShort();
                        this.attrG[index] = oData.readUnsignedShort();
                        texScaleX[index] = pData.readUnsignedShort();
                        texScaleY[index] = pData.readUnsignedShort();
                        texScaleZ[index] = pData.readUnsignedShort();
                        texRotation[index] = hData.readByte();
                        texDirection[index] = tData.readByte();
                        texSpeed[index] = fData.readByte();
                        texTransU[index] = fData.readByte();
                        texTransV[index] = fData.readByte();
                    }
                    if (type == 3) {
                        attrE[index] = oData.readUnsignedShort();
                        attrF[index] = oData.readUnsignedShort();
                        this.attrG[index] = oData.readUnsignedShort();
                        texScaleX[index] = pData.readUnsignedShort();
                        texScaleY[index] = pData.readUnsignedShort();
                        texScaleZ[index] = pData.readUnsignedShort();
                        texRotation[index] = hData.readByte();
                        texDirection[index] = tData.readByte();
                        texSpeed[index] = fData.readByte();
                    }
                }
                // A mode other than 255 means there is no per-face priority section, and every
                // face gets this one value.
                if (priorityMode != 255) {
                    for (int index = 0; index < triangleCount; index++) {
                        priorities[index] = priorityMode;
                    }
                }
                // CachedModel receives the source bytes and the three counts. The face arrays
                // become fields only now, after the index check.
                cachedModel.rawModelData = rawModelData;
                cachedModel.sizeX = vertexCount;
                cachedModel.sizeY = triangleCount;
                cachedModel.offsetX = texturedTriangleCount;
                this.faceColors = vertexColors;
                this.attrD = priorities;
                this.faceAlphas = alphas;
                faceGroups = groups;
                this.vertexCount = vertexCount;
                this.triangleCount = triangleCount;
                faceVertexA = vertexA;
                faceVertexB = vertexB;
                faceVertexC = vertexC;
                // Clearing each payload drops the readers' hold on the source array once decoding
                // is done.
                buffer.payload = null;
                oData.payload = null;
                pData.payload = null;
                hData.payload = null;
                tData.payload = null;
                fData.payload = null;
                rData.payload = null;
                return;
            }
            // Reached only through break decode, when the data runs out while reading type bytes
            // or X deltas.
            throw new IllegalArgumentException(StringUtil.concat("Incomplete 525 model: ", modelStart));
        }
        // Only versioned records get here. The counts are stored before any section is decoded, so
        // they stay even if a later read throws.
        cachedModel.rawModelData = rawModelData;
        cachedModel.sizeX = vertexCount;
        cachedModel.sizeY = triangleCount;
        cachedModel.offsetX = texturedTriangleCount;
        // Always true here, because unversioned records returned above. Stepping back 7 from
        // length - 17 lands on length - 24; reading one byte and skipping 6 puts the cursor back
        // at length - 17.
        if (priority) {
            // The format version sits just before the header.
            buffer.position -= 7;
            bindPose = buffer.readUnsignedByte();
            buffer.position += 6;
        }
        // These flags and section lengths have the same order and meaning as in the unversioned
        // trailer.
        int priorityMode = buffer.readUnsignedByte();
        int alphaFlag = buffer.readUnsignedByte();
        int faceGroupFlag = buffer.readUnsignedByte();
        int boneLinkFlag = buffer.readUnsignedByte();
        int faceColorFlag = buffer.readUnsignedByte();
        int xDataLength = buffer.readUnsignedShort();
        int yDataLength = buffer.readUnsignedShort();
        int zDataLength = buffer.readUnsignedShort();
        int faceDataLength = buffer.readUnsignedShort();
        int boneWeightDataLength = buffer.readUnsignedShort();
        // The bank arrays are cleared first, so an instance loaded again with no textured faces
        // ends with nulls, not old data.
        animIds = null;
        bankJ = null;
        bankG = null;
        bankI = null;
        bankH = null;
        bankF = null;
        bankE = null;
        bankD = null;
        int simpleCount;
        int complexCount;
        int animatedCount;
        if (texturedTriangleCount > 0) {
            faceTypes = new byte[texturedTriangleCount];
            int index = 0;
            buffer.position = 0;
            simpleCount = 0;
            complexCount = 0;
            animatedCount = 0;
            for (; index < texturedTriangleCount; index++) {
                byte[] types = faceTypes;
                types[index] = 0;
                byte type = buffer.readByte();
                types[index] = type;
                if (type == 0) {
                    simpleCount++;
                }
                if (type >= 1 && type <= 3) {
                    complexCount++;
                }
                if (type == 2) {
                    animatedCount++;
                }
            }
        } else {
            complexCount = 0;
            animatedCount = 0;
            simpleCount = 0;
        }
        int vertexGroupOffset = texturedTriangleCount + vertexCount;
        int afterVertexGroups;
        if (hasFaceTypes) {
            afterVertexGroups = vertexGroupOffset + triangleCount;
        } else {
            afterVertexGroups = vertexGroupOffset;
        }
        int faceLayoutOffset = typeCode == 1 ? afterVertexGroups + triangleCount : afterVertexGroups;
        int attrDOffset = faceLayoutOffset + triangleCount;
        int offset;
        if (priorityMode == 255) {
            offset = attrDOffset + triangleCount;
        } else {
            offset = attrDOffset;
        }
        int faceGroupOffset = offset;
        if (faceGroupFlag == 1) {
            offset += triangleCount;
        }
        int faceColorOffset = offset;
        if (faceColorFlag == 1) {
            offset += vertexCount;
        }
        int faceAlphaOffset = offset;
        int faceIndexOffset;
        if (alphaFlag == 1) {
            faceIndexOffset = offset + triangleCount;
        } else {
            faceIndexOffset = offset;
        }
        int boneLinkOffset = faceIndexOffset + faceDataLength;
        int boneWeightOffset;
        if (boneLinkFlag == 1) {
            boneWeightOffset = triangleCount * 2 + boneLinkOffset;
        } else {
            boneWeightOffset = boneLinkOffset;
        }
        int attrAOffset = boneWeightOffset + boneWeightDataLength;
        int vertexXOffset = triangleCount * 2 + attrAOffset;
        int vertexYOffset = vertexXOffset + xDataLength;
        int vertexZOffset = vertexYOffset + yDataLength;
        int simpleTextureOffset = vertexZOffset + zDataLength;
        int complexTextureOffset = simpleCount * 6 + simpleTextureOffset;
        int textureScaleOffset = complexCount * 6 + complexTextureOffset;
        // bindPose now holds the version byte read above.
        int version = bindPose;
        // Texture scale entries take 6, 7 or 9 bytes depending on the version.
        int textureRotationOffset = (version != 14 ? version >= 15 ? 9 : 6 : 7) * complexCount + textureScaleOffset;
        int textureDirectionOffset = textureRotationOffset + complexCount;
        int textureSpeedOffset = textureDirectionOffset + complexCount;
        // The texture data end comes from the animated and complex counts and the speed offset;
        // the skin offsets below are added to it.
        int textureDataEnd = StringUtil.scaledSum(animatedCount, 2, complexCount, textureSpeedOffset);
        // Without an info block these default to the data length; they are used only when
        // boneCount is positive.
        int skinOffset = rawModelData.length;
        int skinWeightAOffset = rawModelData.length;
        int skinWeightBOffset = rawModelData.length;
        if (hasInfo) {
            ByteReader info = new ByteReader(rawModelData);
            int dataLength = rawModelData.length;
            // The info block is found from the end: the signed byte at length - 27 adds extra
            // distance before length - 26. Its first ushort is boneCount, and the next two ushorts
            // are sizes added to the texture end to locate the skin section.
            info.position = dataLength - 26 - rawModelData[dataLength - 27];
            this.boneCount = info.readUnsignedShort();
            skinOffset = textureDataEnd + info.readUnsignedShort() + info.readUnsignedShort();
            // Skin layout: one count byte per vertex, then two bytes per bone for the first table,
            // then the second table.
            skinWeightAOffset = skinOffset + vertexCount;
            skinWeightBOffset = this.boneCount * 2 + skinWeightAOffset;
            info.payload = null;
        }
        allocateVertices(vertexCount);
        faceVertexA = new int[triangleCount];
        faceVertexB = new int[triangleCount];
        faceVertexC = new int[triangleCount];
        // Unlike the unversioned path, vertexGroups, priorities and alphas always get full-size
        // arrays here.
        this.faceColors = isLargeId(modelStart) && faceColorFlag != 1 ? null : new int[vertexCount];
        vertexGroups = new int[triangleCount];
        this.attrD = new int[triangleCount];
        this.faceAlphas = new int[triangleCount];
        faceGroups = isLargeId(modelStart) && faceGroupFlag != 1 ? null : new int[triangleCount];
        attrA = new int[triangleCount];
        if (faceColorFlag == 1) {
            this.faceColors = new int[vertexCount];
        }
        if (hasFaceTypes) {
            vertexGroups = new int[triangleCount];
        }
        if (priorityMode == 255) {
            this.attrD = new int[triangleCount];
        }
        if (boneLinkFlag == 1) {
            boneLinks = new int[triangleCount];
        }
        // Weights are also created when bones exist, even with no textured faces.
        if (boneLinkFlag == 1 && (texturedTriangleCount > 0 || this.boneCount > 0)) {
            this.boneWeights = new int[triangleCount];
        }
        if (texturedTriangleCount > 0) {
            attrE = new int[texturedTriangleCount];
            attrF = new int[texturedTriangleCount];
            this.attrG = new int[texturedTriangleCount];
            // Every bank array gets one slot per textured face whenever any textured face exists.
            if (texturedTriangleCount > 0) {
                bankD = new int[texturedTriangleCount];
                bankE = new int[texturedTriangleCount];
                bankF = new int[texturedTriangleCount];
                bankG = new int[texturedTriangleCount];
                bankH = new int[texturedTriangleCount];
                bankI = new int[texturedTriangleCount];
                bankJ = new int[texturedTriangleCount];
                animIds = new int[texturedTriangleCount];
            }
            if (animatedCount > 0) {
                bankJ = new int[texturedTriangleCount];
                animIds = new int[texturedTriangleCount];
            }
        }
        buffer.position = texturedTriangleCount;
        oData.position = vertexXOffset;
        pData.position = vertexYOffset;
        hData.position = vertexZOffset;
        tData.position = faceColorOffset;
        float previousY = 0.0F;
        float previousZ = 0.0F;
        // Same delta decoding as the unversioned path, but without the end-of-stream check on X.
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            int flags = buffer.readUnsignedByte();
            int dx;
            if ((flags & 1) != 0) {
                dx = oData.readSmart();
            } else {
                dx = 0;
            }
            int dy;
            if ((flags & 2) != 0) {
                dy = pData.readSmart();
            } else {
                dy = 0;
            }
            int dz;
            if ((flags & 4) != 0) {
                dz = hData.readSmart();
            } else {
                dz = 0;
            }
            vertexX[vertex] = previousX + dx;
            setVertexU(vertex, previousY + dy);
            setVertexV(vertex, previousZ + dz);
            previousX = vertexX[vertex];
            previousY = getY(vertex);
            previousZ = getVertexScale(vertex);
            int[] colors = this.faceColors;
            if (colors != null) {
                colors[vertex] = tData.readUnsignedByte();
            }
        }
        // kVarint becomes a running prefix of per-vertex counts: each vertex gets the total of the
        // counts before it, so counts 2, 0, 3 give 0, 2, 2.
        if (this.boneCount > 0) {
            buffer.position = skinOffset;
            oData.position = skinWeightAOffset;
            pData.position = skinWeightBOffset;
            kVarint = new int[vertexCount];
            int running = 0;
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                kVarint[vertex] = running;
                running += buffer.readUnsignedByte();
            }
            // These per-face byte arrays are allocated here but not filled.
            kVTint = new byte[triangleCount];
            kVHue = new byte[triangleCount];
            kVLuminance = new byte[triangleCount];
            int count = this.boneCount;
            kVintFloat = new float[count];
            kVFloat = new float[count];
            // Each value is a signed short in 1/4096 units, so 2048 becomes 0.5 and -4096 becomes
            // -1.0.
            for (int index = 0; index < this.boneCount; index++) {
                kVintFloat[index] = oData.readShort() / 4096.0F;
                kVFloat[index] = pData.readShort() / 4096.0F;
            }
        }
        buffer.position = attrAOffset;
        oData.position = vertexGroupOffset;
        pData.position = attrDOffset;
        hData.position = faceAlphaOffset;
        tData.position = faceGroupOffset;
        fData.position = boneLinkOffset;
        rData.position = boneWeightOffset;
        // Attributes are decoded as in the unversioned path but straight into fields. useFaceTypes
        // is the same bit as hasFaceTypes.
        for (int face = 0; face < triangleCount; face++) {
            attrA[face] = buffer.readUnsignedShort();
            if (useFaceTypes) {
                vertexGroups[face] = oData.readByte();
            }
            if (priorityMode == 255) {
                this.attrD[face] = pData.readByte();
            }
            if (alphaFlag == 1) {
                this.faceAlphas[face] = hData.readByte();
                int[] alphas = this.faceAlphas;
                int alpha = alphas[face];
                if (alpha < 0) {
                    alpha += 256;
                    alphas[face] = alpha;
                }
            }
            if (faceGroupFlag == 1) {
                faceGroups[face] = tData.readUnsignedByte();
            }
            if (boneLinkFlag == 1) {
                boneLinks[face] = fData.readUnsignedShort() - 1;
            }
            int[] weights = this.boneWeights;
            if (weights != null) {
                if (boneLinks[face] != -1) {
                    weights[face] = (byte) (rData.readUnsignedByte() - 1);
                } else {
                    weights[face] = -1;
                }
            }
        }
        buffer.position = faceIndexOffset;
        oData.position = faceLayoutOffset;
        // Face indices are delta coded against the previous face.
        int last = 0;
        int c = 0;
        int a = 0;
        int b = 0;
        // Matches the unversioned index loop. Layout 4 stores the new corner in c before last,
        // which gives the same triangle.
        for (int face = 0; face < triangleCount; face++) {
            int layout = oData.readUnsignedByte();
            if (layout == 1) {
                a = buffer.readSmart() + last;
                b = buffer.readSmart() + a;
                last = buffer.readSmart() + b;
                faceVertexA[face] = a;
                faceVertexB[face] = b;
                faceVertexC[face] = last;
                c = last;
            }
            if (layout == 2) {
                last += buffer.readSmart();
                faceVertexA[face] = a;
                faceVertexB[face] = c;
                faceVertexC[face] = last;
                b = c;
                c = last;
            }
            if (layout == 3) {
                last += buffer.readSmart();
                faceVertexA[face] = c;
                faceVertexB[face] = b;
                faceVertexC[face] = last;
                a = c;
                c = last;
            }
            if (layout == 4) {
                c = buffer.readSmart() + last;
                faceVertexA[face] = b;
                faceVertexB[face] = a;
                faceVertexC[face] = c;
                int swap = b;
                b = a;
                a = swap;
                last = c;
            }
        }
        buffer.position = simpleTextureOffset;
        oData.position = complexTextureOffset;
        pData.position = textureScaleOffset;
        hData.position = textureRotationOffset;
        tData.position = textureDirectionOffset;
        fData.position = textureSpeedOffset;
        for (int index = 0; index < texturedTriangleCount; index++) {
            // Only large models keep one entry per textured face.
            int slot;
            // Other models write every entry into slot 0, so after the loop slot 0 holds the
            // values of the last complex face.
            if (!isLargeId(modelStart)) {
                slot = 0;
            } else {
                slot = index;
            }
            int type = faceTypes[index] & 0xff;
            if (type == 0) {
                attrE[index] = buffer.readUnsignedShort();
                attrF[index] = buffer.readUnsignedShort();
                this.attrG[index] = buffer.readUnsignedShort();
            }
            if (type == 1) {
                attrE[index] = oData.readUnsignedShort();
                attrF[index] = oData.readUnsignedShort();
                this.attrG[index] = oData.readUnsignedShort();
                // Before version 14 all three scale values are ushorts. Version 14 widens only the
                // middle one to a medium, and version 15 onward reads three mediums.
                if (bindPose < 15) {
                    bankD[slot] = pData.readUnsignedShort();
                    if (bindPose >= 14) {
                        bankI[slot] = pData.readMedium();
                    } else {
                        bankI[slot] = pData.readUnsignedShort();
                    }
                    bankF[slot] = pData.readUnsignedShort();
                } else {
                    bankD[slot] = pData.readMedium();
                    bankI[slot] = pData.readMedium();
                    bankF[slot] = pData.readMedium();
                }
                // Rotation, direction and speed bytes each come from their own section, in entry
                // order.
                bankG[slot] = hData.readByte();
                bankH[slot] = tData.readByte();
                bankE[slot] = fData.readByte();
            }
            if (type == 2) {
                attrE[index] = oData.readUnsignedShort();
                attrF[index] = oData.readUnsignedShort();
                this.attrG[index] = oData.readUnsignedShort();
                if (bindPose >= 15) {
                    bankD[slot] = pData.readMedium();
                    bankI[slot] = pData.readMedium();
                    bankF[slot] = pData.readMedium();
                } else {
                    bankD[slot] = pData.readUnsignedShort();
                    if (bindPose < 14) {
                        bankI[slot] = pData.readUnsignedShort();
                    } else {
                        bankI[slot] = pData.readMedium();
                    }
                    bankF[slot] = pData.readUnsignedShort();
                }
                bankG[slot] = hData.readByte();
                bankH[slot] = tData.readByte();
                bankE[slot] = fData.readByte();
                // Type 2 adds two more bytes from the speed stream, right after its speed byte.
                bankJ[slot] = fData.readByte();
                animIds[slot] = fData.readByte();
            }
            if (type == 3) {
                attrE[index] = oData.readUnsignedShort();
                attrF[index] = oData.readUnsignedShort();
                this.attrG[index] = oData.readUnsignedShort();
                if (bindPose < 15) {
                    bankD[slot] = pData.readUnsignedShort();
                    if (bindPose < 14) {
                        bankI[slot] = pData.readUnsignedShort();
                    } else {
                        bankI[slot] = pData.readMedium();
                    }
                    bankF[slot] = pData.readUnsignedShort();
                } else {
                    bankD[slot] = pData.readMedium();
                    bankI[slot] = pData.readMedium();
                    bankF[slot] = pData.readMedium();
                }
                bankG[slot] = hData.readByte();
                bankH[slot] = tData.readByte();
                bankE[slot] = fData.readByte();
            }
        }
        // Without a per-face priority section, every face gets the constant mode.
        if (priorityMode != 255) {
            for (int index = 0; index < triangleCount; index++) {
                this.attrD[index] = priorityMode;
            }
        }
        this.vertexCount = vertexCount;
        this.triangleCount = triangleCount;
        // auxCount records the textured face count; only this path sets it.
        auxCount = texturedTriangleCount;
        buffer.payload = null;
        oData.payload = null;
        pData.payload = null;
        hData.payload = null;
        tData.payload = null;
        fData.payload = null;
        rData.payload = null;
        // Every stored coordinate is scaled by a quarter, so 40 becomes 10. The loop covers
        // vertexCount * 3 entries of vertexX, so that array must hold at least that many floats.
        // The unversioned path returns before this step.
        for (int index = 0; index < this.vertexCount * 3; index++) {
            float[] coordinates = vertexX;
            coordinates[index] = (float) (coordinates[index] * 0.25);
        }
        // Two model ids get an extra stretch of 1.2 on the last axis, after the quarter scaling.
        if (modelStart == 546 || modelStart == 11225) {
            scaleXYZ(1.0F, 1.0F, 1.2F);
        }
    }
}
