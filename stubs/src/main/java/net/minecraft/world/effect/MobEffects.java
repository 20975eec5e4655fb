// Stand-in for the host, Minecraft: the status effects the mod reads.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect NIGHT_VISION = new MobEffect("night_vision");
    public static final MobEffect BLINDNESS = new MobEffect("blindness");
    public static final MobEffect DARKNESS = new MobEffect("darkness");

    private MobEffects() {
    }
}
