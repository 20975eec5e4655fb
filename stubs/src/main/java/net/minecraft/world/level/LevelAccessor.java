// Stand-in for the host, Minecraft: a level as events and block hooks see it.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader, ScheduledTickAccess {
    boolean isClientSide();

    int getMinSectionY();

    int getMaxSectionY();
}
