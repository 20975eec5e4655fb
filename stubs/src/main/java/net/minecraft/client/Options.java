// Stand-in for the host, Minecraft: the client options the renderer and the mod read.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
    /** In chunks. */
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(8);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Boolean> ambientOcclusion() {
        return ambientOcclusion;
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
