/*
 * Per-tile guide values for one chunk: initTile places a tile and resets it to flat, then
 * setNormalFromHeights tilts it from three sampled heights when the tile is active.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.base.StringUtil;

public final class GuideEntry {
    public final int chunkX;
    public final int chunkZ;
    public int pixelX;
    public int pixelY;
    public float scale;
    public float offsetU;
    public float offsetV;
    public float normalX;
    public float normalY;
    public float tangentX;
    public float tangentY;
    public float inverseLength;
    public boolean active;

    public GuideEntry(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    // Derives the slope from three sampled heights; flat or shallow faces get no tilt.
    public final void setNormalFromHeights(float base, float rise, float forward,
                                    int originX, int originY, int rightX, int rightY,
                                    int topX, int topY) {
        // Inactive entries keep whatever initTile set.
        if (!this.active) {
            return;
        }
        float alongX = rightX - originX;
        float alongHeight = rise - base;
        float alongY = rightY - originY;
        float sideX = topX - originX;
        float sideHeight = forward - base;
        float sideY = topY - originY;
        // The gradient (gx, gy) of the plane through the three points comes from Cramer's rule;
        // det is 0 when the points are collinear, and the entry is then reset to flat.
        float det = alongY * sideX - alongX * sideY;
        if (det == 0.0f) {
            this.normalX = 0.0f;
            this.normalY = 0.0f;
            this.tangentX = 0.0f;
            this.inverseLength = 1.0f;
            this.tangentY = 0.0f;
            return;
        }
        float gx = (sideY * alongHeight - alongY * sideHeight) / det;
        float gy = (alongX * sideHeight - alongHeight * sideX) / det;
        float slope = gx * gx + gy * gy;
        // Squared gradients at or under this threshold count as flat.
        if (slope <= 0.2345679f) {
            this.normalX = 0.0f;
            this.normalY = 0.0f;
            this.tangentX = 0.0f;
            this.inverseLength = 1.0f;
            this.tangentY = 0.0f;
            return;
        }
        // normalZ is the cosine of the tilt. Example: origin (0,0), right (1,0) and top (0,1) with
        // heights 0, 1 and 0 give det -1, gx -1, gy 0, slope 1, normalZ about 0.707 and highlight
        // about 0.64 before weightCurve.
        float normalZ = 1.0f / (float)Math.sqrt(slope + 1.0f);
        // highlight rises from 0 at normalZ 0.9 to 1 at 0.6, and is clamped outside that range.
        float highlight = (0.9f - normalZ) / 0.3f;
        if (highlight < 0.0f) {
            highlight = 0.0f;
        } else if (highlight > 1.0f) {
            highlight = 1.0f;
        }
        highlight = StringUtil.weightCurve(highlight, 2.0f, 3.0f, highlight * highlight);
        normalZ = normalZ * highlight / (normalZ + 1.0f);
        this.normalX = -gx * normalZ;
        this.normalY = gy * normalZ;
        float invLen = 1.0f / (float)Math.sqrt(StringUtil.multiplyAdd(slope, highlight, highlight, 1.0f));
        this.inverseLength = invLen;
        this.tangentX = gx * highlight * invLen;
        this.tangentY = gy * highlight * invLen;
    }

    public final void initTile(float scale, int tileX, int tileZ, boolean active) {
        this.pixelX = tileX * 128;
        this.pixelY = tileZ * 128;
        this.scale = scale;
        this.active = active;
        // Offsets are the fractional parts of the scaled world tile position, in [0, 1): chunkX
        // 10, tileX 3 and scale 0.25 give 3.25, so offsetU is 0.25. V uses the negated index of
        // the next row.
        this.offsetU = active ? (this.chunkX + tileX) * scale - (float)Math.floor((this.chunkX + tileX) * scale) : 0.0f;
        this.offsetV = active ? -(this.chunkZ + tileZ + 1) * scale - (float)Math.floor(-(this.chunkZ + tileZ + 1) * scale) : 0.0f;
        this.normalX = 0.0f;
        this.normalY = 0.0f;
        this.tangentX = 0.0f;
        this.inverseLength = 1.0f;
        this.tangentY = 0.0f;
    }
}
