// Stand-in for the host, NeoForge: a mod found at loading time, with the mods.toml that declared it.
package net.neoforged.fml.loading.moddiscovery;

import java.net.URL;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** modsToml is null for a mod known to the launcher without a mods.toml here (Sodium's stand-in). */
public record ModFileInfo(String modId, @Nullable URL modsToml, List<String> mixinConfigs) {
}
