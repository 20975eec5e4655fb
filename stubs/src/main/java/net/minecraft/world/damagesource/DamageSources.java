// Stand-in for the host, Minecraft: the damage sources of a level.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public final class DamageSources {
    public DamageSource fallingBlock(Entity entity) {
        return new DamageSource("fallingBlock", entity);
    }

    public DamageSource anvil(Entity entity) {
        return new DamageSource("anvil", entity);
    }
}
