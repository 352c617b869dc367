/*
 * Declares the legacy OpenGL renderer's contract in four groups: lifecycle and frame control,
 * world and model cache state, floor streaming, and 2D UI drawing. Most members take a Client,
 * ModelVBO buffers, or raw sprite, glyph and vertex arrays. Only eight members return a value:
 * five booleans, an int cycle count, a float depth and a ModelVBO.
 */
package com.taldafen.client.view.opengl;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.image.Sprite;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.view.TextDrawingArea;
import com.taldafen.client.view.opengl.gl15.model.ModelVBO;
import com.taldafen.client.view.opengl.model.DrawableModel;

import java.util.List;

/**
 * Entry points of the legacy OpenGL renderer.
 */
public interface LegacyGlRenderer {

    // Lifecycle and frame orchestration.
    void initialize(Client client);
    boolean mayRender(Client client);
    void glReloadShaders();
    void exitError(String errorMessage);
    /**
     * Unlike exitError, returns a boolean, so callers can branch on the result.
     */
    boolean exitOnGLError(String errorMessage);
    void showVersion();
    void drawStart(Client client);
    void drawEnd(Client client);
    int getLastCycleTaken();
    void recomputeUiScaleFromDisplayMode();
    void renderScene();

    // World/model state owned by the legacy path.
    void setDepthBuffer(boolean enabled);
    void glClearFloorVBOs();
    void glClearVBOModels();
    void glMarkVBODeletionCheck();
    void glResetVBOModelDeletion();
    void glHardClearCache();
    void glSoftClearCache();
    void glDeleteSpriteCaches();
    /**
     * Keys are longs, the same type as the key parameter of addSprite and addSpritePixels.
     */
    void glClearSprites(List<Long> keys);
    boolean glIsModelVboCached(long modelId);
    void glOrganizeMapDecorations();
    void glUpdateMapDecorationOffsets(int xOffset, int zOffset);
    /**
     * Takes a load flag before the id, whereas glIsModelVboCached takes only the id.
     */
    boolean glIsModelLoaded(boolean loadOnMissingCache, long modelId);
    /**
     * Only member that returns a ModelVBO, the type that glAddModel, glAddModelShadow and
     * glAddSelectionBufferModel take.
     */
    ModelVBO glLoadAtlasModel(DrawableModel model, boolean vboCachePermission);
    void glProcessAtlasTextures();
    void glReleaseAtlases();
    void beginRenderingWorld(Client client);
    void setFog();
    /**
     * Angles come as yaw, roll, pitch, then height, z, x; glAddSelectionBufferModel orders them x,
     * y, z, then pitch, roll, yaw, so arguments cannot be copied across unchanged.
     */
    void glAddModel(long uid, int yaw, int roll, int pitch, int modelHeight, int z, int x,
                    ModelVBO model, float unknownOne, float unknownTwo, float modelBrightness);
    /**
     * Same parameter list and order as glAddModel.
     */
    void glAddModelShadow(long uid, int yaw, int roll, int pitch, int modelHeight, int z, int x,
                          ModelVBO model, float unknownOne, float unknownTwo, float modelBrightness);
    /**
     * Takes pitch as a double, while the model adders take int angles.
     */
    void endRenderingWorld(Client client, double pitch);
    /**
     * Has no float or height parameters, but adds an int objectId after the model.
     */
    void glAddSelectionBufferModel(long uid, int x, int y, int z, int pitch, int roll, int yaw,
                                   ModelVBO model, int objectId);

    // Floor/terrain streaming.
    void glInitStreamingArrays();
    boolean glFloorColorsLoaded();
    /**
     * This overload takes texture and material ids, three colour-vertex arrays and a burstMode.
     */
    void addFloorVertex(float x, float y, float z, float s, float t, float normalX, float normalY, float normalZ,
                        float alpha, int colorIndex, int texId, int materialId, int blendAlpha, int worldX, int worldZ,
                        int modifier, int[] xColorVertex, int[] yColorVertex, int[] zColorVertex, int worldXPos,
                        int worldZPos, int modifierX, boolean isFaceOrientLightSet, int burstMode);
    /**
     * This overload takes three packed colours and a globalY instead of texture data and colour
     * arrays.
     */
    void addFloorVertex(float x, float y, float z, float s, float t, float nx, float ny, float nz,
                        float faceOpacity, int colA, int colB, int colC, int vertexOpacity, int globalX, int globalZ,
                        int modifier, int globalY);
    /**
     * Corners a to d arrive as x, z, y triples, not x, y, z, and each corner has its own colour
     * and texture id.
     */
    void addFloorQuad(float ax, float az, float ay, float bx, float bz, float by, float cx, float cz, float cy,
                      float dx, float dz, float dy, int colA, int colB, int colC, int colD,
                      int texIdA, int texIdB, int texIdC, int texIdD, int burstMode);
    void glFlushFloorVBOs();

    // 2D UI primitives.
    void addSprite(Sprite sprite, int destX, int destY, int destWidth, int destHeight, int h2a, long key);
    /**
     * Differs from the previous overload only by the trailing float depth, the same type that
     * getSpriteDepth returns.
     */
    void addSprite(Sprite sprite, int destX, int destY, int destWidth, int destHeight, int l, long key,
                   float depth);
    void addSpritePixels(int[] pixels, int destX, int destY, int destWidth, int destHeight, int areaWidth, long key);
    /**
     * Takes sprite data as bytes with separate width and height, unlike the int pixels of
     * addSpritePixels.
     */
    void addBackground(byte[] spritePixels, int spriteWidth, int spriteHeight, int originX, int originY, int areaWidth);
    void addLetter(byte spriteBytes[], int destX, int destY,
                   int destWidth, int destHeight, int spriteScale, char character,
                   TextDrawingArea textDrawingArea);
    /**
     * Adds a shouldDraw flag to the previous overload; the next overload also adds an int opacity.
     */
    void addLetter(byte spriteBytes[], int letterX, int letterY,
                   int letterWidth, int letterHeight, int spriteScale, char character,
                   TextDrawingArea textDrawingArea, boolean shouldDraw);
    void addLetter(byte spriteBytes[], int letterX, int letterY,
                   int letterWidth, int letterHeight, int spriteScale, char character,
                   TextDrawingArea textDrawingArea, boolean shouldDraw, int opacity);
    /**
     * Takes parallel per-face and per-vertex arrays, with triangleCount and vertexCount bounding
     * them; both a long modelId and an int modelID are passed.
     */
    void addModel(float[][] vertices, float[] vertexNormalX, float[] vertexNormalY, float[] vertexNormalZ,
                  int[] modelTrianglesX, int[] modelTrianglesY, int[] modelTrianglesZ,
                  int[] faceGouraudOrHsl, int[] faceTextures, int triangleCount, int vertexCount, int[] faceRenderType,
                  int[][] faceOrientLightSets, int[] faceA, int[] faceB, int[] faceC,
                  int[] faceOrientLightsSetSelectionA, int[] faceOrientLightsSetSelectionB,
                  int[] faceOrientLightsSetSelectionC, byte[] faceAlphaData, int[] faceLight,
                  int[] vertexVskinCodes, int[] modelTextureUCoordinates, int[] modelTextureVCoordinates,
                  int[] modelTextureMCoordinates, int[] topXT, int[] topYT, int[] topZT,
                  int[] topXB, int[] topYB, int[] topZB, int[] ignoreVertexNormals,
                  int[] auxiliaryDataA, int[] auxiliaryDataB,
                  int vertexForwardRenderOffset, int vertexSideRenderOffset, int vertexRotateRenderOffset,
                  long modelId, boolean ignoreSelectBuffer, boolean disableSelectBuffer, int modelID);
    void addBox(int x, int y, int width, int height, int color, Client client);
    /**
     * Same as the previous overload, with an int opacity before the client.
     */
    void addBox(int x, int y, int width, int height, int color, int opacity, Client client);
    void glAddFloor(int regionC, WorldController worldCont, int floorTypeIdx, int floorShapeIdxX, int floorShapeIdxY,
                    boolean debug, boolean isIgnoreGaussianOff);
    float getSpriteDepth();
    void ortho();
    void glOrthoReset();
    void glDrawString(String string, int x, int y, int color, Client client);
    /**
     * Takes two corner points and a line width, unlike addBox, which takes a position plus width
     * and height.
     */
    void glDrawBox(int x1, int y1, int x2, int y2, int lineWidth, Client client);
    void addScrollbarBox(int x1, int y1, int x2, int y2, int borderColor, Client client);
    /**
     * Takes x, y and height directly, unlike addScrollbarBox, which takes two corners.
     */
    void addScrollbarBox2(int x, int y, int yStraightOut, int height, int boxSkinColor, Client client);

}
