/*
 * Collects every render pipeline to check: the mod's voxel and detail-mesh pipelines,
 * `ShaderPipelines.ALL`, and each game pipeline that the entity modifier replaces. For each
 * program, it writes the vertex and fragment sources, with imports inlined and defines added, to a
 * temp directory and links them with glslangValidator. Sodium's terrain program is checked the
 * same way under three define sets. Failure output is collected into one string rather than
 * stopping at the first failure, so one run reports every program that fails.
 */
package com.melvimex.client.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melvimex.InGame;
import com.melvimex.client.render.DetailMeshPipeline;
import com.melvimex.client.render.VoxelPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class GlslProgramsTest {
    /**
     * Matches a whole `#import` or `#moj_import` line; group 1 is set only for `moj_`. For
     * example, `#moj_import <minecraft:fog.glsl>` resolves in `source` to
     * `assets/minecraft/shaders/include/fog.glsl`.
     */
    private static final Pattern IMPORT = Pattern.compile("\\s*#(moj_)?import\\s+<([^:>]+):([^>]+)>\\s*");

    /** Compiles and links every program the mod's pipelines name, with their defines, under glslangValidator. */
    @Test
    void everyProgramCompiles() throws Throwable {
        if (InGame.relaunch(this, "everyProgramCompiles")) return;
        List<RenderPipeline> pipelines = new ArrayList<>(List.of(VoxelPipeline.PIPELINE, VoxelPipeline.LIT,
                DetailMeshPipeline.PIPELINE, DetailMeshPipeline.LIT, DetailMeshPipeline.SHADOW));
        pipelines.addAll(ShaderPipelines.ALL);
        // The modifier is pushed only while the game pipelines are mapped, and popped before
        // compiling. A pipeline counts as replaced only when `applyPipelineModifiers` returns a
        // different object, which is an identity check rather than equality.
        RenderSystem.pushPipelineModifier(EntityShading.KEY);
        for (RenderPipeline game : RenderPipelines.ALL) {
            RenderPipeline lit = RenderSystem.applyPipelineModifiers(game);
            if (lit != game) pipelines.add(lit);
        }
        RenderSystem.popPipelineModifier();
        Path dir = Files.createTempDirectory("glsl");
        StringBuilder failures = new StringBuilder();
        for (RenderPipeline p : pipelines) {
            // `compile` returns an empty string on success, so appending leaves `failures` empty
            // unless some program fails.
            failures.append(compile(dir, p.getLocation().toString(), path(p.getVertexShader(), "vsh"),
                    path(p.getFragmentShader(), "fsh"), p.getShaderDefines()));
        }
        // Sodium's terrain program, with each terrain pass's defines.
        for (List<String> defines : List.of(List.<String>of(), List.of("USE_FRAGMENT_DISCARD"), List.of("TRANSLUCENT_PASS"))) {
            failures.append(compile(dir, "sodium/terrain", "assets/melvimex/shaders/sodium/terrain.vsh",
                    "assets/melvimex/shaders/sodium/terrain.fsh", defines));
        }
        // Comparing against `""` rather than asserting true puts every failure's glslang output
        // into the assertion message.
        assertEquals("", failures.toString());
    }

    private static String path(Identifier shader, String extension) {
        // For example, shader `melvimex:pipeline/voxel` with `vsh` gives
        // `assets/melvimex/shaders/pipeline/voxel.vsh`.
        return "assets/" + shader.getNamespace() + "/shaders/" + shader.getPath() + "." + extension;
    }

    /** The source with its imports inlined (each once) and the defines right after #version. */
    private static String source(String path, Collection<String> defines, Set<String> seen) throws Exception {
        StringBuilder out = new StringBuilder();
        try (InputStream in = GlslProgramsTest.class.getClassLoader().getResourceAsStream(path)) {
            assertNotNull(in, path);
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                Matcher m = IMPORT.matcher(line);
                String included = m.matches() ? "assets/" + m.group(2) + "/shaders/" + (m.group(1) != null ? "include/" : "") + m.group(3) : null;
                if (included == null) out.append(line).append('\n');
                else if (seen.add(included)) out.append(source(included, List.of(), seen));
                // This runs after the `#version` line itself is written, because GLSL requires
                // `#version` first. A file without a `#version` line gets no defines at all.
                if (line.startsWith("#version")) defines.forEach(d -> out.append("#define ").append(d).append('\n'));
            }
        }
        return out.toString();
    }

    private static String compile(Path dir, String name, String vertex, String fragment, Collection<String> defines) throws Exception {
        // Each call overwrites the same two files, and each stage gets a fresh `seen` set, so the
        // vertex and fragment stages inline their imports independently.
        Path v = Files.writeString(dir.resolve("s.vert"), source(vertex, defines, new HashSet<>()));
        Path f = Files.writeString(dir.resolve("s.frag"), source(fragment, defines, new HashSet<>()));
        Process glslang = new ProcessBuilder("glslangValidator", "-l", v.toString(), f.toString()).redirectErrorStream(true).start();
        // With stderr merged into stdout, all output is read before `waitFor`, so a full pipe
        // cannot stall the process.
        String output = new String(glslang.getInputStream().readAllBytes());
        return glslang.waitFor() == 0 ? "" : name + " " + defines + ":\n" + output + "\n";
    }
}
