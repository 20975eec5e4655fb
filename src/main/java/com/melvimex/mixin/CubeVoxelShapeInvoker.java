package com.melvimex.mixin;

import net.minecraft.world.phys.shapes.CubeVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Wraps a voxel bitset as a shape directly; the constructor is not public. */
@Mixin(CubeVoxelShape.class)
public interface CubeVoxelShapeInvoker {
    @Invoker("<init>")
    static CubeVoxelShape melvimex$create(DiscreteVoxelShape shape) {
        // Mixin replaces this body; reaching it means the mixin was not applied.
        throw new AssertionError();
    }
}
