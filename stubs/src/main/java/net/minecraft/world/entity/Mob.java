// Stand-in for the host, Minecraft: a plain mob (0.6 x 1.95 blocks, 20 health).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(Level level) {
        super(level, 0.6F, 1.95F, 20.0F);
    }
}
