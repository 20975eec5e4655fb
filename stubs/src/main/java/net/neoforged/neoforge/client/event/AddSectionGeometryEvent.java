// Stand-in for the host, NeoForge: fired when a section is compiled; mods add renderers that draw into the section's buffers and claim blocks and fluids.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

public class AddSectionGeometryEvent extends Event {
    private final BlockPos sectionOrigin;
    private final Level level;
    private final List<AdditionalSectionRenderer> renderers = new ArrayList<>();

    public AddSectionGeometryEvent(BlockPos sectionOrigin, Level level) {
        this.sectionOrigin = sectionOrigin;
        this.level = level;
    }

    public BlockPos getSectionOrigin() {
        return sectionOrigin;
    }

    public Level getLevel() {
        return level;
    }

    public void addRenderer(AdditionalSectionRenderer renderer) {
        renderers.add(renderer);
    }

    /** The renderers added, in order; the section compiler runs them. */
    public List<AdditionalSectionRenderer> getAdditionalRenderers() {
        return Collections.unmodifiableList(renderers);
    }

    public interface AdditionalSectionRenderer {
        /** True leaves the block out of the section's vanilla mesh. */
        default boolean drawsBlock(BlockGetter level, BlockPos pos, BlockState state) {
            return false;
        }

        /** True leaves the section's fluids out of its vanilla mesh. */
        default boolean drawsFluids() {
            return false;
        }

        /** Called on the section build thread with the section's buffers. */
        void render(SectionRenderingContext context);
    }

    public static final class SectionRenderingContext {
        private final Function<ChunkSectionLayer, VertexConsumer> getOrCreateChunkBuffer;
        private final BlockAndTintGetter region;

        public SectionRenderingContext(Function<ChunkSectionLayer, VertexConsumer> getOrCreateChunkBuffer, BlockAndTintGetter region) {
            this.getOrCreateChunkBuffer = getOrCreateChunkBuffer;
            this.region = region;
        }

        /** The section's buffer of a layer (section-local block coordinates). */
        public VertexConsumer getOrCreateChunkBuffer(ChunkSectionLayer layer) {
            return getOrCreateChunkBuffer.apply(layer);
        }

        /** The blocks around the section being compiled. */
        public BlockAndTintGetter getRegion() {
            return region;
        }
    }
}
