// Stand-in for the host, NeoForge: the mods of this run and their containers.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.loading.LoadingModList;

public final class ModList {
    private static ModList instance;
    private final LoadingModList loading;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList(LoadingModList loading) {
        this.loading = loading;
    }

    /** Made by the launcher once the mods are found, before any mod class is constructed. */
    public static ModList of(LoadingModList loading) {
        instance = new ModList(loading);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return loading.getModFileById(modId) != null;
    }

    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public Collection<ModContainer> getContainers() {
        return Collections.unmodifiableCollection(containers.values());
    }
}
