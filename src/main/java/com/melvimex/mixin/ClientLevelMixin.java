package com.melvimex.mixin;

import com.melvimex.client.shader.SkyFlash;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Lets the shaders read how long the sky still flashes after a lightning bolt. */
@Mixin(ClientLevel.class)
abstract class ClientLevelMixin implements SkyFlash {
    @Shadow private int skyFlashTime;

    @Override
    public int melvimex$skyFlashTime() {
        return skyFlashTime;
    }
}
