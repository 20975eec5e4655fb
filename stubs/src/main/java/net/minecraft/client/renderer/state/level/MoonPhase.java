// Stand-in for the host, Minecraft: the eight phases of the moon, one per day.
package net.minecraft.client.renderer.state.level;

public enum MoonPhase {
    FULL_MOON, WANING_GIBBOUS, THIRD_QUARTER, WANING_CRESCENT, NEW_MOON, WAXING_CRESCENT, FIRST_QUARTER, WAXING_GIBBOUS;

    public int index() {
        return ordinal();
    }

    public static MoonPhase byDay(long day) {
        return values()[(int) Math.floorMod(day, 8L)];
    }
}
