// Stand-in for the host, NeoForge: the loader's state of this run (side and the mods found).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

import org.jspecify.annotations.Nullable;

public final class FMLLoader {
    private static @Nullable FMLLoader current;
    private final Dist dist;
    private final LoadingModList loadingModList;

    FMLLoader(Dist dist, LoadingModList loadingModList) {
        this.dist = dist;
        this.loadingModList = loadingModList;
    }

    public static @Nullable FMLLoader getCurrentOrNull() {
        return current;
    }

    static void setCurrent(FMLLoader loader) {
        current = loader;
    }

    public LoadingModList getLoadingModList() {
        return loadingModList;
    }
}
