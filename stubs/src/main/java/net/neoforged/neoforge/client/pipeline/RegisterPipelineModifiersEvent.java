// Stand-in for the host, NeoForge: fired on the mod bus so mods register pipeline modifiers under a key.
package net.neoforged.neoforge.client.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

public class RegisterPipelineModifiersEvent extends Event {
    public void register(ResourceKey<PipelineModifier> key, PipelineModifier modifier) {
        RenderSystem.registerPipelineModifier(key, modifier);
    }
}
