// Stand-in for the host, Minecraft: the entity overlay (hurt flash / white flash) coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** Overlay coordinates (u 0, v 10): no hurt tint, no flash. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
