// Stand-in for the host, Sodium: the options a terrain program is compiled with.
package net.caffeinemc.mods.sodium.client.render.chunk.shader;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public record ChunkShaderOptions(TerrainRenderPass pass) {
    public List<String> defines() {
        List<String> defines = new ArrayList<>();
        if (this.pass.fragmentDiscard) defines.add("USE_FRAGMENT_DISCARD");
        if (this.pass.translucent) defines.add("TRANSLUCENT_PASS");
        return defines;
    }
}
