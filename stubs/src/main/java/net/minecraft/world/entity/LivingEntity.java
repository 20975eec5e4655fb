// Stand-in for the host, Minecraft: an entity with health, effects and walking physics (gravity, friction).
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final float maxHealth;
    private float health;
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private @Nullable DamageSource lastDamageSource;

    protected LivingEntity(Level level, float width, float height, float maxHealth) {
        super(level, width, height);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, maxHealth));
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    public @Nullable DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    /** Takes the damage off the health; at none left the entity dies and is removed. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Every hit counts in full here, while Minecraft skips weaker hits during its
        // invulnerability frames and applies armour.
        if (!isAlive() || amount <= 0.0F) return false;
        lastDamageSource = source;
        setHealth(health - amount);
        // Removed at once here, while Minecraft waits out the death animation first.
        if (isDeadOrDying()) remove(RemovalReason.KILLED);
        return true;
    }

    public boolean hasEffect(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public @Nullable MobEffectInstance getEffect(MobEffect effect) {
        return effects.get(effect);
    }

    @Override
    public void tick() {
        super.tick();
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext(); ) {
            if (!it.next().tick()) it.remove();
        }
        if (isRemoved()) return;
        move(getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        // Ground friction is fixed here, while Minecraft uses the friction of the block below, so
        // ice slides farther.
        double friction = onGround ? 0.6 * 0.91 : 0.91;
        setDeltaMovement(motion.x * friction, (motion.y - 0.08) * 0.98, motion.z * friction);
    }
}
