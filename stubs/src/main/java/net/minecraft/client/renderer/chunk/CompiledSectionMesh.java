// Stand-in for the host, Minecraft: what compiling a section produced: its vertices per layer, the renderers mods added through AddSectionGeometryEvent (and what each wrote), and what those renderers claimed from the game's own mesh.
package net.minecraft.client.renderer.chunk;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

/**
 * @param vertices the layer buffers (game geometry and renderer geometry together)
 * @param quads per layer, all quads in the buffer
 * @param rendererVertices per renderer (in order), the vertices it wrote per layer
 * @param claimedBlocks blocks left out because a renderer's drawsBlock claimed them
 * @param claimedFluids fluid blocks left out because a renderer draws the fluids
 */
public record CompiledSectionMesh(Map<ChunkSectionLayer, ByteBuffer> vertices, Map<ChunkSectionLayer, Integer> quads,
                                  List<AddSectionGeometryEvent.AdditionalSectionRenderer> renderers,
                                  List<Map<ChunkSectionLayer, Integer>> rendererVertices, int claimedBlocks,
                                  int claimedFluids) {
    public int quads(ChunkSectionLayer layer) {
        return quads.getOrDefault(layer, 0);
    }

    public boolean isEmpty() {
        return quads.isEmpty();
    }
}
