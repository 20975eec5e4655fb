// Stand-in for the host, Minecraft: the resource manager over the class path (the first class-path root that has a file wins, like the top pack).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

public final class ClasspathResourceManager implements ResourceManager {
    private final PackType type;
    private final ClassLoader loader;

    public ClasspathResourceManager(PackType type, ClassLoader loader) {
        this.type = type;
        this.loader = loader;
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        URL url = loader.getResource(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
