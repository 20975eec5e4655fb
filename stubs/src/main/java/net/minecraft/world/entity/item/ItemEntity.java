// Stand-in for the host, Minecraft: a dropped item stack that falls, slides and despawns after five minutes.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private final ItemStack item;
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level, 0.25F, 0.25F);
        this.item = item;
        setPos(x, y, z);
        setDeltaMovement(level.getRandom().nextDouble() * 0.2 - 0.1, 0.2, level.getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        // Ground friction here is always 0.6 times 0.98, unlike Minecraft, where it uses the
        // friction of the block below the item.
        double friction = onGround ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(motion.x * friction, motion.y * 0.98, motion.z * friction);
        if (++age >= LIFETIME) discard();
    }
}
