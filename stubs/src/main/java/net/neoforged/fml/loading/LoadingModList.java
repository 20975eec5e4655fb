// Stand-in for the host, NeoForge: the mods found before any mod class is loaded.
package net.neoforged.fml.loading;

import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.jspecify.annotations.Nullable;

public final class LoadingModList {
    private final Map<String, ModFileInfo> mods;

    LoadingModList(Map<String, ModFileInfo> mods) {
        this.mods = mods;
    }

    public @Nullable ModFileInfo getModFileById(String modId) {
        return mods.get(modId);
    }

    public List<ModFileInfo> getModFiles() {
        return List.copyOf(mods.values());
    }
}
