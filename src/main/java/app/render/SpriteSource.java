/*
 * Abstracts a drawable sprite that lives in a Texture, giving its vertex data, pixel
 * size and shader region setup, and a dispose hook.
 */
package app.render;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.nio.FloatBuffer;

public interface SpriteSource extends com.badlogic.gdx.utils.Disposable {

    void dispose();

    FloatBuffer getVertexBuffer(boolean baseHd);

    void writeVertices(int offset, float[] target);

    void setRegion(ShaderProgram program);

    int getWidth();

    void updateRegion(ShaderProgram program);

    int getHeight();

    Texture getTexture();
}
