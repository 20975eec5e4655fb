// Stand-in for the host, Minecraft: what hurt an entity (a damage kind and the entity that dealt it).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public final class DamageSource {
    private final String msgId;
    private final @Nullable Entity directEntity;

    public DamageSource(String msgId, @Nullable Entity directEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
    }

    @Override
    public String toString() {
        return "DamageSource(" + msgId + ")";
    }
}
