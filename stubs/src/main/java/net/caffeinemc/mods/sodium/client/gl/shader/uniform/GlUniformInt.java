// Stand-in for the host, Sodium: an int (or sampler unit) uniform; the value set is recorded, not sent to a GPU.
package net.caffeinemc.mods.sodium.client.gl.shader.uniform;

public final class GlUniformInt {
    public final int location;
    public int value;

    public GlUniformInt(int location) {
        this.location = location;
    }

    public void setInt(int value) {
        this.value = value;
    }
}
