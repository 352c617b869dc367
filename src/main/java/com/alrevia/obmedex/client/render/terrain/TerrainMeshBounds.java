/*
 * Works out where a model sits and how big it draws, so it can be scaled into a view. The
 * two-argument constructor drops hidden, flagged and malformed faces and discards small stray
 * triangles far from the rest of the mesh. It then projects the remaining vertices with a fixed
 * 173 by 120 camera at zoom 1 and maps the projected midpoint back through the inverted transform
 * to get the centre. fitToView and tryFitRegion turn those sizes into a zoom and a clip rectangle,
 * then queue a draw command using a camera from newCamera. The one-argument constructor skips
 * projection and leaves the sizes and view size at zero.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.base.Utils;
import app.journal.ModelData;
import app.journal.Transform2D;
import com.badlogic.gdx.math.Quaternion;
import app.math.Vector3;
import com.badlogic.gdx.math.Matrix4;
import geometry.BoundingBox;

/** Centre, radius and projected size of a {@link ModelData}, used to fit the model into a view. */
public final class TerrainMeshBounds {
    public final ModelData model;
    /** Projected size of the model's used vertices. */
    public final float sizeX;
    /**
     * Measured in projected units at zoom 1. It stays 0 from the one-argument constructor and
     * becomes negative infinity when no vertex is kept.
     */
    public final float sizeY;

    /**
     * The centre is in model coordinates and is what tryFitRegion hands to the camera.
     */
    public final float centerX;
    public final float centerY;
    public final float centerZ;
    public final float radius;

    /**
     * The output size passed on by fitToView is 173 by 120 from the two-argument constructor and 0
     * by 0 from the other.
     */
    public final int viewWidth;
    public final int viewHeight;

    /**
     * Every vertex counts, with no face filtering or projection, and the centre is the midpoint of
     * the axis-aligned box. For example, x running from -4 to 10 gives centerX 3. With zero
     * vertices the opposing infinities sum to NaN, so the centre is NaN.
     */
    public TerrainMeshBounds(ModelData model) {
        this.model = model;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.sizeX = 0.0f;
        this.sizeY = 0.0f;
        float minimumX = Float.POSITIVE_INFINITY;
        float minimumY = Float.POSITIVE_INFINITY;
        float minimumZ = Float.POSITIVE_INFINITY;
        float maximumX = Float.NEGATIVE_INFINITY;
        float maximumY = Float.NEGATIVE_INFINITY;
        float maximumZ = Float.NEGATIVE_INFINITY;
        for (int index = 0; index < model.vertexCount; index++) {
            float x = model.vertexX[index];
            float y = model.getY(index);
            float z = model.getZ(index);
            minimumX = Math.min(minimumX, x);
            minimumY = Math.min(minimumY, y);
            minimumZ = Math.min(minimumZ, z);
            maximumX = Math.max(maximumX, x);
            maximumY = Math.max(maximumY, y);
            maximumZ = Math.max(maximumZ, z);
        }
        centerX = (minimumX + maximumX) * 0.5f;
        centerY = (minimumY + maximumY) * 0.5f;
        centerZ = (minimumZ + maximumZ) * 0.5f;
        // A null array makes computeRadius measure every vertex with plain getY heights, matching
        // the loop above.
        radius = computeRadius(null);
    }

    public TerrainMeshBounds(ModelData definition, boolean compute) {
        model = definition;
        int viewportWidth = 173;
        int viewportHeight = 120;
        viewWidth = viewportWidth;
        viewHeight = viewportHeight;

        // This camera exists only to build the projection matrix; zoom 1 keeps sizeX and sizeY in
        // units that fitToView can divide by.
        AppDirs temporary = newCamera(viewportWidth, viewportHeight);
        temporary.zoom = 1.0f;

        Matrix4 matrix = new Matrix4();
        ListEntry.buildTransform(matrix, new Quaternion(), temporary, 0);

        Vector3 point = new Vector3();
        Vector3 minimum = new Vector3(
                Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY);
        Vector3 maximum = new Vector3(
                Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY);

        // After the first pass, invisible[v] is true for every vertex of a kept face,
        // vertexUsage[v] counts the kept faces using v, and visibleFaces marks the kept faces.
        boolean[] invisible = new boolean[definition.vertexCount];
        int[] vertexUsage = new int[definition.vertexCount];
        boolean[] visibleFaces = new boolean[definition.triangleCount];

        int[] faceAlphas = definition.faceAlphas;
        int[] facePriorities = definition.attrD;
        byte[] faceTypes = definition.faceTypes;
        Transform2D runtime = definition.getRootNode();

        for (int face = 0; face < definition.triangleCount; face++) {
            // A face is skipped when its alpha is 254 or more, when the root node flags it, or
            // when its priority is negative and it has no non-negative type. Arrays shorter than
            // triangleCount count as absent for the faces beyond their end.
            boolean hidden = faceAlphas != null && face < faceAlphas.length && faceAlphas[face] >= 254;
            boolean bounded = runtime != null && runtime.hasFlag(face);
            boolean specialFace = facePriorities != null
                    && face < facePriorities.length
                    && facePriorities[face] < 0
                    && !(faceTypes != null
                            && face < faceTypes.length
                            && faceTypes[face] >= 0);
            if (hidden || bounded || specialFace) {
                continue;
            }

            int a = definition.faceVertexA[face];
            int b = definition.faceVertexB[face];
            int c = definition.faceVertexC[face];
            // Rejecting out-of-range or repeated indices here also keeps every later lookup
            // through a, b and c in bounds, since later passes only visit faces marked in
            // visibleFaces.
            if (a < 0
                    || b < 0
                    || c < 0
                    || a >= definition.vertexCount
                    || b >= definition.vertexCount
                    || c >= definition.vertexCount
                    || a == b
                    || b == c
                    || c == a) {
                continue;
            }

            invisible[a] = invisible[b] = invisible[c] = true;
            vertexUsage[a]++;
            vertexUsage[b]++;
            vertexUsage[c]++;
            visibleFaces[face] = true;
        }

        // The box starts inverted at the infinities so the first extend sets both corners.
        BoundingBox bounds = new BoundingBox();
        bounds.min.setValues(
                Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY);
        bounds.max.setValues(
                Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY);
        bounds.center.setValues(0, 0, 0);
        bounds.extent.setValues(0, 0, 0);

        BoundingBox faceBounds = new BoundingBox();
        Vector3 faceA = new Vector3();
        Vector3 faceB = new Vector3();
        Vector3 faceC = new Vector3();
        Vector3 edgeU = new Vector3();

        // hasArea records whether any isolated triangle was met, and totalArea sums the
        // cross-product lengths of all other kept faces.
        boolean hasArea = false;
        float totalArea = 0;
        for (int face = 0; face < definition.triangleCount; face++) {
            if (!visibleFaces[face]) {
                continue;
            }

            int a = definition.faceVertexA[face];
            int b = definition.faceVertexB[face];
            int c = definition.faceVertexC[face];
            // Every vertex of a kept face has a usage of at least 1, so a sum of exactly 3 means
            // no other kept face touches any of the three vertices.
            if (vertexUsage[a] + vertexUsage[b] + vertexUsage[c] == 3) {
                // A triangle sharing no vertex with others is only examined in the second pass.
                hasArea = true;
                continue;
            }
            loadVertex(definition, a, faceA);
            loadVertex(definition, b, faceB);
            loadVertex(definition, c, faceC);
            bounds.extend(faceA);
            bounds.extend(faceB);
            bounds.extend(faceC);

            edgeU.setValues(faceB.x, faceB.y, faceB.z);
            edgeU.sub(faceA.x, faceA.y, faceA.z);
            faceC.sub(faceA.x, faceA.y, faceA.z);
            edgeU.crs(faceC);
            // The length of AB × AC is twice the triangle's area; a right triangle with legs 3 and
            // 4 adds 12.
            totalArea += edgeU.len();
        }

        // If every kept face is isolated, the main bounds stay empty and totalArea stays 0, so
        // this block is skipped and every isolated triangle is kept.
        if (hasArea && totalArea > 0) {
            // Drop the vertices of small isolated triangles lying outside the slightly grown bounds of the rest.
            float expansion = Math.max(
                    bounds.extent.x,
                    Math.max(bounds.extent.y, bounds.extent.z)) * 0.10f;
            // The growth is 10% of the largest extent, subtracted from min and added to max; a
            // largest extent of 20 grows each side by 2.
            faceA.set(bounds.min);
            faceA.sub(expansion, expansion, expansion);
            faceB.set(bounds.max);
            faceB.add(expansion, expansion, expansion);
            bounds.setBounds(faceA, faceB);

            for (int face = 0; face < definition.triangleCount; face++) {
                if (!visibleFaces[face]) {
                    continue;
                }

                int a = definition.faceVertexA[face];
                int b = definition.faceVertexB[face];
                int c = definition.faceVertexC[face];
                if (vertexUsage[a] + vertexUsage[b] + vertexUsage[c] != 3) {
                    continue;
                }

                loadVertex(definition, a, faceA);
                loadVertex(definition, b, faceB);
                loadVertex(definition, c, faceC);

                // The box is reset for each triangle so that it covers only that triangle's three
                // vertices.
                faceBounds.min.setValues(
                        Float.POSITIVE_INFINITY,
                        Float.POSITIVE_INFINITY,
                        Float.POSITIVE_INFINITY);
                faceBounds.max.setValues(
                        Float.NEGATIVE_INFINITY,
                        Float.NEGATIVE_INFINITY,
                        Float.NEGATIVE_INFINITY);
                faceBounds.center.setValues(0, 0, 0);
                faceBounds.extent.setValues(0, 0, 0);

                faceBounds.extend(faceA);
                faceBounds.extend(faceB);
                faceBounds.extend(faceC);

                // A triangle overlaps the grown bounds when, on every axis, the distance between
                // centres is at most the sum of the half extents; overlapping triangles are always
                // kept.
                boolean sharedCenter = bounds.min.x <= bounds.max.x
                        && bounds.min.y <= bounds.max.y
                        && bounds.min.z <= bounds.max.z
                        && Math.abs(bounds.center.x - faceBounds.center.x) <= bounds.extent.x / 2.0f + faceBounds.extent.x / 2.0f
                        && Math.abs(bounds.center.y - faceBounds.center.y) <= bounds.extent.y / 2.0f + faceBounds.extent.y / 2.0f
                        && Math.abs(bounds.center.z - faceBounds.center.z) <= bounds.extent.z / 2.0f + faceBounds.extent.z / 2.0f;
                if (sharedCenter) {
                    continue;
                }

                edgeU.setValues(faceB.x, faceB.y, faceB.z);
                edgeU.sub(faceA.x, faceA.y, faceA.z);
                faceC.sub(faceA.x, faceA.y, faceA.z);
                edgeU.crs(faceC);
                // A distant triangle is dropped only if it is also small, at under 1% of
                // totalArea; with totalArea 500 the cut-off is 5. Its vertices belong to no other
                // kept face, so unmarking them cannot remove part of the main mesh.
                if (edgeU.len() < totalArea * 0.01f) {
                    invisible[a] = invisible[b] = invisible[c] = false;
                }
            }
        }

        // Only marked vertices are projected, so dropped faces and stray triangles do not widen
        // the measured size.
        for (int vertex = 0; vertex < definition.vertexCount; vertex++) {
            if (!invisible[vertex]) {
                continue;
            }
            loadVertex(definition, vertex, point);
            point.mul(matrix);
            minimum.setValues(
                    Math.min(minimum.x, point.x),
                    Math.min(minimum.y, point.y),
                    Math.min(minimum.z, point.z));
            maximum.setValues(
                    Math.max(maximum.x, point.x),
                    Math.max(maximum.y, point.y),
                    Math.max(maximum.z, point.z));
        }

        // If nothing was marked, maximum minus minimum is negative infinity, which fitToView
        // rejects.
        sizeX = maximum.x - minimum.x;
        sizeY = maximum.y - minimum.y;
        // The point ends as the midpoint of the projected box.
        point.setValues(minimum.x, minimum.y, minimum.z);
        point.lerp(maximum, 0.5f);

        // Invert the matrix in place so the projected centre can be mapped back into model space.
        float[] values = matrix.val;
        // Each local name gives row then column, read from libGDX's column-major val array, so
        // values[row + 4 * column]; m30 is values[3] and m03 is values[12].
        float m30 = values[3];
        float m21 = values[6];
        float m30m21 = m30 * m21;
        float m12 = values[9];
        float m03 = values[12];
        float m20 = values[2];
        float m31 = values[7];
        float m20m31 = m20 * m31;
        float m11 = values[5];
        float m30m11 = m30 * m11;
        float m22 = values[10];
        float m10 = values[1];
        float m10m31 = m10 * m31;
        float det = Utils.multiplyAdd(m10m31, m22, m03,
                m30m21 * m12 * m03 - m20m31 * m12 * m03 - m30m11 * m22 * m03);
        float m20m11 = m20 * m11;
        float m32 = values[11];
        float m20m11m32 = m20m11 * m32;
        float m10m21 = m10 * m21;
        float m10m21m32 = m10m21 * m32;
        float m02 = values[8];
        float m13 = values[13];
        det = Utils.multiplyAdd(m20m31, m02, m13,
                m20m11m32 * m03 + det - m10m21m32 * m03 - m30m21 * m02 * m13);
        float m01 = values[4];
        float m30m01 = m30 * m01;
        det = Utils.multiplyAdd(m30m01, m22, m13, det);
        float m00 = values[0];
        float m00m31 = m00 * m31;
        float m20m01 = m20 * m01;
        float m20m01m32 = m20m01 * m32;
        float m00m21 = m00 * m21;
        float m00m21m32 = m00m21 * m32;
        float m23 = values[14];
        det = Utils.multiplyAdd(m00m31, m12, m23,
                m30m11 * m02 * m23 + (m00m21m32 * m13 + (det - m00m31 * m22 * m13 - m20m01m32 * m13))
                        - m10m31 * m02 * m23 - m30m01 * m12 * m23);
        float m10m01 = m10 * m01;
        float m10m01m32 = m10m01 * m32;
        float m00m11 = m00 * m11;
        float m00m11m32 = m00m11 * m32;
        float m33 = values[15];
        det = Utils.multiplyAdd(m20m01, m12, m33, Utils.multiplyAdd(m10m21, m02, m33,
                m10m01m32 * m23 + det - m00m11m32 * m23 - m20m11 * m02 * m33))
                - m00m21 * m12 * m33;
        float m10m01m22 = m10m01 * m22;
        float m00m11m22 = m00m11 * m22;
        det = m00m11m22 * m33 + (det - m10m01m22 * m33);
        // Only an exact zero throws here, before 1/det could divide by zero; a nearly singular
        // matrix passes and yields very large entries.
        if (det == 0.0f) {
            throw new RuntimeException("non-invertible matrix");
        }
        float m12m23 = m12 * m23;
        float m13m22 = m13 * m22;
        float m13m21 = m13 * m21;
        float m11m23 = m11 * m23;
        float m12m21 = m12 * m21;
        float m11m22 = m11 * m22;
        float inv00 = m11m22 * m33
                + (m13m21 * m32 + (m12m23 * m31 - m13m22 * m31) - m11m23 * m32 - m12m21 * m33);
        float m03m22 = m03 * m22;
        float m02m23 = m02 * m23;
        float m03m21 = m03 * m21;
        float m01m23 = m01 * m23;
        float m02m21 = m02 * m21;
        float m01m22 = m01 * m22;
        float inv01 = m02m21 * m33
                + (m01m23 * m32 + (m03m22 * m31 - m02m23 * m31 - m03m21 * m32)) - m01m22 * m33;
        float m02m13 = m02 * m13;
        float m03m12 = m03 * m12;
        float m03m11 = m03 * m11;
        float m01m13 = m01 * m13;
        float m11m02 = m11 * m02;
        float m01m12 = m01 * m12;
        float inv02 = m01m12 * m33
                + (m03m11 * m32 + (m02m13 * m31 - m03m12 * m31) - m01m13 * m32 - m11m02 * m33);
        float inv03 = m11m02 * m23
                + (m01m13 * m22 + (m03m12 * m21 - m02m13 * m21 - m03m11 * m22)) - m01m12 * m23;
        float m13m20 = m13 * m20;
        float m10m23 = m10 * m23;
        float m12m20 = m12 * m20;
        float m10m22 = m10 * m22;
        float inv10 = m12m20 * m33
                + (m10m23 * m32 + (m13m22 * m30 - m12m23 * m30 - m13m20 * m32)) - m10m22 * m33;
        float m03m20 = m03 * m20;
        float m00m23 = m00 * m23;
        float m02m20 = m02 * m20;
        float m00m22 = m00 * m22;
        float inv11 = m00m22 * m33
                + (m03m20 * m32 + (m02m23 * m30 - m03m22 * m30) - m00m23 * m32 - m02m20 * m33);
        float m03m10 = m03 * m10;
        float m13m00 = m13 * m00;
        float m02m10 = m02 * m10;
        float m00m12 = m00 * m12;
        float inv12 = m02m10 * m33
                + (m32 * m13m00 + (m03m12 * m30 - m02m13 * m30 - m03m10 * m32)) - m00m12 * m33;
        float inv13 = m00m12 * m23
                + (m03m10 * m22 + (m02m13 * m20 - m03m12 * m20) - m22 * m13m00 - m02m10 * m23);
        float inv22 = m33 * m00m11
                + (m03m10 * m31 + (m01m13 * m30 - m03m11 * m30) - m13m00 * m31 - m10m01 * m33);
        float inv23 = m10m01 * m23
                + (m13m00 * m21 + (m03m11 * m20 - m01m13 * m20 - m03m10 * m21)) - m00m11 * m23;
        float inv32 = m31 * m00m12 + (m11m02 * m30 - m30 * m01m12 - m02m10 * m31) + m10m01m32 - m00m11m32;
        float inv33 = m02m10 * m21 + (m01m12 * m20 - m11m02 * m20) - m00m12 * m21 - m10m01m22 + m00m11m22;
        float invDet = 1.0f / det;
        // Each cofactor is scaled by 1/det and written back, so matrix now holds the inverse and
        // the original transform is gone.
        values[0] = inv00 * invDet;
        values[1] = inv10 * invDet;
        values[2] = (m10m21 * m33
                + (m13m20 * m31 + (m11m23 * m30 - m13m21 * m30) - m10m23 * m31 - m20m11 * m33)) * invDet;
        values[3] = (m10m22 * m31 + (m12m21 * m30 - m11m22 * m30 - m12m20 * m31) + m20m11m32 - m10m21m32) * invDet;
        values[4] = inv01 * invDet;
        values[5] = inv11 * invDet;
        values[6] = (m20m01 * m33
                + (m00m23 * m31 + (m03m21 * m30 - m01m23 * m30 - m03m20 * m31)) - m00m21 * m33) * invDet;
        values[7] = (m02m20 * m31 + (m01m22 * m30 - m02m21 * m30) - m00m22 * m31 - m20m01m32 + m00m21m32) * invDet;
        values[8] = inv02 * invDet;
        values[9] = inv12 * invDet;
        values[10] = inv22 * invDet;
        values[11] = inv32 * invDet;
        values[12] = inv03 * invDet;
        values[13] = inv13 * invDet;
        values[14] = inv23 * invDet;
        values[15] = inv33 * invDet;

        // Mapping the projected midpoint back gives the centre of the drawn vertices in model
        // space, not the centre of the raw model box.
        point.mul(matrix);
        this.centerX = point.x;
        centerY = point.y;
        centerZ = point.z;

        // The radius uses the same marked vertices and the same height choice as the projection.
        radius = compute ? computeRadius(invisible) : 0.0f;
    }

    /** Builds the bounds of the model without computing its radius. */
    public static TerrainMeshBounds fromModel(ModelData source) {
        return new TerrainMeshBounds(source, false);
    }

    /**
     * Both constructor passes and the projection read vertices through this, so face filtering and
     * projection agree on the height. The height is getVertexDepth when hasBounds is set and getY
     * otherwise.
     */
    public static void loadVertex(ModelData data, int vertex, Vector3 target) {
        float height =
                data.hasBounds
                        ? data.getVertexDepth(vertex)
                        : data.getY(vertex);
        target.setValues(data.vertexX[vertex], height, data.getZ(vertex));
    }

    /** Scales the model to fit the given rectangle, leaving a margin, and queues it for drawing. */
    public final boolean fitToView(float maximumZoom, int offsetX, int offsetY, int visibleWidth, int visibleHeight) {
        // The larger size must be finite and positive; a model with no kept vertices yields
        // negative infinity here and returns false.
        float largest = Math.max(sizeX, sizeY);
        if (visibleWidth <= 0 || visibleHeight <= 0 || !Float.isFinite(largest) || largest <= 0) {
            return false;
        }
        // The margin is 6% of the shorter side, at least 1, counted on both sides. A 10-wide view
        // gets 2, and a 200 by 100 view gets 12.
        float margin = Math.max(1.0f, Math.min(visibleWidth, visibleHeight) * 0.06f) * 2.0f;
        // For the 200 by 100 case with sizes 94 by 44, this gives min(188 / 94, 88 / 44) = 2. A
        // size of 0 on one axis divides to infinity, and the min then takes the other axis. A
        // margin larger than the view gives a negative zoom and returns false.
        float zoom = Math.min((visibleWidth - margin) / sizeX, (visibleHeight - margin) / sizeY);
        if (zoom <= 0 || !Float.isFinite(zoom)) {
            return false;
        }
        return tryFitRegion(
                offsetX,
                offsetY,
                visibleWidth,
                visibleHeight,
                viewWidth,
                viewHeight,
                zoom,
                maximumZoom);
    }

    /** Queues the model clipped to the given region; returns false if the clipped region is empty. */
    public final boolean tryFitRegion(int regionX, int regionY, int regionWidth, int regionHeight,
            int outputWidth, int outputHeight, float zoom, float maximumZoom) {
        // The camera screen position is the region's centre under integer division, so a region
        // 101 wide starting at x 10 gets screen position 60.
        AppDirs candidate = newCamera(outputWidth, outputHeight);
        candidate.screenX = regionWidth / 2 + regionX;
        candidate.screenY = regionHeight / 2 + regionY;
        candidate.originX = centerX;
        candidate.originY = centerY;
        candidate.originZ = centerZ;
        candidate.zoom = zoom;
        candidate.maximumZoom = maximumZoom;
        candidate.centerX = centerX;
        candidate.centerY = centerY;
        candidate.centerZ = centerZ;
        // fillViewport may set clipped and a clip rectangle; when it does not, the region is used
        // unchanged.
        ListEntry.fillViewport(candidate);

        int left = candidate.clipped ? Math.max(regionX, candidate.clipX) : regionX;
        int top = candidate.clipped ? Math.max(regionY, candidate.clipY) : regionY;
        int right = regionX + regionWidth;
        if (candidate.clipped) {
            right = Math.min(right, candidate.clipX + candidate.clipWidth);
        }
        int bottom = regionY + regionHeight;
        if (candidate.clipped) {
            bottom = Math.min(bottom, candidate.clipY + candidate.clipHeight);
        }
        // The region is intersected with the clip. For example, region (0, 0, 100, 100) and clip
        // (50, 20, 100, 100) give left 50, top 20, right 100 and bottom 100. Nothing is queued
        // when the intersection is empty.
        if (left >= right || top >= bottom) {
            return false;
        }
        // The camera always leaves here clipped to the intersection, even when fillViewport did not
        // clip.
        candidate.clipped = true;
        candidate.clipX = left;
        candidate.clipY = top;
        candidate.clipWidth = right - left;
        candidate.clipHeight = bottom - top;
        TerrainAtlas.enqueueModelCommand(candidate, true);
        return true;
    }

    /**
     * With an array, only vertices marked true are measured, and heights follow loadVertex. With
     * null, all vertices are measured using getY.
     */
    public final float computeRadius(boolean[] invisible) {
        float square = 0.0f;
        for (int index = 0; index < model.vertexCount; index++) {
            if (invisible != null && !invisible[index]) {
                continue;
            }
            // The axis scales are applied as written: x by scaleX, the height by scaleZ and the
            // third coordinate by scaleY.
            float dx = (model.vertexX[index] - centerX) * model.scaleX;
            float dy =
                    (((invisible != null && model.hasBounds)
                                    ? model.getVertexDepth(index)
                                    : model.getY(index))
                            - centerY)
                            * model.scaleZ;
            float dz = (model.getZ(index) - centerZ) * model.scaleY;
            // The largest squared distance is kept and the square root taken once at the end. A
            // single vertex at offset (3, 4, 0) with unit scales gives 5.
            square = Math.max(square, dz * dz + (dy * dy + dx * dx));
        }
        return (float) Math.sqrt(square);
    }

    /**
     * Queues the model turned about its centre by yaw and pitch (2048 units a turn) and scaled by
     * scale, centred in the given rectangle and clipped to it within the current clip. tilt is the
     * portrait light of the draw. Nothing is queued when the clipped rectangle is empty.
     */
    public final void render(int x, int y, int width, int height, int yaw, int pitch, float scale, float tilt) {
        AppDirs command = newCamera(width, height);
        command.screenX = x + width / 2;
        command.screenY = y + height / 2;
        command.rotationX = pitch;
        command.rotationY = yaw;
        command.scale = scale;
        command.originX = centerX;
        command.originY = centerY;
        command.originZ = centerZ;
        command.portraitLight = tilt;
        ListEntry.fillViewport(command);
        int left = command.clipped ? Math.max(x, command.clipX) : x;
        int top = command.clipped ? Math.max(y, command.clipY) : y;
        int right = command.clipped ? Math.min(x + width, command.clipX + command.clipWidth) : x + width;
        int bottom = command.clipped ? Math.min(y + height, command.clipY + command.clipHeight) : y + height;
        if (left >= right || top >= bottom) {
            return;
        }
        command.clipped = true;
        command.clipX = left;
        command.clipY = top;
        command.clipWidth = right - left;
        command.clipHeight = bottom - top;
        TerrainAtlas.enqueueModelCommand(command, true);
    }

    public final AppDirs newCamera(int width, int height) {
        AppDirs camera = new AppDirs(0);
        camera.model = model;
        // Masking keeps the low 11 bits, so sizes run from 0 to 2047; 173 and 120 pass unchanged,
        // while 2100 would become 52.
        camera.height = height & 0x7ff;
        camera.width = width & 0x7ff;
        camera.scaleX = model.scaleX;
        camera.scaleZ = model.scaleZ;
        camera.scaleY = model.scaleY;
        return camera;
    }
}
