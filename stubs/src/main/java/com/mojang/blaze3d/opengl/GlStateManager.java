// Stand-in for the host, Minecraft: thin wrappers over GL calls; they need a current GL context (LWJGL is called directly).
package com.mojang.blaze3d.opengl;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _activeTexture(int texture) {
        GL13C.glActiveTexture(texture);
    }

    public static void _bindTexture(int texture) {
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
    }

    public static void _texParameter(int target, int name, int value) {
        GL11C.glTexParameteri(target, name, value);
    }
}
