// Stand-in for the host, Minecraft: a sprite's pixels: assets/<ns>/textures/<path>.png from the class path (frames
// stacked vertically when a .mcmeta declares an animation), or a blank 16x16 placeholder when there is no such file.
package net.minecraft.client.renderer.texture;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

public final class SpriteContents {
    private final Identifier name;
    private final int width;
    private final int height;
    private final int frameCount;
    /** ARGB, all frames, row by row. */
    private final int[] argb;

    private SpriteContents(Identifier name, int width, int height, int frameCount, int[] argb) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.frameCount = frameCount;
        this.argb = argb;
    }

    static SpriteContents load(Identifier name) {
        String path = "assets/" + name.getNamespace() + "/textures/" + name.getPath() + ".png";
        ClassLoader loader = SpriteContents.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                int[] blank = new int[16 * 16];
                Arrays.fill(blank, 0xFFFFFFFF);
                return new SpriteContents(name, 16, 16, 1, blank);
            }
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new IllegalStateException("Unreadable image " + path);
            }
            int w = image.getWidth();
            int h = image.getHeight();
            int frameWidth = w;
            int frameHeight = h;
            try (InputStream meta = loader.getResourceAsStream(path + ".mcmeta")) {
                if (meta != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(meta, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("animation")) {
                        JsonObject animation = json.getAsJsonObject("animation");
                        int side = Math.min(w, h);
                        frameWidth = animation.has("width") ? animation.get("width").getAsInt() : side;
                        frameHeight = animation.has("height") ? animation.get("height").getAsInt() : side;
                    }
                }
            }
            // Frames are read from a single column of the image.
            int frames = Math.max(1, h / frameHeight);
            int[] pixels = new int[frameWidth * frameHeight * frames];
            image.getRGB(0, 0, frameWidth, frameHeight * frames, pixels, 0, frameWidth);
            return new SpriteContents(name, frameWidth, frameHeight, frames, pixels);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Identifier name() {
        return this.name;
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    /** The ARGB pixel (alpha in the top byte) at x, y of a frame. */
    public int getPixel(int frame, int x, int y) {
        if (frame < 0 || frame >= this.frameCount || x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IndexOutOfBoundsException("Pixel " + x + "," + y + " of frame " + frame + " outside sprite " + this.name);
        }
        return this.argb[(frame * this.height + y) * this.width + x];
    }
}
