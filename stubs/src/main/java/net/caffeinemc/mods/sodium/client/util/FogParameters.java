// Stand-in for the host, Sodium: the fog a terrain pass is drawn with.
package net.caffeinemc.mods.sodium.client.util;

public record FogParameters(float red, float green, float blue, float alpha, float start, float end) {
}
