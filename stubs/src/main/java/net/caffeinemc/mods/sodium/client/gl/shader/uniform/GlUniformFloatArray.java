// Stand-in for the host, Sodium: a float/vecN uniform; the values set are recorded, not sent to a GPU.
package net.caffeinemc.mods.sodium.client.gl.shader.uniform;

public final class GlUniformFloatArray {
    public final int location;
    public float[] value = new float[0];

    public GlUniformFloatArray(int location) {
        this.location = location;
    }

    public void set(float... value) {
        this.value = value;
    }
}
