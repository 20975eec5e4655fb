// Stand-in for the host, Minecraft: a texture atlas: sprites stitched side by side (shelf packing, largest first)
// into one power-of-two texture; their u/v follow from their places.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    /** The sprite getSprite answers for names the atlas does not hold. */
    public static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");
    private static final int MAX_MIP_LEVELS = 5;

    private final Identifier location;
    private volatile Map<Identifier, TextureAtlasSprite> sprites = Map.of();
    private volatile TextureAtlasSprite missing;
    private int width;
    private int height;

    public TextureAtlas(Identifier location) {
        this.location = location;
        stitch(List.of());
    }

    /**
     * Lays out these sprites (plus the missing sprite) anew, as a resource reload does: every sprite gets a new place,
     * and the atlas a new texture.
     */
    public synchronized void stitch(Collection<Identifier> names) {
        Set<Identifier> all = new LinkedHashSet<>(names);
        all.add(MISSING);
        List<SpriteContents> contents = new ArrayList<>();
        for (Identifier name : all) {
            contents.add(SpriteContents.load(name));
        }
        contents.sort(Comparator.comparingInt(SpriteContents::height).reversed()
            .thenComparing(Comparator.comparingInt(SpriteContents::width).reversed())
            .thenComparing(c -> c.name().toString()));

        int size = 16;
        int[] places;
        while ((places = pack(contents, size)) == null) {
            size *= 2;
        }
        int used = 0;
        int mips = MAX_MIP_LEVELS;
        for (int i = 0; i < contents.size(); i++) {
            SpriteContents c = contents.get(i);
            used = Math.max(used, places[2 * i + 1] + c.height());
            mips = Math.min(mips, Integer.numberOfTrailingZeros(Math.min(c.width(), c.height())) + 1);
        }
        this.width = size;
        this.height = Math.max(16, Integer.highestOneBit(used - 1) << 1);

        Map<Identifier, TextureAtlasSprite> placed = new LinkedHashMap<>();
        for (int i = 0; i < contents.size(); i++) {
            SpriteContents c = contents.get(i);
            placed.put(c.name(), new TextureAtlasSprite(c, this.width, this.height, places[2 * i], places[2 * i + 1]));
        }
        this.sprites = Collections.unmodifiableMap(placed);
        this.missing = placed.get(MISSING);

        close();
        GpuDevice device = RenderSystem.getDevice();
        this.texture = device.createTexture(this.location::toString, GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST,
            TextureFormat.RGBA8, this.width, this.height, 1, Math.max(1, mips));
        this.textureView = device.createTextureView(this.texture);
    }

    /** Shelf packing into a width of {@code size}; null when the shelves grow taller than the width. */
    private static int[] pack(List<SpriteContents> contents, int size) {
        int[] places = new int[contents.size() * 2];
        int x = 0;
        int y = 0;
        int shelf = 0;
        for (int i = 0; i < contents.size(); i++) {
            SpriteContents c = contents.get(i);
            if (c.width() > size) {
                return null;
            }
            if (x + c.width() > size) {
                y += shelf;
                x = 0;
                shelf = 0;
            }
            places[2 * i] = x;
            places[2 * i + 1] = y;
            x += c.width();
            shelf = Math.max(shelf, c.height());
        }
        return y + shelf > size ? null : places;
    }

    /** The sprite of that name (e.g. minecraft:block/stone), or the missing sprite. */
    public TextureAtlasSprite getSprite(Identifier name) {
        return this.sprites.getOrDefault(name, this.missing);
    }

    public Map<Identifier, TextureAtlasSprite> getTextures() {
        return this.sprites;
    }
}
