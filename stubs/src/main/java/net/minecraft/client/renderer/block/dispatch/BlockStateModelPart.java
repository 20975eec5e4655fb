// Stand-in for the host, Minecraft: one part of a block state's model: its quads by cull face (null: never culled).
package net.minecraft.client.renderer.block.dispatch;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public final class BlockStateModelPart {
    private final Map<Direction, List<BakedQuad>> culled;
    private final List<BakedQuad> unculled;

    public BlockStateModelPart(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled) {
        this.culled = new EnumMap<>(Direction.class);
        this.culled.putAll(culled);
        this.unculled = List.copyOf(unculled);
    }

    public List<BakedQuad> getQuads(@Nullable Direction direction) {
        return direction == null ? unculled : culled.getOrDefault(direction, List.of());
    }
}
