// Stand-in for the host, NeoForge: the launcher that does the loader's part: game class loader, Mixin, mods, loader events, then the game.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * java net.neoforged.fml.loading.Launcher [--sodium] [class [args...]]: boots once per JVM (game class loader,
 * Mixin, mods, loader events), then runs the example scene, or the named class's main inside the game class loader.
 * This class runs twice: main() in the JVM's class loader makes the game class loader and hands over to its own
 * copy there, whose static state (mod list, mod buses) is what code inside the game sees.
 */
public final class Launcher {
    /** The game class loader (in the JVM's copy of this class). */
    private static GameClassLoader loader;

    private Launcher() {
    }

    public static void main(String[] args) {
        if (Launcher.class.getClassLoader() instanceof GameClassLoader) {
            run(args);
            return;
        }
        // The event bus logs through log4j-api, which has no implementation here without this.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        boolean boot;
        synchronized (Launcher.class) {
            boot = loader == null;
            if (boot) {
                loader = new GameClassLoader(Launcher.class.getClassLoader(), classPath());
                LauncherMixinService.loader = loader;
            }
        }
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class.forName(Launcher.class.getName(), true, loader).getMethod(boot ? "start" : "run", String[].class)
                    .invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw Launcher.<RuntimeException>sneaky(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            thread.setContextClassLoader(context);
        }
    }

    /** The game class loader, or null before the first boot. */
    public static ClassLoader gameLoader() {
        return Launcher.class.getClassLoader() instanceof GameClassLoader game ? game : loader;
    }

    /** The mod bus of the melvimex mod (the first mod of the mods.toml files). */
    public static IEventBus modBus() {
        return ModLoader.modBus();
    }

    /** Inside the game class loader: finds the mods, boots Mixin, loads the mods, then runs. */
    public static void start(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        boolean sodium = false;
        while (!rest.isEmpty() && rest.get(0).equals("--sodium")) {
            rest.remove(0);
            sodium = true;
        }
        GameClassLoader game = (GameClassLoader) Launcher.class.getClassLoader();
        LoadingModList mods = discover(game, sodium);
        FMLLoader.setCurrent(new FMLLoader(Dist.CLIENT, mods));
        ModList.of(mods);
        bootMixin(game, mods);
        ModLoader.load(mods, Dist.CLIENT, entryPointRoots(game));
        run(rest.toArray(String[]::new));
    }

    /** Inside the game class loader: the example scene, or the named class's main. */
    public static void run(String[] args) {
        int first = 0;
        while (first < args.length && args[first].equals("--sodium")) first++;
        try {
            if (first == args.length) {
                Class<?> scene;
                try {
                    scene = Class.forName("net.minecraft.client.main.Scene", true, Launcher.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    System.out.println("No example scene exists yet (net.minecraft.client.main.Scene).");
                    return;
                }
                scene.getMethod("run", String[].class).invoke(null, (Object) new String[0]);
            } else {
                Class<?> main = Class.forName(args[first], true, Launcher.class.getClassLoader());
                main.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, first + 1, args.length));
            }
        } catch (InvocationTargetException e) {
            throw Launcher.<RuntimeException>sneaky(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw Launcher.<RuntimeException>sneaky(e);
        }
    }

    /** The mods of every META-INF/neoforge.mods.toml on the class path, and Sodium's stand-in with --sodium. */
    private static LoadingModList discover(GameClassLoader game, boolean sodium) throws IOException {
        Map<String, ModFileInfo> mods = new LinkedHashMap<>();
        for (URL url : Collections.list(game.getResources("META-INF/neoforge.mods.toml"))) {
            CommentedConfig toml;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            List<String> mixins = new ArrayList<>();
            for (Config mixin : toml.<List<Config>>getOrElse("mixins", List.of())) mixins.add(mixin.get("config"));
            for (Config mod : toml.<List<Config>>getOrElse("mods", List.of())) {
                String id = mod.get("modId");
                mods.put(id, new ModFileInfo(id, url, mixins));
            }
        }
        if (sodium) mods.putIfAbsent("sodium", new ModFileInfo("sodium", null, List.of()));
        return new LoadingModList(mods);
    }

    /** Boots Mixin on the launcher's service, adds the mods' mixin configs and hands the transformer to the game class loader. */
    private static void bootMixin(GameClassLoader game, LoadingModList mods) throws ReflectiveOperationException {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // MixinExtras registers its extensions with the transformer, so it must exist first.
        game.setTransformer(LauncherMixinService.transformerFactory.createTransformer());
        MixinExtrasBootstrap.init();
        Set<String> added = new LinkedHashSet<>();
        for (ModFileInfo mod : mods.getModFiles()) {
            for (String config : mod.mixinConfigs()) {
                if (added.add(config)) Mixins.addConfiguration(config);
            }
        }
        // Mixin leaves the phase change to the platform; this launcher is the platform.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
    }

    /** The class-path folders, and the jars that hold a mods.toml: where the mods' entry points are looked for. */
    private static List<Path> entryPointRoots(GameClassLoader game) throws IOException {
        List<Path> roots = new ArrayList<>();
        for (URL url : game.classPath()) {
            Path path;
            try {
                path = Path.of(url.toURI());
            } catch (Exception e) {
                continue;
            }
            if (Files.isDirectory(path)) {
                roots.add(path);
            } else if (Files.isRegularFile(path)) {
                try (JarFile jar = new JarFile(path.toFile())) {
                    if (jar.getEntry("META-INF/neoforge.mods.toml") != null) roots.add(path);
                }
            }
        }
        return roots;
    }

    /** The JVM's class path, with the Class-Path of a manifest-only jar (as test runners use) followed. */
    private static URL[] classPath() {
        Set<URL> urls = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            File file = new File(entry).getAbsoluteFile();
            try {
                urls.add(file.toURI().toURL());
                if (file.isFile()) {
                    try (JarFile jar = new JarFile(file)) {
                        Manifest manifest = jar.getManifest();
                        String more = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
                        if (more != null) {
                            for (String ref : more.trim().split("\\s+")) urls.add(new URL(file.toURI().toURL(), ref));
                        }
                    }
                }
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            } catch (IOException e) {
                // Not a jar: nothing to follow.
            }
        }
        return urls.toArray(URL[]::new);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
