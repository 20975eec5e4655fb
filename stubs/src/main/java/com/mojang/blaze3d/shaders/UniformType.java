// Stand-in for the host, Minecraft: kinds of uniform a pipeline declares.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER,
    TEXEL_BUFFER
}
