// Stand-in for the host, Minecraft: common entity filters.
package net.minecraft.world.entity;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

public final class EntitySelector {
    public static final Predicate<Entity> NO_CREATIVE_OR_SPECTATOR =
            entity -> !entity.isSpectator() && !(entity instanceof Player player && player.isCreative());
    public static final Predicate<Entity> LIVING_ENTITY_STILL_ALIVE =
            entity -> entity instanceof LivingEntity && entity.isAlive();

    private EntitySelector() {
    }
}
