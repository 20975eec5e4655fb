// Stand-in for the host, Sodium: the result of one section build.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public record ChunkBuildOutput(RenderSection render, int buildFrame, Map<TerrainRenderPass, List<BuiltQuad>> meshes) {
}
