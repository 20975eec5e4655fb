// Stand-in for the host, Minecraft: a sprite's place in its atlas (pixels and u0/u1/v0/v1) and its contents.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final int x;
    private final int y;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    TextureAtlasSprite(SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public SpriteContents contents() {
        return this.contents;
    }

    public float getU0() {
        return this.u0;
    }

    public float getU1() {
        return this.u1;
    }

    public float getV0() {
        return this.v0;
    }

    public float getV1() {
        return this.v1;
    }

    /** The atlas u at a fraction (0..1) across the sprite. */
    public float getU(float fraction) {
        return this.u0 + (this.u1 - this.u0) * fraction;
    }

    public float getV(float fraction) {
        return this.v0 + (this.v1 - this.v0) * fraction;
    }

    /** ARGB (alpha in the top byte) at sprite pixel x, y of a frame. */
    public int getPixelRGBA(int frame, int x, int y) {
        return this.contents.getPixel(frame, x, y);
    }

    @Override
    public String toString() {
        return "Sprite[" + this.contents.name() + " at " + this.x + "," + this.y + " " + this.contents.width() + "x" + this.contents.height() + "]";
    }
}
