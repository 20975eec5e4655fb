// Stand-in for the host, Minecraft: access to the dynamic registries a level carries (this stand-in has none beyond the built-in ones).
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
