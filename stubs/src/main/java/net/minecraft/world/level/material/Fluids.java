// Stand-in for the host, Minecraft: the vanilla fluids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    private static final FlowingFluid[] WATERS = FlowingFluid.create(() -> (LiquidBlock) Blocks.WATER);
    /**
     * Registers water before flowing_water, unlike Minecraft, which registers each flowing fluid
     * before its source.
     */
    public static final FlowingFluid WATER = register("water", WATERS[0]);
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", WATERS[1]);
    private static final FlowingFluid[] LAVAS = FlowingFluid.create(() -> (LiquidBlock) Blocks.LAVA);
    public static final FlowingFluid LAVA = register("lava", LAVAS[0]);
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", LAVAS[1]);

    private Fluids() {
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }
}
