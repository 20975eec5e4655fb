// Stand-in for the host, Minecraft: who is asking for a collision shape (an entity, or nobody).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public interface CollisionContext {
    CollisionContext EMPTY = () -> null;

    static CollisionContext empty() {
        return EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return () -> entity;
    }

    @Nullable Entity getEntity();
}
