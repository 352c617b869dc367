/*
 * A render command that, when run, removes a sprite's cached texture under the shared render lock.
 * It calls the eviction hook only if an entry was actually removed.
 */
package app.sprites;

import com.alrevia.obmedex.client.render.terrain.EventBus;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.RenderCommand;

public final class SpriteEvictTile extends RenderCommand {

    public final WidgetSprite sprite;

    public SpriteEvictTile(WidgetSprite sprite) {
        super();
        this.sprite = sprite;
    }

    @Override
    public void execute(final InterfacePrimitiveRenderer renderer, final int frameNumber) {
        // A null sprite makes this a no-op.
        if (sprite == null) { return; }
        synchronized (EventBus.lock) {
            if (EventBus.spriteTextures.remove(sprite) != null) { EventBus.onSpriteEvicted(sprite); }
        }
    }
}
