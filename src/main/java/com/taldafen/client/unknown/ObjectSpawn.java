/*
 * Plain data record for one object placement, extending Node, with all fields public and set by
 * callers.
 */
package com.taldafen.client.unknown;

import com.taldafen.client.io.cache.Node;

public class ObjectSpawn extends Node{

    public int spawnTick;
    public int despawnTick;
    public int face;
    public int height;
    public int mapId;
    public int objectId;
    public int objectRotation;
    public int objectType;
    public int orientation;
    public int posX;
    public int posY;
    public boolean overwrite = false;
    public int respawnDelay = -1;
}
