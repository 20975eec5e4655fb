// Stand-in for the host, NeoForge: constructs the mods' @Mod classes and fires the loader's events on the mod buses, in the loader's order.
package net.neoforged.fml;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.GpuDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.pipeline.RegisterPipelineModifiersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class ModLoader {
    private static final String MOD = Type.getDescriptor(Mod.class);
    private static IEventBus firstBus;

    private ModLoader() {
    }

    /** The mod bus of the first mod (melvimex). */
    public static IEventBus modBus() {
        return firstBus;
    }

    /** Posts a mod-bus event to every mod, in mod order. */
    public static void postEvent(Event event) {
        for (ModContainer container : ModList.get().getContainers()) container.getEventBus().post(event);
    }

    /** Constructs the mods found on the class-path roots and fires the loader's events. */
    public static void load(LoadingModList mods, Dist dist, List<Path> roots) throws ReflectiveOperationException {
        BuiltInRegistries.bootstrap();
        for (ModFileInfo mod : mods.getModFiles()) {
            ModContainer container = new ModContainer(mod.modId(), BusBuilder.builder().build());
            ModList.get().addContainer(container);
            if (firstBus == null) firstBus = container.getEventBus();
        }
        for (EntryPoint entry : entryPoints(roots, dist)) {
            ModContainer container = ModList.get().getModContainerById(entry.modId).orElseThrow(
                    () -> new IllegalStateException("@Mod(\"" + entry.modId + "\") on " + entry.className + " names no mod of a mods.toml"));
            construct(Class.forName(entry.className, true, ModLoader.class.getClassLoader()), container, dist);
        }

        for (ModConfig config : ConfigTracker.configs()) ConfigTracker.load(config);
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.FLUID, BuiltInRegistries.ITEM,
                BuiltInRegistries.CREATIVE_MODE_TAB)) {
            // Fires RegisterEvent for these four registries only, unlike NeoForge, which fires it
            // for every registry.
            postEvent(new RegisterEvent(registry));
        }

        // The client starts once the registries are complete; the client registration events follow.
        Minecraft minecraft = new Minecraft(854, 480);
        RegisterRenderPipelinesEvent pipelines = new RegisterRenderPipelinesEvent();
        postEvent(pipelines);
        for (RenderPipeline pipeline : RenderPipelines.ALL) GpuDevice.precompilePipeline(pipeline);
        for (RenderPipeline pipeline : pipelines.getPipelines()) GpuDevice.precompilePipeline(pipeline);
        postEvent(new RegisterPipelineModifiersEvent());
        postEvent(new RegisterColorHandlersEvent.BlockTintSources(minecraft.getBlockColors()));
        minecraft.reloadResources();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            ResourceKey<CreativeModeTab> key = BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(tab).orElseThrow();
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(key, tab.getDisplayItems());
            postEvent(event);
            tab.setDisplayItems(List.copyOf(event.getParentEntries()));
        }
    }

    private record EntryPoint(String className, String modId, boolean common) {
    }

    /** The @Mod classes for this side, read from the class files (nothing is loaded): common ones first. */
    private static List<EntryPoint> entryPoints(List<Path> roots, Dist dist) {
        List<EntryPoint> found = new ArrayList<>();
        for (Path root : roots) {
            if (Files.isDirectory(root)) {
                scan(root, found, dist);
            } else {
                try (FileSystem jar = FileSystems.newFileSystem(root)) {
                    scan(jar.getPath("/"), found, dist);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        found.sort(Comparator.comparing((EntryPoint e) -> !e.common).thenComparing(EntryPoint::className));
        return found;
    }

    private static void scan(Path root, List<EntryPoint> found, Dist dist) {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
                if (node.visibleAnnotations == null) continue;
                for (AnnotationNode annotation : node.visibleAnnotations) {
                    if (!annotation.desc.equals(MOD)) continue;
                    String modId = null;
                    List<String> dists = null;
                    for (int i = 0; i < annotation.values.size(); i += 2) {
                        Object value = annotation.values.get(i + 1);
                        if (annotation.values.get(i).equals("value")) modId = (String) value;
                        if (annotation.values.get(i).equals("dist")) {
                            dists = new ArrayList<>();
                            for (Object constant : (List<?>) value) dists.add(((String[]) constant)[1]);
                        }
                    }
                    if (dists == null || dists.contains(dist.name())) {
                        found.add(new EntryPoint(node.name.replace('/', '.'), modId, dists == null || dists.size() > 1));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Calls the constructor with what it asks for of the mod bus, the container and the side. */
    private static void construct(Class<?> type, ModContainer container, Dist dist) throws ReflectiveOperationException {
        // Takes the first public constructor without checking that there is exactly one, and
        // accepts no FMLModContainer parameter, unlike NeoForge, which requires a single public
        // constructor and can inject FMLModContainer.
        Constructor<?> constructor = type.getConstructors()[0];
        Class<?>[] params = constructor.getParameterTypes();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            if (params[i] == IEventBus.class) args[i] = container.getEventBus();
            else if (params[i] == ModContainer.class) args[i] = container;
            else if (params[i] == Dist.class) args[i] = dist;
            else throw new IllegalStateException("Unsupported parameter " + params[i] + " of " + constructor);
        }
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }
}
