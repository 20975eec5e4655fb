// Stand-in for the host, NeoForge: rewrites a pipeline while the modifier is pushed (RenderSystem.pushPipelineModifier).
package net.neoforged.neoforge.client.pipeline;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

@FunctionalInterface
public interface PipelineModifier {
    ResourceKey<Registry<PipelineModifier>> MODIFIERS_KEY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "pipeline_modifiers"));

    /** The pipeline to use instead of pipeline; location is the id the modified pipeline gets. */
    RenderPipeline apply(RenderPipeline pipeline, Identifier location);
}
