// Stand-in for the host, Minecraft: the sound group of a block (the stand-in plays no sounds; the group is named).
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType SNOW = new SoundType("snow");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType ANVIL = new SoundType("anvil");
    public static final SoundType ROOTED_DIRT = new SoundType("rooted_dirt");
    public static final SoundType MUD = new SoundType("mud");
    public static final SoundType MOSS = new SoundType("moss");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType TUFF = new SoundType("tuff");
    public static final SoundType CALCITE = new SoundType("calcite");
    public static final SoundType NETHERRACK = new SoundType("netherrack");
    public static final SoundType LILY_PAD = new SoundType("lily_pad");
    public static final SoundType AZALEA_LEAVES = new SoundType("azalea_leaves");
    public static final SoundType CHERRY_LEAVES = new SoundType("cherry_leaves");

    private final String name;

    /**
     * Only a name is kept; Minecraft's sound type instead carries a volume, a pitch, and the
     * break, step, place, hit and fall sounds.
     */
    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SoundType{" + name + "}";
    }
}
