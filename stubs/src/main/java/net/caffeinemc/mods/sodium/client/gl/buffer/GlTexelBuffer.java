// Stand-in for the host, Sodium: a texel buffer of ints; the uploaded contents are kept, not sent to a GPU.
package net.caffeinemc.mods.sodium.client.gl.buffer;

public final class GlTexelBuffer {
    public int[] contents = new int[0];
}
