// Stand-in for the host, Sodium: a linked shader program; its uniforms are the ones its sources declare.
package net.caffeinemc.mods.sodium.client.gl.shader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.caffeinemc.mods.sodium.client.gl.shader.uniform.GlUniformBlock;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ShaderBindingContext;

import org.jspecify.annotations.Nullable;

public final class GlProgram implements ShaderBindingContext {
    private static final Pattern COMMENTS = Pattern.compile("//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern UNIFORM = Pattern.compile("\\buniform\\s+(?:(?:lowp|mediump|highp)\\s+)?(\\w+)\\s+(\\w+)\\s*(?:\\[[^\\]]*\\])?\\s*;");
    private static final Pattern BLOCK = Pattern.compile("\\buniform\\s+(\\w+)\\s*\\{");
    private static final String QUALIFIERS = "(?:^|[;\\s)])\\s*(?:(?:flat|smooth|noperspective|centroid)\\s+)*";
    private static final Pattern INPUT = Pattern.compile(QUALIFIERS + "in\\s+(\\w+)\\s+(\\w+)\\s*;");
    private static final Pattern OUTPUT = Pattern.compile(QUALIFIERS + "out\\s+(\\w+)\\s+(\\w+)\\s*;");

    public final String name;
    public final String vertexSource;
    public final String fragmentSource;
    /** Name to location (uniforms) or index (blocks), in declaration order. */
    public final Map<String, Integer> uniforms = new LinkedHashMap<>();
    public final Map<String, Integer> uniformBlocks = new LinkedHashMap<>();

    private GlProgram(String name, String vertexSource, String fragmentSource) {
        this.name = name;
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    /** Links as a driver would: vertex inputs must be attributes of the vertex format, fragment inputs vertex outputs (same types). */
    public static GlProgram link(String name, String vertexSource, String fragmentSource, Map<String, String> attributes) {
        GlProgram program = new GlProgram(name, vertexSource, fragmentSource);
        // The GLSL is never compiled here: only the declarations these patterns match are checked,
        // so syntax and type errors pass, where a driver would reject the program.
        String vertex = COMMENTS.matcher(vertexSource).replaceAll(" ");
        String fragment = COMMENTS.matcher(fragmentSource).replaceAll(" ");
        check(name, declarations(INPUT, vertex), attributes, "vertex input");
        check(name, declarations(INPUT, fragment), declarations(OUTPUT, vertex), "fragment input (vertex output)");
        // Each declared uniform gets the next number in declaration order as its location. A
        // driver instead assigns its own locations and reports -1 for uniforms the compiler
        // dropped as unused, so bindUniformOptional here can return uniforms that a real program
        // would not expose.
        for (String stage : new String[] {vertex, fragment}) {
            Matcher uniform = UNIFORM.matcher(stage);
            while (uniform.find()) program.uniforms.putIfAbsent(uniform.group(2), program.uniforms.size());
            Matcher block = BLOCK.matcher(stage);
            while (block.find()) program.uniformBlocks.putIfAbsent(block.group(1), program.uniformBlocks.size());
        }
        return program;
    }

    private static void check(String program, Map<String, String> used, Map<String, String> provided, String what) {
        used.forEach((variable, type) -> {
            if (!type.equals(provided.get(variable))) {
                throw new IllegalStateException("Program " + program + ": " + what + " " + type + " " + variable + " is not provided; have " + provided);
            }
        });
    }

    private static Map<String, String> declarations(Pattern pattern, String source) {
        Map<String, String> found = new HashMap<>();
        Matcher matcher = pattern.matcher(source);
        while (matcher.find()) found.put(matcher.group(2), matcher.group(1));
        return found;
    }

    @Override
    public <U> U bindUniform(String name, IntFunction<U> factory) {
        U uniform = this.bindUniformOptional(name, factory);
        if (uniform == null) throw new NullPointerException("No uniform " + name + " in program " + this.name);
        return uniform;
    }

    @Override
    public <U> @Nullable U bindUniformOptional(String name, IntFunction<U> factory) {
        Integer location = this.uniforms.get(name);
        return location == null ? null : factory.apply(location);
    }

    @Override
    public GlUniformBlock bindUniformBlock(String name, int bindingPoint) {
        GlUniformBlock block = this.bindUniformBlockOptional(name, bindingPoint);
        if (block == null) throw new NullPointerException("No uniform block " + name + " in program " + this.name);
        return block;
    }

    @Override
    public @Nullable GlUniformBlock bindUniformBlockOptional(String name, int bindingPoint) {
        // Only the binding point is stored in a new block object, whereas Sodium's program also
        // assigns the block to that binding point through glUniformBlockBinding.
        return this.uniformBlocks.containsKey(name) ? new GlUniformBlock(bindingPoint) : null;
    }
}
