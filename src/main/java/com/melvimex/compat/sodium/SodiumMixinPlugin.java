/*
 * Gates the Sodium compat mixins on whether a mod file with id sodium is in the loading mod list.
 * onLoad computes that once into the sodium flag, and shouldApplyMixin and getMixins only read it
 * afterwards, so their answers depend on onLoad having run first.
 */
package com.melvimex.compat.sodium;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Decides which compat mixins apply. None when Sodium is absent: they all target Sodium's classes. */
public final class SodiumMixinPlugin implements IMixinConfigPlugin {
    /**
     * False until onLoad sets it.
     */
    private boolean sodium;

    @Override public void onLoad(final String mixinPackage) {
        // The loading mod list is read through the current loader, which may not exist.
        final FMLLoader loader = FMLLoader.getCurrentOrNull();
        // With no current loader there is no mod list to read, so the flag stays false.
        final LoadingModList mods = loader == null ? null : loader.getLoadingModList();
        // A mod list with no sodium file also leaves the flag false, so every mixin is rejected
        // and getMixins returns null.
        this.sodium = mods != null && mods.getModFileById("sodium") != null;
    }

    @Override public String getRefMapperConfig() { return null; }
    /**
     * Both names are ignored, so the one flag decides for every mixin alike.
     */
    @Override public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) { return this.sodium; }
    @Override public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {}

    @Override public List<String> getMixins() {
        // With Sodium present this contributes exactly these seven mixin class names.
        return this.sodium ? List.of(
            "AbstractBlockRenderContextMixin", "BlockRendererMixin", "ChunkBuilderMeshingTaskMixin",
            "DefaultShaderInterfaceMixin", "LevelSliceMixin", "RenderSectionManagerMixin", "ShaderLoaderMixin"
        ) : null;
    }

    @Override public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {}
    @Override public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {}
}
