// Stand-in for the host, Minecraft: the render system: the device, the game's uniform blocks (Projection, Fog,
// Globals, Lighting) kept in uniform buffers, the dynamic uniforms, the sampler cache and NeoForge's pipeline modifiers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.client.pipeline.PipelineModifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

public final class RenderSystem {
    /** std140 sizes of the blocks as the include files under assets/minecraft/shaders/include declare them. */
    public static final int PROJECTION_SIZE = 64;
    public static final int FOG_SIZE = 32;
    public static final int GLOBALS_SIZE = 48;
    public static final int LIGHTING_SIZE = 32;

    private static @Nullable GpuDevice device;
    private static @Nullable DynamicUniforms dynamicUniforms;
    private static @Nullable SamplerCache samplerCache;
    private static @Nullable GpuBuffer projection;
    private static @Nullable GpuBuffer fog;
    private static @Nullable GpuBuffer globals;
    private static @Nullable GpuBuffer lighting;

    private static final Map<ResourceKey<PipelineModifier>, PipelineModifier> MODIFIERS = new HashMap<>();
    private static final Map<ResourceKey<PipelineModifier>, Map<RenderPipeline, RenderPipeline>> MODIFIED = new HashMap<>();
    private static final Deque<ResourceKey<PipelineModifier>> PUSHED = new ArrayDeque<>();

    private RenderSystem() {
    }

    public static synchronized GpuDevice getDevice() {
        if (device == null) {
            device = new GpuDevice();
        }
        return device;
    }

    public static synchronized DynamicUniforms getDynamicUniforms() {
        if (dynamicUniforms == null) {
            dynamicUniforms = new DynamicUniforms();
        }
        return dynamicUniforms;
    }

    public static synchronized SamplerCache getSamplerCache() {
        if (samplerCache == null) {
            samplerCache = new SamplerCache();
        }
        return samplerCache;
    }

    /** Binds the game's per-frame blocks: Projection, Fog, Globals and Lighting. */
    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Projection", projection());
        pass.setUniform("Fog", fog());
        pass.setUniform("Globals", globals());
        pass.setUniform("Lighting", lighting());
    }

    /** Projection { mat4 ProjMat; } */
    public static void setProjectionMatrix(Matrix4fc matrix) {
        write(projection(), PROJECTION_SIZE, b -> b.putMat4f(matrix));
    }

    /** Fog { vec4 FogColor; float FogStart; float FogEnd; } — distances in blocks from the camera. */
    public static void setShaderFog(Vector4fc color, float start, float end) {
        write(fog(), FOG_SIZE, b -> b.putVec4(color).putFloat(start).putFloat(end));
    }

    /** Globals { ivec3 CameraBlockPos; vec3 CameraOffset; vec2 ScreenSize; float GameTime; }: the camera's block and
     *  its offset inside that block (world position = CameraBlockPos + CameraOffset), the screen in pixels, and the
     *  game time as a fraction of a day (0..1). */
    public static void setGlobals(double cameraX, double cameraY, double cameraZ, int width, int height, float gameTime) {
        int bx = (int) Math.floor(cameraX);
        int by = (int) Math.floor(cameraY);
        int bz = (int) Math.floor(cameraZ);
        write(globals(), GLOBALS_SIZE, b -> b.putIVec3(bx, by, bz)
            .putVec3((float) (cameraX - bx), (float) (cameraY - by), (float) (cameraZ - bz))
            .putVec2(width, height)
            .putFloat(gameTime));
    }

    private static synchronized GpuBuffer projection() {
        if (projection == null) {
            projection = uniformBuffer("Projection", PROJECTION_SIZE);
            write(projection, PROJECTION_SIZE, b -> b.putMat4f(new Matrix4f()));
        }
        return projection;
    }

    private static synchronized GpuBuffer fog() {
        if (fog == null) {
            // No fog until the game sets it.
            fog = uniformBuffer("Fog", FOG_SIZE);
            write(fog, FOG_SIZE, b -> b.putVec4(0, 0, 0, 0).putFloat(Float.MAX_VALUE).putFloat(Float.MAX_VALUE));
        }
        return fog;
    }

    private static synchronized GpuBuffer globals() {
        if (globals == null) {
            globals = uniformBuffer("Globals", GLOBALS_SIZE);
        }
        return globals;
    }

    /** Lighting { vec3 Light0_Direction; vec3 Light1_Direction; }: the two fixed entity light directions. */
    private static synchronized GpuBuffer lighting() {
        if (lighting == null) {
            lighting = uniformBuffer("Lighting", LIGHTING_SIZE);
            Vector3f light0 = new Vector3f(0.2F, 1.0F, -0.7F).normalize();
            Vector3f light1 = new Vector3f(-0.2F, 1.0F, 0.7F).normalize();
            write(lighting, LIGHTING_SIZE, b -> b.putVec3(light0).putVec3(light1));
        }
        return lighting;
    }

    private static GpuBuffer uniformBuffer(String name, int size) {
        return getDevice().createBuffer(() -> name, GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, size);
    }

    private static void write(GpuBuffer buffer, int size, Consumer<Std140Builder> writer) {
        ByteBuffer data = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        writer.accept(Std140Builder.intoBuffer(data));
        data.rewind();
        getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
    }

    /** NeoForge: the modifiers registered through RegisterPipelineModifiersEvent. */
    public static synchronized void registerPipelineModifier(ResourceKey<PipelineModifier> key, PipelineModifier modifier) {
        if (MODIFIERS.putIfAbsent(key, modifier) != null) {
            throw new IllegalStateException("Pipeline modifier " + key + " registered twice");
        }
    }

    public static synchronized void pushPipelineModifier(ResourceKey<PipelineModifier> key) {
        if (!MODIFIERS.containsKey(key)) {
            throw new IllegalStateException("Pipeline modifier " + key + " is not registered");
        }
        PUSHED.push(key);
    }

    public static synchronized void popPipelineModifier() {
        PUSHED.pop();
    }

    /** The pipeline as the pushed modifiers make it, oldest push first; each result is built once per pipeline. */
    public static synchronized RenderPipeline applyPipelineModifiers(RenderPipeline pipeline) {
        RenderPipeline result = pipeline;
        for (var it = PUSHED.descendingIterator(); it.hasNext(); ) {
            ResourceKey<PipelineModifier> key = it.next();
            RenderPipeline input = result;
            result = MODIFIED.computeIfAbsent(key, k -> new IdentityHashMap<>()).computeIfAbsent(input, p -> {
                Identifier id = key.identifier();
                Identifier location = Identifier.fromNamespaceAndPath(id.getNamespace(),
                    id.getPath() + "/" + p.getLocation().getNamespace() + "/" + p.getLocation().getPath());
                return MODIFIERS.get(key).apply(p, location);
            });
        }
        return result;
    }
}
