// Stand-in for the host, Sodium: its shader source loader (class path lookup and #import resolution).
package net.caffeinemc.mods.sodium.client.gl.shader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

public final class ShaderLoader {
    private static final Pattern IMPORT = Pattern.compile("^[ \\t]*#import\\s+<([^>]+)>[ \\t]*$", Pattern.MULTILINE);

    private ShaderLoader() {}

    /** A stage's source: each #import inlined once, the defines placed after the #version line. */
    public static String loadShader(Identifier name, List<String> defines) {
        String source = resolveImports(getShaderSource(name), new HashSet<>());
        StringBuilder header = new StringBuilder();
        for (String define : defines) header.append("#define ").append(define).append('\n');
        int insert = source.indexOf("#version") < 0 ? 0 : source.indexOf('\n', source.indexOf("#version")) + 1;
        return source.substring(0, insert) + header + source.substring(insert);
    }

    /** The raw source of assets/<namespace>/shaders/<path> from the class path. */
    public static String getShaderSource(Identifier name) {
        try (InputStream in = ShaderLoader.class.getResourceAsStream("/assets/" + name.getNamespace() + "/shaders/" + name.getPath())) {
            if (in == null) throw new IllegalStateException("Shader source not found: " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String resolveImports(String source, Set<String> imported) {
        Matcher matcher = IMPORT.matcher(source);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String id = matcher.group(1);
            String body = imported.add(id) ? resolveImports(getShaderSource(Identifier.parse(id)), imported) : "";
            matcher.appendReplacement(out, Matcher.quoteReplacement(body));
        }
        return matcher.appendTail(out).toString();
    }
}
