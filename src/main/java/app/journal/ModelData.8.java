/*
 * Holds a triangle mesh's per-vertex and per-face arrays and derives shading colours and per-face
 * texture values from them. computeLighting builds a normal for each triangle from two of its
 * edges, colours flat faces at once, and sums the normals of smooth faces into per-vertex
 * accumulators in parts. With its flag set it then calls bakeVertexColors, which turns those sums
 * into corner colours and drops the accumulators; without the flag a copy is kept in
 * faceColorSets. applyLightmap and setFaceTexture both write into boneLinks and create it sized to
 * triangleCount on first use. setFaceTexture and replaceTexture call clearCaches before changing
 * any face data.
 */
package app.journal;

import animation.Renderable;
import app.loader.OnDemandFetcher;
import app.ui.Rect;
import com.alrevia.obmedex.client.render.terrain.FaceFlags;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

public class ModelData extends Renderable
{
    public static OnDemandFetcher fetcher;
    /**
     * Keyed by modelId; applyLightmap casts each value to ExpiredJob.
     */
    public static final Map itemMetalMaterials;
    public static float[][] transformTable;
    public int modelFlags;
    public int animationId = -2;
    public float fogStart = -1.0F;
    public float scale3 = 1.0F;
    public float depthOffset;
    public boolean enabled;
    public int renderMode;
    public float[][] faceTransforms;
    public int cacheState;
    /**
     * One entry per face, so the length is triangleCount when present; Integer.MIN_VALUE fills
     * entries that applyLightmap has not assigned.
     */
    public int[] faceLabels;
    public int[] boneLinks;
    public int modelId;
    public float[] vertexX;
    public int textureCount;
    public int vertexCount;
    public int triangleCount;
    /**
     * faceVertexA, faceVertexB and faceVertexC give each face's three corners as indices into
     * vertexX, getY and getVertexScale.
     */
    public int[] faceVertexA;
    public int[] faceVertexB;
    public int[] faceVertexC;
    public int[] attrA;
    /**
     * Bit 0 of a face's entry marks it as flat-shaded; when the array is null, every face is
     * smooth.
     */
    public int[] vertexGroups;
    public int[] faceAlphas;
    public int[] facePriorities;
    public int[] altTypesA;
    public int[] altTypesB;
    public int[] altTypesC;
    public Rect[] faceColorSets;

    /**
     * Applies the job only when every guard passes; any mismatch returns without touching
     * boneLinks.
     */
    public final void applyLightmap(byte data[])
    {
        ExpiredJob job = (ExpiredJob)itemMetalMaterials.get(modelId);
        if(job == null || data == null)
            return;
        if(job.triangleCount != triangleCount)
            return;
        if(boneLinks != null && boneLinks.length != triangleCount)
            return;
        // 75 is also the value written into boneLinks below.
        if(FaceFlags.isBlocked(75) || FaceFlags.isSuppressed(75))
            return;
        try
        {
            // Only applied when the SHA-256 of the data matches the expected hash
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte byteHash[] = digest.digest(data);
            StringBuilder builder = new StringBuilder(64);
            // Writes each digest byte as two lowercase hex digits, high nibble first: 0xA3 gives
            // 10 then 3, so "a3". The 32 bytes fill the 64-character builder, so job.hash must be
            // lowercase hex to match.
            int k = byteHash.length;
            for(int l = 0; l < k; l++)
            {
                byte hashByte = byteHash[l];
                builder.append(Character.forDigit((hashByte & 255) >>> 4, 16));
                builder.append(Character.forDigit(hashByte & 15, 16));
            }

            String hash = builder.toString();
            if(!hash.equals(job.hash))
                return;
            boolean hasExpectedFace = false;
            // job.expected is indexed by face. Integer.MIN_VALUE entries are ignored, and every
            // other entry must equal resolveFace for that face.
            for(int expectedIndex = 0; expectedIndex < job.expected.length; expectedIndex++)
            {
                int expectedModelId = job.expected[expectedIndex];
                if(expectedModelId == 0x80000000)
                    continue;
                hasExpectedFace = true;
                if(resolveFace(expectedIndex, true) != expectedModelId)
                    return;
            }

            // A job whose entries are all Integer.MIN_VALUE changes nothing.
            if(!hasExpectedFace)
                return;
            if(boneLinks == null)
            {
                boneLinks = new int[triangleCount];
                Arrays.fill(boneLinks, 0x80000000);
            }
            // This runs only after all checks pass, so either every targeted face gets 75 or none
            // does.
            for(int targetIndex = 0; targetIndex < job.expected.length; targetIndex++)
                if(job.expected[targetIndex] != 0x80000000)
                    boneLinks[targetIndex] = 75;

        }
        catch(NoSuchAlgorithmException e)
        {
            // Without a SHA-256 provider the model stays unchanged.
            return;
        }
    }

    public final void computeLighting(int ambient, int specularPower, int lightX, int lightY, int lightZ, boolean flag)
    {
        // scale is the light vector's length times specularPower/256. For light (0,0,256) and
        // specularPower 256, the result is 256. A zero scale makes the flat-face and baking
        // divisions fail, so it must be nonzero.
        int scale = (int)Math.sqrt(lightX * lightX + lightY * lightY + lightZ * lightZ);
        scale = scale * specularPower >> 8;
        if(altTypesA == null)
        {
            altTypesA = new int[triangleCount];
            altTypesB = new int[triangleCount];
            altTypesC = new int[triangleCount];
        }
        // Existing accumulators are added to, not reset, so a second call without an intervening
        // bake sums the normals twice.
        if(parts == null)
        {
            parts = new Rect[vertexCount];
            for(int i = 0; i < vertexCount; i++)
                parts[i] = new Rect();

        }
        for(int face = 0; face < triangleCount; face++)
        {
            int a = faceVertexA[face];
            int b = faceVertexB[face];
            int c = faceVertexC[face];

            // The start vertex is truncated before subtracting, the result is offset by 1 and
            // truncated, and >>2 divides by 4, rounding down. Taking x values of 10.7 and 2.9
            // gives 10.7-2+1=9.7, then 9, then 2.
            int dx = (int)(vertexX[b] - (int)vertexX[a] + 1.0F);
            dx >>= 2;

            int dy = (int)(getY(b) - (int)getY(a) + 1.0F);
            dy >>= 2;

            int dz = (int)(getVertexScale(b) - (int)getVertexScale(a) + 1.0F);
            dz >>= 2;

            int ix = (int)(vertexX[c] - (int)vertexX[a] + 1.0F);
            ix >>= 2;
            int iy = (int)(getY(c) - (int)getY(a) + 1.0F);
            iy >>= 2;
            int iz = (int)(getVertexScale(c) - (int)getVertexScale(a) + 1.0F);
            iz >>= 2;

            // Face normal from the cross product of two edges
            int vx = dy * iz - iy * dz;
            int vy = dz * ix - dx * iz;
            int vz = dx * iy - ix * dy;
            // Halves all three components together until each lies within ±8192. This keeps the
            // direction and keeps the sum of squares below int overflow, since 3·8192² is about
            // 201 million.
            for(; vx > 8192 || vy > 8192 || vz > 8192 || vx < -8192 || vy < -8192 || vz < -8192; vz >>= 1)
            {
                vx >>= 1;
                vy >>= 1;
            }

            int vw = (int)Math.sqrt(vx * vx + vy * vy + vz * vz);
            // A degenerate face gives length 0, which is forced to 1 so the division below stays
            // defined and the normal stays zero.
            if(vw <= 0)
                vw = 1;
            // Scales the normal to a length of about 256; (0,0,5000) becomes (0,0,256).
            vx = (vx * 256) / vw;
            vy = (vy * 256) / vw;
            vz = (vz * 256) / vw;
            // For smooth faces, adding the normal to all three corners makes a shared vertex
            // average the normals of its neighbouring faces.
            if(vertexGroups == null || (vertexGroups[face] & 1) == 0)
            {
                Rect part = parts[a];
                part.sumX += vx;
                part.sumY += vy;
                part.sumZ += vz;
                part.count++;
                part = parts[b];
                part.sumX += vx;
                part.sumY += vy;
                part.sumZ += vz;
                part.count++;
                part = parts[c];
                part.sumX += vx;
                part.sumY += vy;
                part.sumZ += vz;
                part.count++;
            } else
            {
                int intensity = lightX * vx + lightY * vy + lightZ * vz;
                // Flat faces divide the dot product by 1.5·scale. With normal and light both
                // (0,0,256) and scale 256, that gives 65536/384 = 170, plus ambient.
                intensity = intensity / (scale / 2 + scale) + ambient;
                altTypesA[face] = scaleColor(attrA[face], intensity);
            }
        }
        // Baking consumes parts; the other branch keeps a copy of the sums for later.
        if(flag)
            bakeVertexColors(ambient, scale, lightX, lightY, lightZ);
        else
        {
            // Each accumulator is copied into a new Rect, so later changes to parts do not reach
            // faceColorSets.
            faceColorSets = new Rect[vertexCount];
            for(int j = 0; j < vertexCount; j++)
            {
                Rect rect = parts[j];
                faceColorSets[j] = new Rect();
                faceColorSets[j].sumX = rect.sumX;
                faceColorSets[j].sumY = rect.sumY;
                faceColorSets[j].sumZ = rect.sumZ;
                faceColorSets[j].count = rect.count;
            }

        }
        if(flag)
            computeScaledBounds(-1);
        else
            computeBounds();
    }

    /**
     * Compares only the low 16 bits of each face value but replaces the whole value. With src
     * 0x1234, 0x00031234 becomes dst. When attrA is null, the caches are left alone.
     */
    public final void replaceTexture(int src, int dst)
    {
        if(attrA == null)
            return;
        clearCaches();
        for(int i = 0; i < attrA.length; i++)
            if((attrA[i] & 0xffff) == src)
                attrA[i] = dst;

    }

    /**
     * Expects parts and the altTypes arrays to have been filled by computeLighting.
     */
    public final void bakeVertexColors(int ambient, int scale, int lightX, int lightY, int lightZ)
    {
        for(int k = 0; k < triangleCount; k++)
        {
            int a = faceVertexA[k];
            int b = faceVertexB[k];
            int c = faceVertexC[k];
            if(vertexGroups == null)
            {
                int typeA = attrA[k];
                Rect part = parts[a];
                // Dividing by scale·count averages the summed normals. Each vertex here belongs to
                // a smooth face counted in computeLighting, so count is at least 1.
                int intensity = (lightX * part.sumX + lightY * part.sumY + lightZ * part.sumZ) / (scale * part.count) + ambient;
                altTypesA[k] = scaleColor(typeA, intensity);
                part = parts[b];
                intensity = (lightX * part.sumX + lightY * part.sumY + lightZ * part.sumZ) / (scale * part.count) + ambient;
                altTypesB[k] = scaleColor(typeA, intensity);
                part = parts[c];
                intensity = (lightX * part.sumX + lightY * part.sumY + lightZ * part.sumZ) / (scale * part.count) + ambient;
                altTypesC[k] = scaleColor(typeA, intensity);
            } else
            if((vertexGroups[k] & 1) == 0)
            {
                int typeA = attrA[k];
                Rect part = parts[a];
                int i = (lightX * part.sumX + lightY * part.sumY + lightZ * part.sumZ) / (scale * part.count) + ambient;
                altTypesA[k] = scaleColor(typeA, i);
                part = parts[b];
                i = (lightX * part.sumX + lightY * part.sumY + lightZ * part.sumZ) / (scale * part.count) + ambient;
                altTypesB[k] = scaleColor(typeA, i);
                part = parts[c];
                i = (lightX * part.sumX + lightY * part.sumY + lightZ * part.sumZ) / (scale * part.count) + ambient;
                altTypesC[k] = scaleColor(typeA, i);
            }
        }

        // The next computeLighting allocates fresh accumulators.
        parts = null;
        faceColorSets = null;
    }

    /**
     * Sets type on faces whose value equals index or, for a non-negative index, whose low 16 bits
     * equal it. When scale is given, it also edits those faces' UV rows.
     */
    public final void setFaceTexture(int index, int type, float scale[])
    {
        clearCaches();
        // With no existing values, every face gets type and scale is ignored.
        if(boneLinks == null)
        {
            boneLinks = new int[triangleCount];
            Arrays.fill(boneLinks, type);
            return;
        }
        boolean copied = false;
        for(int i = 0; i < boneLinks.length; i++)
        {
            if(boneLinks[i] != index && (index < 0 || (boneLinks[i] & 0xffff) != index))
                continue;
            if(scale != null && faceTransforms != null)
            {
                if(!copied)
                {
                    // The outer array is cloned once, before the first edit, and each row is
                    // cloned before it changes, so the previous arrays are left untouched.
                    faceTransforms = (float[][])faceTransforms.clone();
                    copied = true;
                }
                if(i < faceTransforms.length)
                {
                    float uv[] = faceTransforms[i];
                    if(uv != null && uv.length >= 6)
                    {
                        // Missing scale entries default to 1, and scale[2] >= 1 turns on swapping.
                        float scaleU = scale.length <= 0 ? 1.0F : scale[0];
                        float scaleV = scale.length <= 1 ? 1.0F : scale[1];
                        boolean rotate = scale.length > 2 && scale[2] >= 1.0F;
                        if(rotate || scaleU != 1.0F || scaleV != 1.0F)
                        {
                            float scaled[] = (float[])uv.clone();
                            faceTransforms[i] = scaled;
                            if(rotate)
                            {
                                // Swaps each (u,v) pair while scaling: (0.2,0.8) with scaleU 2 and
                                // scaleV 1 becomes (1.6,0.2).
                                float p0 = scaled[0];
                                float p2 = scaled[2];
                                float p4 = scaled[4];
                                scaled[0] = scaled[1] * scaleU;
                                scaled[1] = p0 * scaleV;
                                scaled[2] = scaled[3] * scaleU;
                                scaled[3] = p2 * scaleV;
                                scaled[4] = scaled[5] * scaleU;
                                scaled[5] = p4 * scaleV;
                            } else
                            {
                                scaled[0] *= scaleU;
                                scaled[1] *= scaleV;
                                scaled[2] *= scaleU;
                                scaled[3] *= scaleV;
                                scaled[4] *= scaleU;
                                scaled[5] *= scaleV;
                            }
                        }
                    }
                }
            }
            // A matched face gets type even when its UV row is absent or unchanged.
            boneLinks[i] = type;
        }

    }
}
