// Stand-in for the host, Minecraft: what the sky is drawn from this frame, extracted from the level's time of day.
package net.minecraft.client.renderer.state.level;

public class SkyRenderState {
    /** Radians along the sun's path: 0 at noon, pi at midnight. */
    public float sunAngle;
    public float moonAngle;
    public float starAngle;
    public float starBrightness;
    public MoonPhase moonPhase = MoonPhase.FULL_MOON;

    public void extract(long dayTime) {
        // Day time 6000 is noon; the path is eased so days and nights hold a little longer at their middle.
        double fraction = ((dayTime % 24000L + 24000L) % 24000L) / 24000.0 - 0.25;
        fraction -= Math.floor(fraction);
        double eased = 0.5 - Math.cos(fraction * Math.PI) / 2.0;
        fraction += (eased - fraction) / 3.0;
        sunAngle = (float) (fraction * Math.PI * 2.0);
        moonAngle = sunAngle + (float) Math.PI;
        starAngle = sunAngle;
        float light = 1.0F - ((float) Math.cos(sunAngle) * 2.0F + 0.25F);
        light = Math.max(0.0F, Math.min(1.0F, light));
        starBrightness = light * light * 0.5F;
        moonPhase = MoonPhase.byDay(Math.floorDiv(dayTime, 24000L));
    }
}
