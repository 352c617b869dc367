package com.taldafen.client.model.ground;

/**
 * A tile's world X and Y, the key of GroundFixes; equal coordinates make equal keys.
 */
public record TileRef(int x, int y) {
}
