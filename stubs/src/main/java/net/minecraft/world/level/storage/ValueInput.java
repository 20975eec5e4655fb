// Stand-in for the host, Minecraft: read access to saved data.
package net.minecraft.world.level.storage;

public interface ValueInput {
    int getIntOr(String key, int fallback);
}
