// Stand-in for the host, Minecraft: an effect on an entity, counting down its ticks.
package net.minecraft.world.effect;

public final class MobEffectInstance {
    private int duration;

    public int getDuration() {
        return duration;
    }

    /** Counts one tick down; false once the effect has run out. */
    public boolean tick() {
        return --duration > 0;
    }
}
