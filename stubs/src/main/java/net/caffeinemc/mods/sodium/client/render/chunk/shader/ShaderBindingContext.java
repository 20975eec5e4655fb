// Stand-in for the host, Sodium: finds a program's uniforms by name.
package net.caffeinemc.mods.sodium.client.render.chunk.shader;

import java.util.function.IntFunction;

import net.caffeinemc.mods.sodium.client.gl.shader.uniform.GlUniformBlock;

import org.jspecify.annotations.Nullable;

/** The plain variants throw when the program does not declare the name, the optional ones answer null. */
public interface ShaderBindingContext {
    <U> U bindUniform(String name, IntFunction<U> factory);

    <U> @Nullable U bindUniformOptional(String name, IntFunction<U> factory);

    GlUniformBlock bindUniformBlock(String name, int bindingPoint);

    @Nullable GlUniformBlock bindUniformBlockOptional(String name, int bindingPoint);
}
