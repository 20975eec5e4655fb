// Stand-in for the host, Minecraft: the textures by location; the block atlas is there from the start.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public TextureManager() {
        register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS));
    }

    public synchronized void register(Identifier location, AbstractTexture texture) {
        AbstractTexture old = this.textures.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public synchronized @Nullable AbstractTexture getTexture(Identifier location) {
        return this.textures.get(location);
    }
}
