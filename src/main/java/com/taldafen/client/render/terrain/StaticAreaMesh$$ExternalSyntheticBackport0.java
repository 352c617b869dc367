/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.taldafen.client.render.terrain;

public final class StaticAreaMesh$$ExternalSyntheticBackport0 {}
