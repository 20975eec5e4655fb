package com.melvimex.compat.sodium.mixin;

import com.melvimex.compat.sodium.SodiumShaders;

import net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers Sodium's shader source lookups with {@link SodiumShaders#source}: the replaced opaque terrain
 * program and our own {@code melvimex:} files (including those a program imports).
 */
@Mixin(value = ShaderLoader.class, remap = false)
abstract class ShaderLoaderMixin {
    @Inject(method = "getShaderSource", at = @At("HEAD"), cancellable = true)
    private static void melvimex$replaceSource(final Identifier name, final CallbackInfoReturnable<String> cir) {
        final String source = SodiumShaders.source(name);
        // Null leaves Sodium's own lookup in place, so with shaders off every program keeps its
        // source.
        if (source != null) cir.setReturnValue(source);
    }
}
