// Stand-in for the host, NeoForge: the game class loader, which loads the game, loader, Sodium and mod classes itself and passes each through Mixin.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends ClassLoader {
    private static final List<String> OWN = List.of("net.minecraft.", "com.mojang.", "net.neoforged.fml.",
            "net.neoforged.neoforge.", "net.neoforged.api.", "net.caffeinemc.", "com.melvimex.");
    // The launcher's plumbing stays with the parent: Mixin (a library) calls it before this loader loads anything.
    private static final List<String> PLUMBING = List.of(GameClassLoader.class.getName(),
            LauncherMixinService.class.getName(), LauncherPropertyService.class.getName());

    static {
        registerAsParallelCapable();
    }

    private final URL[] classPath;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();
    private volatile IMixinTransformer transformer;

    GameClassLoader(ClassLoader parent, URL[] classPath) {
        super("game", parent);
        this.classPath = classPath;
    }

    public URL[] classPath() {
        return classPath.clone();
    }

    public void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    static boolean owns(String name) {
        for (String plumbing : PLUMBING) {
            if (name.equals(plumbing) || name.startsWith(plumbing + "$")) return false;
        }
        for (String prefix : OWN) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (owns(name)) {
                    c = define(name, classBytes(name));
                } else {
                    try {
                        c = getParent().loadClass(name);
                    } catch (ClassNotFoundException e) {
                        // Classes Mixin generates (e.g. argument bundles) exist only as its output.
                        IMixinTransformer t = transformer;
                        byte[] generated = t == null ? null : t.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
                        if (generated == null) throw e;
                        c = defineClass(name, generated, 0, generated.length);
                    }
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> define(String name, byte[] bytes) throws ClassNotFoundException {
        IMixinTransformer t = transformer;
        if (t != null) bytes = t.transformClassBytes(name, name, bytes);
        if (bytes == null) throw new ClassNotFoundException(name);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            // Each package is defined with a null title, version, vendor and seal base, so calls
            // such as Package.getImplementationVersion() give null for these classes. A
            // URLClassLoader, by contrast, fills these values from the jar's manifest.
            definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
        }
        return defineClass(name, bytes, 0, bytes.length, domain(name));
    }

    /** The protection domain of the class-path root the class comes from. */
    private ProtectionDomain domain(String name) {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        String s = url == null ? "" : url.toString();
        String root = s.startsWith("jar:") ? s.substring(4, s.indexOf("!/"))
                : s.substring(0, s.length() - (name.replace('.', '/') + ".class").length());
        return domains.computeIfAbsent(root, r -> {
            try {
                return new ProtectionDomain(new CodeSource(r.isEmpty() ? null : new URL(r), (Certificate[]) null), null, this, null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The untransformed bytes of a class on the class path (or of the JDK), or null. */
    byte[] classBytes(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) return null;
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
