// Stand-in for the host, Minecraft: a texture of a model, resolved to its sprite in the block atlas.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record Material(TextureAtlasSprite sprite) {
}
