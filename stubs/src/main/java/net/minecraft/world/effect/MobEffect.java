// Stand-in for the host, Minecraft: a kind of status effect.
package net.minecraft.world.effect;

public final class MobEffect {
    private final String name;

    MobEffect(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
